/*
 * Plays one audio resource from the /audio/ folder and blocks until the clip stops. Playback holds
 * the Dragonfly lock the whole time, so concurrent players wait for each other rather than
 * overlap.
 */
package com.pellenor.dragonfly2.sdk;

import com.pellenor.dragonfly2.DragonflyApp;

import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

class SoundPlayer implements Runnable {

	final String soundName; 
	final CompletionCallback callback;
	final Dragonfly dragonfly;
	SoundPlayer(Dragonfly dragonfly, String soundName, CompletionCallback cb) {
		this.dragonfly = dragonfly;
		this.soundName = soundName;
		this.callback = cb;
	}

	public void run() {
		Clip soundClip = null;
		synchronized(dragonfly.lock) {
			CountDownLatch latch = new CountDownLatch(1);
			try {
				AudioInputStream ais = AudioSystem.getAudioInputStream(DragonflyApp.class.getResource("/audio/" + soundName));
				soundClip = AudioSystem.getClip();
				// start returns at once, so the STOP event releasing the latch is what keeps run
				// going for the length of the sound.
				soundClip.addLineListener(e -> { if (e.getType() == LineEvent.Type.STOP) latch.countDown(); });
				soundClip.open(ais);
				soundClip.start();
				// If loading or opening the clip throws, this await is never reached, so run does
				// not block.
				latch.await();
			} catch (Exception e) {
				DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK:  This system is unable to playback WAV '"+ soundName);
			} finally {
				// The clip, and its audio line, are closed after each playback.
				if (soundClip != null) {
					soundClip.close();
				}
			}
			// onSuccess is called even when playback failed; the failure is only logged.
			if (callback != null) callback.onSuccess();
		}
	}
}
