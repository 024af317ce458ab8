package com.pellenor.dragonfly2.sdk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class UploadCallback implements Callback {

	final CompletionCallback callback;
	final ApiClient client;
	UploadCallback(ApiClient client, CompletionCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	// Note: Callback is executed on background thread
	@Override
	public void onFailure(Call call, IOException e) {
		// Network failures pass only the exception message, which may be null.
		callback.onError(e.getMessage());
	}

	@Override
	public void onResponse(Call call, Response response) {

		// Error statuses (400 and above) report the body the server explains them with.
		if (response.isSuccessful() || response.code() >= 400) {
			if (response.code() >= 400) {
				try { 
					// A failure to read the error body falls back to the status message.
					callback.onError(response.body().string());
				} catch (Exception e) {
					callback.onError(response.message());
				}
			} else {
				callback.onSuccess();
			}
		} else {
			callback.onError(response.message());
		}
		// Frees the connection for reuse; a body that was not read is discarded.
		response.close();
	}
}
