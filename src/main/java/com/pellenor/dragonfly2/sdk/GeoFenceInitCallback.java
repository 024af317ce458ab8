/*
 * Hands the geofence fetch result back to a waiting DemoStarter. Each outcome is written into the
 * shared one-slot array before the latch counts down and releases the waiting thread.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.concurrent.CountDownLatch;

class GeoFenceInitCallback implements CompletionCallback {

	final boolean[] success;
	final CountDownLatch latch;
	final DemoStarter starter;

	GeoFenceInitCallback(DemoStarter s, boolean[] ok, CountDownLatch l) {
		starter = s;
		success = ok;
		latch = l;
	}

	public void onSuccess() {
		success[0] = true;
		latch.countDown();
	}

	public void onError(String message) {
		success[0] = false;
		latch.countDown();
	}
}
