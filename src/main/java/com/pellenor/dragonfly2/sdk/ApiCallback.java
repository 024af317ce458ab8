package com.pellenor.dragonfly2.sdk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ApiCallback implements Callback {

	final ResponseCallback callback;
	final ApiClient client;
	ApiCallback(ApiClient client, ResponseCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	// Note: Callback is executed on background thread
	@Override
	public void onFailure(Call call, IOException e) {
		// Transport failures are wrapped in an "error" envelope with no status code.
		ApiResponse response = new ApiResponse(null, "error", e.getMessage(), null);
		callback.onResponse(client.gson.toJson(response));
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {

		if (response.isSuccessful()) {
			// isSuccessful already means 200 to 299, so this branch never runs in practice.
			if (response.code() >= 400) {
				ApiResponse sdkResponse = new ApiResponse(null, "error", "Request failed "+ response.code(), response.code());
				callback.onResponse(client.gson.toJson(sdkResponse));
			} else {
				// The body is read in full here; it can be consumed only once. A body cut short is
				// reported as a transport failure, since OkHttp calls neither method after this throws.
				String body;
				try { body = response.body().string(); } catch (IOException e) { onFailure(call, e); return; }
				ApiResponse sdkResponse = new ApiResponse(null, "done", body, response.code());
				callback.onResponse(client.gson.toJson(sdkResponse));
			}
		} else {
			ApiResponse sdkResponse = new ApiResponse(null, "error", "Request failed, exception "+ response.message(), response.code());
			callback.onResponse(client.gson.toJson(sdkResponse));
		}
		// Frees the connection for reuse; a body that was not read is discarded.
		response.close();
	}
}
