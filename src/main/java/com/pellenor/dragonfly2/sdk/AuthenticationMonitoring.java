/*
 * Holds a device and its last authentication value, which Gson reads and writes under the JSON
 * names "device" and "lastAuthentication".
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * JSON Object for authentication monitoring
 * 
 *
 */
class AuthenticationMonitoring {
	@SerializedName("device")
    String device = null;
    
	@SerializedName("lastAuthentication")
    String lastAuthentication = null;
	
	
	AuthenticationMonitoring(String d, String l) {
		device = d;
		lastAuthentication = l;
	}
}
