package com.pellenor.dragonfly2.sdk;

import org.json.JSONObject;

// ===========================================================================
// Signaling Callback Interface
// ===========================================================================

public interface SignalingCallback {
	
	/**
	 * Reported once this session has joined the room, with its session id, signaling variant,
	 * protocol and mode.
	 */
	public void onConnected(String sessionId, int variant, int protocol, int mode);
	/**
	 * Takes no arguments, so an implementation cannot tell why the connection closed.
	 */
	public void onClosed();
	/**
	 * Each message callback carries the peer's JSON message plus the session's signaling variant,
	 * protocol and mode.
	 */
	public void onIceCandidate(JSONObject message, int variant, int protocol, int mode);
	/**
	 * onOffer and onAnswer carry the SDP text under sdp.sdp of the message, as
	 * SessionSignalingHandler reads it.
	 */
	public void onOffer(JSONObject message, int variant, int protocol, int mode);
	public void onAnswer(JSONObject message, int variant, int protocol, int mode);
	/**
	 * Receives a human-readable message; no exception object is passed.
	 */
	public void onError(String error);

}
