/*
 * Holds one socket.io connection, which setListeners creates on first use with this install's
 * identifiers in the query. Every handler is wrapped by onMain so it runs on the main thread.
 * sendMessage uploads any attachment through ServerApiHelper, then emits. While there is no socket
 * or connected is false, emit queues the send, and flushQueue replays it later. close drops the
 * socket, its handlers and the queue.
 */
package com.alvolor.helpchatter;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;

/**
 * The chat's realtime connection to the chat server (socket.io). Every event and acknowledgement
 * is handed to its listener on the main thread. A message sent while disconnected waits until
 * flushQueue; a photo or video is uploaded first and goes out with its address.
 */
public class SocketClient {
    private static SocketClient instance;
    public boolean connected;
    private boolean paused;
    private Socket socket;
    private SocketEvents.Listener connectListener;
    /**
     * Each entry calls emit again, so a flushed entry queues itself once more if the client is
     * still not connected.
     */
    private final List<Runnable> queue = new ArrayList<>();

    public static SocketClient getInstance() {
        if (instance == null) {
            instance = new SocketClient();
        }
        return instance;
    }

    /**
     * socket.io calls listeners on its own thread; the wrapper only posts the call, passing the
     * arguments array on unchanged.
     */
    private SocketEvents.Listener onMain(SocketEvents.Listener listener) {
        return args -> new Handler(Looper.getMainLooper()).post(() -> listener.call(args));
    }

    /**
     * While the chat screen is paused, no typing is reported.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Handlers on the socket and the manager's reconnect handler are removed before disconnecting,
     * so no late event reaches the old listeners. Queued messages are dropped, not sent.
     */
    public void close() {
        if (socket != null) {
            socket.off();
            socket.io().off(Manager.EVENT_RECONNECT);
            socket.disconnect();
            socket = null;
        }
        connected = false;
        queue.clear();
    }

    public void sendTyping() {
        // Typing is dropped, not queued, when there is no socket, no connection, or the screen is
        // paused.
        if (socket == null || !connected || paused) {
            return;
        }
        try {
            socket.emit(SocketEvents.TYPING, ServerApiHelper.deviceJson());
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("SocketClient.sendTyping: error=" + exception);
        }
    }

    public void setConnectListener(SocketEvents.Listener listener) {
        connectListener = listener;
    }

    /**
     * Connects with this app's bundle id and this device's UDID, and hands the events to the
     * listeners.
     */
    public void setListeners(SocketEvents.Listener message, SocketEvents.Listener typing, SocketEvents.Listener disconnect, SocketEvents.Listener reconnect) {
        // The socket is created once and reused, so later calls only replace its handlers.
        // forceNew makes the library open its own connection rather than share one for the same
        // URL.
        if (socket == null) {
            try {
                IO.Options options = new IO.Options();
                options.forceNew = true;
                options.query = "bundleId=" + Helpchatter.getInstance().getBundleId() + "&deviceId=" + Helpchatter.getUDID();
                socket = IO.socket(Helpchatter.getInstance().serverUrl, options);
            } catch (URISyntaxException exception) {
                Helpchatter.getInstance().logError("SocketClient.setListeners: error=" + exception);
                return;
            }
        }
        // Clearing every handler first keeps repeated calls from registering each listener twice.
        // Reconnect is a manager event, so it is removed separately.
        socket.off();
        socket.io().off(Manager.EVENT_RECONNECT);
        // connectListener is read at this point, so setConnectListener must run before
        // setListeners to take effect.
        socket.on(Socket.EVENT_CONNECT, onMain(connectListener));
        socket.on(SocketEvents.MESSAGE, onMain(message));
        socket.on(SocketEvents.TYPING, onMain(typing));
        socket.on(Socket.EVENT_DISCONNECT, onMain(disconnect));
        socket.io().on(Manager.EVENT_RECONNECT, onMain(reconnect));
        socket.connect();
    }

    public void flushQueue() {
        // The queue is copied and cleared before the entries run, because an entry that still
        // cannot send adds itself back to queue. Iterating queue directly would then throw
        // ConcurrentModificationException.
        List<Runnable> waiting = new ArrayList<>(queue);
        queue.clear();
        for (Runnable send : waiting) {
            send.run();
        }
    }

    public void sendMessage(ChatMessage message, SendCallback callback, SocketEvents.Listener ack) {
        MediaAttachment attachment = message.attachment;
        if (attachment == null) {
            emit(message, ack);
            return;
        }
        callback.onResult(message.url, true);
        ServerApiHelper.getInstance().upload(attachment.file(), attachment.contentType, (isSuccess, data) -> {
            String url = null;
            try {
                // An unsuccessful call, or an answer without a url string, leaves url null.
                url = isSuccess ? new JSONObject(data).getString("url") : null;
            } catch (JSONException exception) {
                Helpchatter.getInstance().logError("SocketClient.upload: error=" + exception);
            }
            // On failure the message's own url is reported with isProgress false, and nothing is
            // emitted.
            if (url == null) {
                callback.onResult(message.url, false);
                return;
            }
            callback.onResult(url, false);
            // The message is emitted only when isCancelled returns true.
            if (callback.isCancelled()) {
                emit(message, ack);
            }
        });
    }

    private void emit(ChatMessage message, SocketEvents.Listener ack) {
        if (socket == null || !connected) {
            queue.add(() -> emit(message, ack));
            return;
        }
        try {
            JSONObject json = ServerApiHelper.deviceJson().put("text", message.text).put("type", message.type).put("url", message.url).put("timestamp", message.timestamp);
            SocketEvents.Listener onAck = onMain(ack);
            // The acknowledgement also goes through onMain, so ack runs on the main thread with
            // the server's reply arguments.
            socket.emit(SocketEvents.MESSAGE, new Object[]{json}, onAck::call);
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("SocketClient.sendMessage: error=" + exception);
        }
    }
}
