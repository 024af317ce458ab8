/*
 * Sends a join message on the session socket when the event fires. Its fields depend on the
 * session protocol: room name and an optional user name for protocol 1, user ID and license key
 * for protocol 2.
 */
package com.pellenor.dragonfly2.sdk;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

class JoinListener implements Emitter.Listener {

	final SignalingClient session;

	JoinListener(SignalingClient signaling) {
		this.session = signaling;
	}
	
	public void call(Object... args) {
		try {
			JSONObject json = new JSONObject();
			// Any other protocol value sends an empty JSON object.
			if (session.protocol == 1) {
				json.put("roomName", session.room);
				if (session.userName != null) json.put("userName", session.userName);
			} else if (session.protocol == 2) {
				json.put("userId", session.userId);
				json.put("licenseKey", session.licenseKey);
			}
			session.socket.emit("join", json);
		} catch (Exception e) {
			session.listener.onError("Could not create JOIN message "+ e.toString());
		}
	}
}
