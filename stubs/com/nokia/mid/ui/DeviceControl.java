package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (not served by any registry). It stands for the
 * phone's backlight: it keeps the level last asked for and lights nothing.
 */
public class DeviceControl {
	/** The light level last set, -1 before any call. */
	public static int level = -1;

	/**
	 * num is ignored, unlike the Nokia API, where it picks the light.
	 */
	public static void setLights(int num, int level) {
		DeviceControl.level = level;
	}
}
