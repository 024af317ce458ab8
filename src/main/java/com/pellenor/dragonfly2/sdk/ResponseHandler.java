package com.pellenor.dragonfly2.sdk;

// ==================================
// Async response handler
// ==================================

class ResponseHandler implements ResponseCallback {

	final HeartbeatTask owner;
	/**
	 * Keeps the heartbeat task so the reply can reach its registrar's network and auth services.
	 */
	ResponseHandler(HeartbeatTask t) {
		owner = t;
	}

	@Override
	public void onResponse(String response) {
		// A response that fails to parse leaves this null and is silently dropped.
		ApiResponse apiResponse = null;
		try { apiResponse = owner.registrar.network.getGson().fromJson(response, ApiResponse.class); } catch (Exception e) { }
		// Any status other than "error" refreshes the token with the registrar's stored
		// credentials; failures there are swallowed too.
		if (apiResponse != null && !apiResponse.status.equals("error")) {
			try { owner.registrar.tokenManager.createToken(owner.registrar.siteId, owner.registrar.username, owner.registrar.password); } catch (Exception e) { }
		}
	}
}
