/*
 * Starts a car demo for one level on its own thread. It builds a state that holds only the owner's
 * site credentials, the site id and the chosen level, then blocks until the geofence fetch reports
 * back. Only if that fetch succeeds does it create, configure and start the owner's car demo
 * control. It stops that control once the owner's demoStopped flag turns true.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a car demo on its own thread: builds a separate state for the level, waits for geofences,
 * then drives the car demo control until the demo is stopped.
 */
class DemoStarter implements Runnable {

	final CarDemoConfigurationRequest demoConfig;
	final Dragonfly dragonfly, owner;
	final int levelId;

	DemoStarter(Dragonfly owner, int levelId, Dragonfly dragonfly, CarDemoConfigurationRequest config) {
		this.owner = owner;
		this.levelId = levelId;
		this.dragonfly = dragonfly;
		demoConfig = config;
	}

	@Override
	public void run() {
		SdkState state = new SdkState();
		state.setSiteUsername(owner.deviceState.getSiteUsername());
		state.setSitePassword(owner.deviceState.getSitePassword());
		state.setSiteId(owner.deviceState.getSiteId());
		state.setLevelId(levelId);
		// The API client and geofence manager are given this separate state instead of the owner's
		// device state.
		ApiClient apiClient = new ApiClient(state);
		GeofenceManager gfm = new GeofenceManager(apiClient, state);
		if (demoConfig != null)
			gfm.urlOverride = demoConfig.url_override;
		try {
			// With a count of one, await returns after the first onSuccess or onError; the
			// one-slot array carries the outcome back from that callback.
			CountDownLatch latch = new CountDownLatch(1);
			boolean[] ok = new boolean[] { false };
			gfm.fetchGeofences(new GeoFenceInitCallback(this, ok, latch));
			latch.await();
			if (!ok[0]) {
				DragonflySdkUtils.defaultLogger.error("Can't geo fence init");
				return;
			}
		} catch (Exception e) {
			DragonflySdkUtils.defaultLogger.error("Can't wait for geo fence init");
			return;
		}
		owner.carDemoControl = new CarDemoControl(dragonfly, gfm);
		owner.carDemoControl.configure(levelId, demoConfig);
		owner.carDemoControl.start();
		// The loop body is empty, so this thread spins here until demoStopped becomes true.
		while (!owner.demoStopped) {
		}
		DragonflySdkUtils.defaultLogger.trace("Demo aborted");
		owner.carDemoControl.stop();
	}
}
