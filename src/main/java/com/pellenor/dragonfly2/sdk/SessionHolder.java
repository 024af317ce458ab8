/*
 * Groups a websocket Session with a queue of StatusMessage objects and a closed flag.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.websocket.api.Session;

class SessionHolder {
    Session session;
    LinkedBlockingQueue<StatusMessage> messageQueue;
    Boolean closed;
}
