package net.youmi.android;

/**
 * Stand-in for an ad service's setup call. No ad service is used: init does nothing.
 */
public class AdManager {
	public static void init(String appId, String appSecret, int refreshSeconds, boolean testMode, String version) {
	}
}
