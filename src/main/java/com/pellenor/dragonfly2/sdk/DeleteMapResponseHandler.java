/*
 * Decodes the server's reply to a map DELETE request and passes the outcome to a completion
 * callback.
 */
package com.pellenor.dragonfly2.sdk;

class DeleteMapResponseHandler implements ResponseCallback {
	final CompletionCallback callback;
	final MapManager manager;
	
	DeleteMapResponseHandler(MapManager manager, CompletionCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}
	
	@Override
	public void onResponse(String fromServer) { // delete map
		try {
			ApiResponse resp = manager.gson.fromJson(fromServer, ApiResponse.class);
			// Only the status "error" fails; any other status counts as success. A body that can't
			// be decoded, or that lacks a status, lands in the catch below.
			if (resp.status.equals("error")) {
				DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: " + resp.message);
				callback.onError(resp.message);
			}
			else {
				callback.onSuccess();
			}
		}
		catch (Exception e) {
			callback.onError("Could not decode delete map server response");
		}
	}
}
