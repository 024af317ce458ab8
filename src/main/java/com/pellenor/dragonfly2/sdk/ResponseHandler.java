package com.pellenor.dragonfly2.sdk;

// ==================================
// Async response handler
// ==================================

class ResponseHandler implements ResponseCallback {

	final HeartbeatTask owner;
	/**
	 * Keeps the heartbeat task, whose auth controller holds the network and the token manager.
	 */
	ResponseHandler(HeartbeatTask t) {
		owner = t;
	}

	@Override
	public void onResponse(String response) {
		// A response that fails to parse leaves this null and is silently dropped.
		ApiResponse apiResponse = null;
		try { apiResponse = owner.authController.network.getGson().fromJson(response, ApiResponse.class); } catch (Exception e) { }
		// Any status other than "error" refreshes the token with the auth controller's stored
		// credentials; failures there are swallowed too.
		if (apiResponse != null && !apiResponse.status.equals("error")) {
			try { owner.authController.tokenManager.createToken(owner.authController.siteId, owner.authController.username, owner.authController.password); } catch (Exception e) { }
		}
	}
}
