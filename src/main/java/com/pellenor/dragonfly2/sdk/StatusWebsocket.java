/*
 * Jetty websocket endpoint that fans status updates out to every connected client. Each connection
 * gets a SessionHolder with its own blocking message queue and a StatusSender thread. The static
 * push methods build a key-value map and enqueue a StatusMessage on every holder; close marks the
 * holder and enqueues a message with null data. Incoming text is parsed into a string map and
 * passed to every registered listener. Sessions and listeners are static, so all endpoint
 * instances share them.
 */
package com.pellenor.dragonfly2.sdk;

import com.pellenor.dragonfly2.sdk.responses.MapDeltaResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * Text and binary messages are capped at 1024 * 1024 = 1,048,576 bytes.
 */
@WebSocket(maxTextMessageSize = 1024 * 1024, maxBinaryMessageSize = 1024 * 1024)
public class StatusWebsocket {

	/**
	 * The push and close methods iterate this queue under its monitor, while connect adds to it
	 * without locking, which the concurrent queue tolerates.
	 */
	private static final Queue<SessionHolder> managedSessions = new ConcurrentLinkedQueue<SessionHolder>();

	private static final Gson mGson = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Stays null until the first listener is added, which the message handler checks for.
	 */
	private static List<StringMapCallback> mListeners = null;

	public static void addStatusWebsocketListener(StringMapCallback listener) {
		if (mListeners == null) {
			mListeners = new ArrayList<StringMapCallback>();
		}
		mListeners.add(listener);
	}

	public static void removeStatusWebsocketListener(StringMapCallback listener) {
		// remove(Object) drops only the first equal entry, so a listener added twice stays
		// registered once.
		if (mListeners != null && mListeners.contains(listener))
			mListeners.remove(listener);
	}

	public static void pushDeltas(MapDeltaResponse deltas) {
		synchronized (managedSessions) {
			managedSessions.forEach(holder -> {
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					// A null argument becomes a MapDeltaResponse with status "error", so clients
					// still get a deltas entry.
					if (deltas == null) {
						MapDeltaResponse errorResponse = new MapDeltaResponse();
						errorResponse.status = "error";
						data.put("deltas", errorResponse);
					} else {
						data.put("deltas", deltas);
					}

					StatusMessage statusMessage = new StatusMessage(data, false);
					// A new map is built for each holder, so queues never share a map, though they
					// share the deltas object.
					holder.messageQueue.add(statusMessage);
				} catch (Exception ex) {
                    DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: pushDeltas failed, thread "
                            + Thread.currentThread().getId() + ", details " + ex.toString());
				}
			});
		}
	}

	public static void pushImageStatusChanges(String image, DragonflyStatus status, PositionCorrection correction) {
		synchronized (managedSessions) {
			managedSessions.forEach(holder -> {
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					// Only non-null parts are included, so a call with all three null enqueues an
					// empty map.
					if (image != null)
						data.put("image", image);
					if (status != null)
						data.put("status", status);
					if (correction != null)
						data.put("correction", correction);

					// Image status messages are the only ones in this class built with true.
					StatusMessage statusMessage = new StatusMessage(data, true);
					holder.messageQueue.add(statusMessage);
				} catch (Exception ex) {
                    DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: pushImageStatusChanges failed, thread "
                            + Thread.currentThread().getId() + ", details " + ex.toString());
				}
			});
		}
	}

	public static void pushImageCalibrationStatus(String image, String status) {
		synchronized (managedSessions) {
			managedSessions.forEach(holder -> {
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					// The cb- prefix keeps these keys apart from the image and status keys of
					// pushImageStatusChanges.
					if (image != null)
						data.put("cb-image", image);
					if (status != null)
						data.put("cb-status", status);

					StatusMessage statusMessage = new StatusMessage(data, false);
					holder.messageQueue.add(statusMessage);
				} catch (Exception ex) {
                    DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: pushImageCalibrationStatus failed, thread "
                            + Thread.currentThread().getId() + ", details " + ex.toString());
				}
			});
		}
	}

	@OnWebSocketClose
	public void onWebSocketClose(Session user, int statusCode, String reason) {
		synchronized (managedSessions) {
			managedSessions.forEach(holder -> {
				// Matches by Session equality; every matching holder is marked, and it stays in
				// the shared queue here.
				if (holder.session.equals(user)) {
					holder.closed = true;
					// The null-data message is enqueued after closed is set, so whoever takes it
					// sees the flag already set.
					holder.messageQueue.add(new StatusMessage(null, false));
				}
			});
		}
	}

	@OnWebSocketConnect
	public void onWebSocketConnect(Session user) {
		SessionHolder holder = new SessionHolder();
		holder.messageQueue = new LinkedBlockingQueue<StatusMessage>();

		// An idle timeout of Long.MAX_VALUE milliseconds keeps Jetty from closing a quiet
		// connection in practice.
		user.setIdleTimeout(Long.MAX_VALUE);
		holder.session = user;
		holder.closed = false;
		// The holder is registered before its sender thread starts, so pushes made from now on
		// reach its queue.
		managedSessions.add(holder);

		Thread statusThread = new Thread(new StatusSender(holder, managedSessions));
		statusThread.start();
		DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: StatusWebsocket " + holder.hashCode()
				+ " connected, #sessions " + managedSessions.size());
	}

	@OnWebSocketError
	public void onWebSocketError(Session user, Throwable cause) {

	}

	@SuppressWarnings("unchecked")
	@OnWebSocketMessage
	public void onWebSocketMessage(Session user, String message) {

		try {
			// Malformed JSON throws and is swallowed by the empty catch, so no listener runs; an
			// empty message parses to null, which listeners then receive. A listener that throws
			// stops delivery to the rest.
			HashMap<String, String> input = mGson.fromJson(message, new StringMapTypeToken(this).getType());

			if (mListeners != null && mListeners.size() > 0) {
				for (StringMapCallback listener : mListeners) {
					listener.onStringMap(input);
				}
			}
		} catch (Exception e) {

		}
	}
}
