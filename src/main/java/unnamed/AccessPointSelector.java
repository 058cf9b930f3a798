/*
 * Picks a network access point by a configured name preference and routes URLs through it. The
 * static block lowercases and splits the comma-separated list once, each constructor call matches
 * it against the device's access points, and resolveUrl applies the match.
 */
package unnamed;

import com.nokia.mid.iapinfo.AccessPoint;
import com.nokia.mid.iapinfo.IAPInfo;

public class AccessPointSelector extends AccessPointBase {
	private AccessPoint accessPoint;

	static {
		// The access point names to prefer, in order: "network.preferredAccessPoints", comma separated.
		String names = AppConfig2.getInstance().getString("network.preferredAccessPoints");
		if (names != null)
			AccessPointBase.preferredNames = StringUtil.splitInternal(names.toLowerCase(), new String[] {","}, false, true);
	}

	protected AccessPointSelector() throws ScriptIOException {
		if (AccessPointBase.preferredNames != null) {
			try {
				IAPInfo iapInfo = IAPInfo.getIAPInfo();
				AccessPoint[] points = iapInfo.getAccessPoints();

				// Preference order beats device order: the first preferred name found as a
				// substring of any access point name selects that point. With no match no point is
				// chosen and no error is raised.
				for (int i = 0; i < AccessPointBase.preferredNames.length; ++i) {
					for (int j = 0; j < points.length; ++j) {
						if (points[j].getName().toLowerCase().indexOf(AccessPointBase.preferredNames[i]) >= 0) {
							this.accessPoint = points[j];
							return;
						}
					}
				}
			} catch (Throwable ex) {
				throw new ScriptIOException("Error when trying to select requested access point: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * URLs pass through unchanged when no point was chosen.
	 */
	public final String resolveUrl(String url) {
		if (this.accessPoint != null) {
			url = this.accessPoint.getURL(url);
		}

		return url;
	}
}
