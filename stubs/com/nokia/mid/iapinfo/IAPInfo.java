package com.nokia.mid.iapinfo;

/**
 * Stand-in for the Nokia IAP info API (not served by any registry). It stands for the phone's list
 * of internet access points, read from the system property "iapinfo.names" (comma-separated names;
 * an access point's id is its place in that list).
 */
public class IAPInfo {
	private final AccessPoint[] points;

	private IAPInfo(AccessPoint[] points) {
		this.points = points;
	}

	public static IAPInfo getIAPInfo() {
		// CLDC's getProperty: MicroEmulator's MIDlet class loader, which loads this class, redirects it
		// and has no getProperty(name, default).
		String names = System.getProperty("iapinfo.names");
		if (names == null) names = "";
		java.util.Vector list = new java.util.Vector();
		int start = 0;
		while (start < names.length()) {
			int end = names.indexOf(',', start);
			if (end < 0) end = names.length();
			if (end > start) list.addElement(new AccessPoint(list.size() + 1, names.substring(start, end).trim()));
			start = end + 1;
		}
		AccessPoint[] points = new AccessPoint[list.size()];
		list.copyInto(points);
		return new IAPInfo(points);
	}

	public AccessPoint[] getAccessPoints() {
		return points;
	}
}
