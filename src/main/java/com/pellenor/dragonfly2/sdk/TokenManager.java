/*
 * Calls the token functions in DragonflyUtilities, adding the config path and device ID from
 * SdkState to each call.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.Date;

// ===========================================================================
// Token management
// ===========================================================================

class TokenManager {

	private SdkState state;

	TokenManager(SdkState s) {
		state = s;
	}

	void createToken(String siteId, String userName, String password) {
		// The returned value is read as epoch milliseconds to log the expiry date.
		long expiration = DragonflyUtilities.nGenerateToken(siteId, userName, password, state.getConfigPath(), state.getDeviceId());
		DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK: New token created. Expiration date: " + new Date(expiration));
	}

	void deleteToken(String userName, String password) {
		DragonflyUtilities.nDeleteToken(userName, password, state.getConfigPath());
	}

	boolean checkToken(String siteId, String userName, String password) {
		boolean result = false;
		try {
			// Any exception from the check is traced, and the token then counts as invalid.
			result = DragonflyUtilities.nCheckToken(siteId, userName, password, state.getConfigPath(),state.getDeviceId());
		} catch (Exception e) {
			DragonflySdkUtils.defaultLogger.trace("check token failed", e);
		}
		return result;
	}
}
