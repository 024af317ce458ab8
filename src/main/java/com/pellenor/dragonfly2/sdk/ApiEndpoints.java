/*
 * Holds the REST endpoint URLs as mutable static strings built from a base URL, with <site_id>,
 * <map> and <level_id> placeholders that callers replace before sending. setBaseUrl rebuilds each
 * URL derived from baseUrl. levelMetadataUrl is built from itsBaseUrl and is not changed by
 * setBaseUrl.
 */
package com.pellenor.dragonfly2.sdk;

// ===========================================================================
// ServerBase URLs
// ===========================================================================

/**
 * API endpoint URLs
 */

public class ApiEndpoints {

	static String baseUrl = "https://nav-api.example/api/v1";

	static String itsBaseUrl = "https://indoor-api.example/api/v1/sites/";

	static String versionUrl = baseUrl +"/dragonfly/version";
	static String authenticationUrl = baseUrl +"/sites/<site_id>/dragonfly/authentication";
	static String mapUrl = baseUrl +"/sites/<site_id>/dragonfly/maps/<map>";
	static String mapListUrl = baseUrl +"/sites/<site_id>/dragonfly/maplist";
	static String mapsUrl = baseUrl +"/sites/<site_id>/dragonfly/maps";
	static String devicesUrl = baseUrl +"/sites/<site_id>/dragonfly/devices";
	static String levelMetadataUrl = itsBaseUrl +"<site_id>/levels/<level_id>/metadata/";

	// ----------------------------------------------------------------------------------------------------------------

	final static String emptyValue = null;

	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Null and empty values are ignored. Every trailing slash is stripped, e.g. "h/api//" becomes
	 * "h/api", so each path appended after it starts with a single slash.
	 */
	public static void setBaseUrl(String value) {
		if (!DragonflySdkUtils.isNullOrEmpty(value)) {
			for (;;) {
				if (value.endsWith("/")) value = value.substring(0, value.length()-1);
				else break;
			}
			baseUrl = value;
			versionUrl = baseUrl +"/dragonfly/version";
			authenticationUrl = baseUrl +"/sites/<site_id>/dragonfly/authentication";
			mapUrl = baseUrl +"/sites/<site_id>/dragonfly/maps/<map>";
			mapListUrl = baseUrl +"/sites/<site_id>/dragonfly/maplist";
			mapsUrl = baseUrl +"/sites/<site_id>/dragonfly/maps";
			devicesUrl = baseUrl +"/sites/<site_id>/dragonfly/devices";
		}
	}
}
