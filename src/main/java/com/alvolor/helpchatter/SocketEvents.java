package com.alvolor.helpchatter;

import io.socket.emitter.Emitter;

/**
 * The chat socket's events and the shape of their handlers.
 */
public final class SocketEvents {
    /** A client message (acknowledged with its server timestamp) or an agent message. */
    public static final String MESSAGE = "message";
    /** Someone is typing: accountName, bundleId and deviceId. */
    public static final String TYPING = "typing";

    /** A handler of socket events: socket.io's own listener shape. */
    public interface Listener extends Emitter.Listener {
    }
}
