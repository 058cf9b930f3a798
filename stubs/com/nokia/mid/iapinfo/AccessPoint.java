package com.nokia.mid.iapinfo;

/**
 * Stand-in for one access point of the Nokia IAP info API (see IAPInfo). A URL made for it names
 * the access point by its id.
 */
public class AccessPoint {
	private final int id;
	private final String name;

	AccessPoint(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getURL(String url) {
		return url + ";nokia_apnid=" + id;
	}
}
