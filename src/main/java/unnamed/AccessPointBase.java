package unnamed;

/**
 * Rewrites a connection URL or media locator for the network access point to use. On phones with
 * the Nokia IAP API, {@link AccessPointSelector} picks the access point whose name contains one of
 * {@link #preferredNames}; elsewhere the URL is returned unchanged.
 */
public class AccessPointBase {
	static String[] preferredNames;

	private static AccessPointBase instance;

	public static synchronized AccessPointBase getInstance() {
		if (instance == null) {
			try {
				// Only probes for the IAPInfo class; any Throwable, including
				// NoClassDefFoundError, falls back to the base, which returns URLs unchanged.
				Class.forName("com.nokia.mid.iapinfo.IAPInfo");
				instance = new AccessPointSelector();
			} catch (Throwable e) {
				instance = new AccessPointBase();
			}
		}
		return instance;
	}

	public String resolveUrl(String url) {
		return url;
	}
}
