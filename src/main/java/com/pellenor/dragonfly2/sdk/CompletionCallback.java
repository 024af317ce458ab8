/*
 * Reports how an asynchronous operation ended: onSuccess, or onError with a message.
 */
package com.pellenor.dragonfly2.sdk;

public interface CompletionCallback {
	
	public void onSuccess();

	public void onError(String error);

}
