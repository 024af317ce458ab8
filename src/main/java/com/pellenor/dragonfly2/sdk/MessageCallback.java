/*
 * Receives text messages, one per call, from an asynchronous source.
 */
package com.pellenor.dragonfly2.sdk;

public interface MessageCallback {

	public void onMessage(String message);
	
}
