package com.syleren.platform;

/**
 * Build-time settings. SERVER selects the ServerConfig entry the app talks to
 * (0 production, 1 staging, 2 dev, 3 genius).
 */
public class BuildConstants {
	public static final byte SERVER = 0;
}
