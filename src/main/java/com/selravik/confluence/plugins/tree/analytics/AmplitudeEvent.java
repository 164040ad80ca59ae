/*
 * Maps each analytics event kind to the event name that Util.buildEvent receives through getValue.
 */
package com.selravik.confluence.plugins.tree.analytics;

public enum AmplitudeEvent {
	INSTALL("AppInstalled"), ENABLE("AppEnabled"), UNINSTALL("AppUninstalled"),
	DISABLE("AppDisabled"), LICENSE("AppLicensed"),
	CLOUDMIGRATIONATTEMPTED("CloudMigrationAttempted");

	private String value;

	public String getValue() {
		return value;
	}

	AmplitudeEvent(String value) {
		this.value = value;
	}

}
