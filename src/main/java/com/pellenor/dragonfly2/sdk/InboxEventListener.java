/*
 * Handles each inbox event from the signaling socket, dispatching on its "what" field. An id
 * message stores this client's session id; a connected message for that id reports the connection
 * and, in mode 1, announces a call on the outbox. A message from any other id carries a JSON
 * payload routed by key: sdp goes to onAnswer or onOffer depending on mode and type, ice goes to
 * onIceCandidate, and hangup goes to onClosed. Decoding problems go to onError.
 */
package com.pellenor.dragonfly2.sdk;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

class InboxEventListener implements Emitter.Listener {

    final SignalingClient signaling;

    InboxEventListener(SignalingClient signaling) {
        this.signaling = signaling;
    }
    @Override
    public void call(Object... inboxArgs) {
        // The first event argument is cast to JSONObject before the try block, so an argument of
        // another type is not caught here.
        JSONObject data = (JSONObject) inboxArgs[0];
        try {
            if (data.getString("what").equals("id")) {

                signaling.sessionId = data.getString("id");
                DragonflySdkUtils.defaultLogger.trace("WebRTCSignaling: Got SessionID " + signaling.sessionId);

            } else if (data.getString("what").equals("connected")) {
                // Connected notices that carry another session's id are ignored.
                if (data.getString("id").equals(signaling.sessionId)) {
                    DragonflySdkUtils.defaultLogger.trace("WebRTCSignaling: CONNECTED");
                    signaling.listener.onConnected(signaling.sessionId, signaling.variant, signaling.protocol, signaling.mode);
                    if (signaling.mode == 1) {
                        JSONObject json = new JSONObject();
                        json.put("call", true);
                        // Sent as a string, matching the other outbox messages built by
                        // SignalingClient.
                        signaling.socket.emit("outbox", json.toString());
                    }
                }
            } else if (data.getString("what").equals("message")) {
                // Ignore messages sent by this session
                if (!data.getString("id").equals(signaling.sessionId)) {

                    try {
                        // The payload arrives as a JSON string inside the data field and is parsed
                        // separately; a malformed payload is reported as "Problem reading
                        // payload".
                        JSONObject message = new JSONObject(data.getString("data"));
                        if (message.has("sdp")) {
                            String type = ((JSONObject) message.get("sdp")).getString("type");
                            // Mode 2 only accepts an answer and mode 1 only an offer; for example,
                            // an offer received in mode 2 is reported as an error.
                            if (signaling.mode == 2 && type.equalsIgnoreCase("answer")) {
                                signaling.listener.onAnswer(message, signaling.variant, signaling.protocol, signaling.mode);
                            } else if (signaling.mode == 1 && type.equalsIgnoreCase("offer")) {
                                signaling.listener.onOffer(message, signaling.variant, signaling.protocol, signaling.mode);
                            } else {
                                signaling.listener.onError("WebRTCSignaling: Invalid message of type '" + type + "' received in mode " + signaling.mode);
                            }
                        } else if (message.has("ice")) {
                            signaling.listener.onIceCandidate(message, signaling.variant, signaling.protocol, signaling.mode);
                        } else if (message.has("hangup")) {
                            signaling.listener.onClosed();
                        }

                    } catch (Exception e) {
                        signaling.listener.onError("WebRTCSignaling: Problem reading payload " + e.toString());
                    }
                }
            }
        } catch (Exception e) {
            signaling.listener.onError("Could not decode received INBOX message " + e.toString());
        }
    }
}
