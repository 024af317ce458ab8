/*
 * Drains one session's message queue on its own thread and sends each message as pretty-printed
 * JSON to the session's remote endpoint while the socket is open. Realtime messages are filtered
 * by age. On exit the queue is cleared and the session removed from the shared collection.
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Queue;

class StatusSender implements Runnable {
    private SessionHolder session;
    private Queue<SessionHolder> sessions;
    private Gson gson;

    public StatusSender(SessionHolder session, Queue<SessionHolder> sessions) {
        this.session = session;
        this.sessions = sessions;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    public void run() {
        // The loop runs only while session.closed is false, and leaving it clears the queue and
        // unregisters the session.
        while (!session.closed) {
            try {
                StatusMessage message = session.messageQueue.take();
                // A message taken while the socket is closed, or one with null values, is
                // discarded.
                if (session.session.isOpen() && message.values != null) {
                    // Non-realtime messages are sent whatever their age.
                    if (!message.realtime) {
                        session.session.getRemote().sendString(gson.toJson(message.values));
                        continue;
                    }
                    Long age = System.currentTimeMillis() - message.timestamp;
                    // Over 1000 ms old, a message is dropped unless it has a "correction" key;
                    // e.g. age 1200 with a correction is still sent.
                    if (age > 1000) {
                        if (message.values.containsKey("correction")) {
                            session.session.getRemote().sendString(gson.toJson(message.values));
                        }
                        continue;
                    }
                    // From 501 to 1000 ms old, the image is nulled and the rest is sent; e.g. age
                    // 700 goes out without its image.
                    if (age > 500 && message.values.containsKey("image"))
                        message.values.put("image", null);
                    session.session.getRemote().sendString(gson.toJson(message.values));
                }
            } catch (Exception e) {
                // Errors are logged and the loop goes on to the next message.
                DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: StatusWebsocket " + session.hashCode() + " error " + e.getLocalizedMessage());
                continue;
            }
        }
        session.messageQueue.clear();
        sessions.remove(session);
        DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: StatusWebsocket " + session.hashCode() + " disconnected, #sessions " + sessions.size());
    }
}
