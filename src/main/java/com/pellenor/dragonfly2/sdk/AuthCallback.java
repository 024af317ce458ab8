/*
 * Handles the server's reply to an authentication request. It decodes the reply with the
 * authenticator's Gson into an ApiResponse. Based on the response code, it stores or deletes the
 * token for this site and user, then reports to the completion callback.
 */
package com.pellenor.dragonfly2.sdk;

class AuthCallback implements ResponseCallback {
	final boolean silent;
	final CompletionCallback callback;
	final String siteId;
	final String username;
	final String password;
	final AuthController authenticator;
	
	AuthCallback(AuthController auth, boolean silent, CompletionCallback callback, String siteId, String username, String password) {
		this.authenticator = auth;
		this.silent = silent;
		this.callback = callback;
		this.siteId = siteId;
		this.username = username;
		this.password = password;
	}

	@Override
	public void onResponse(String fromServer) {
		// A reply that can't be decoded leaves apiResp null, which sends it to the final else
		// branch.
		ApiResponse apiResp = null;
		try {
			apiResp = authenticator.network.getGson().fromJson(fromServer, ApiResponse.class);
		}
		catch (Exception ex) {
			/* cannot decode response */
		}
		if (apiResp != null) {
			// Any code of 400 or above drops the stored token for this site and user and reports
			// the server message, even when silent is set.
			if (apiResp.code >= 400) { // HTTP error
				try {
					DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Not authenticated");
					authenticator.tokenManager.deleteToken(siteId, username);
					callback.onError(apiResp.message);
				}
				catch (Exception ex) {
				}
			}
			else {
				// Only exactly 200 counts as success; a code of 204, for example, falls to the
				// error branch below.
				if (apiResp.code == 200) { // 200 OK
					// store token
					try {
						authenticator.tokenManager.createToken(siteId, username, password);
						// In silent mode the token is still created but success is not reported.
						if (!silent) {
							callback.onSuccess();
						}
					}
					catch (Exception ex) {
						DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Error, cannot generate authentication token");
					}
				}
				else {
					if (!silent) {
						DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Error: " + apiResp.message);
						callback.onError(apiResp.message);
					}
				}
			}
		}
		else {
			if (!silent) {
				DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Could not decode authentication result");
				callback.onError("Error while decoding authentication result");
			}
		}
	}
}
