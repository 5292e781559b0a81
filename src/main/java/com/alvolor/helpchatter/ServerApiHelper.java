/*
 * Each endpoint method builds a path and, for POSTs, a JSON body, then hands it to request.
 * request runs the call on a cached thread pool, reads the answer text and posts the callback to
 * the main looper. device and deviceJson identify the app and install in the query string and the
 * body. The shared connected flag records whether the last completed call reached the server at
 * all, whatever its HTTP status.
 */
package com.alvolor.helpchatter;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat server's HTTP calls. Each runs off the main thread and answers its callback on the main
 * thread with whether the server answered with success and the answer's text.
 */
public class ServerApiHelper {
    public interface Callback {
        void onResult(boolean isSuccess, String data);
    }

    private static ServerApiHelper instance;
    /**
     * A cached pool gives each concurrent call its own thread and reuses idle ones, so a slow
     * request does not hold up the others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Written on pool threads and read from any thread, hence volatile.
     */
    private volatile boolean connected;

    public static ServerApiHelper getInstance() {
        if (instance == null) {
            instance = new ServerApiHelper();
        }
        return instance;
    }

    /**
     * Whether the last call reached the server.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Builds the query part shared by the GET and upload calls. Both values are URL-encoded, so
     * characters such as & or spaces cannot split the query. UTF-8 is a charset every Java runtime
     * supports, so the catch only wraps a checked exception.
     */
    private static String device() {
        try {
            return "bundleId=" + URLEncoder.encode(Helpchatter.getInstance().getBundleId(), "UTF-8")
                    + "&deviceId=" + URLEncoder.encode(Helpchatter.getUDID(), "UTF-8");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The JSON form of the same two identifiers: post merges other fields on top of it, and
     * SocketClient sends it with typing and message events.
     */
    static JSONObject deviceJson() throws JSONException {
        return new JSONObject().put("bundleId", Helpchatter.getInstance().getBundleId()).put("deviceId", Helpchatter.getUDID());
    }

    /**
     * A null body sends neither a request body nor a Content-Type, as the GET calls do. callback
     * may be null, as it is for openPush and tagEvent.
     */
    private void request(String method, String path, String contentType, byte[] body, Callback callback) {
        executor.execute(() -> {
            boolean success = false;
            String data = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Helpchatter.getInstance().serverUrl + path).openConnection();
                // Five seconds to connect and fifteen to read; running past either throws an
                // IOException, which is handled as an unreached server.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod(method);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int code = connection.getResponseCode();
                connected = true;
                // Any status code, even 500, counts as reaching the server. Codes of 400 and up
                // carry their text in the error stream, which may be null, and data then stays
                // null.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                data = in == null ? null : new String(readAll(in), "UTF-8");
                success = code < 400;
            } catch (IOException exception) {
                connected = false;
                Helpchatter.getInstance().logError("ServerApiHelper " + path + ": error=" + exception);
            }
            // After an IOException the callback still gets an answer, with isSuccess false and
            // data null.
            if (callback != null) {
                final boolean isSuccess = success;
                final String answer = data;
                // Posting through a main-looper Handler lets callbacks touch views.
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(isSuccess, answer));
            }
        });
    }

    /**
     * Reads the stream to its end in 8 KB chunks, and try-with-resources closes it even when a
     * read fails.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Copies each key of body over deviceJson, so a body key of the same name replaces bundleId or
     * deviceId. For example, {"first":true} is sent as the two identifiers plus first. If building
     * the body fails, the error is logged and the callback is never called.
     */
    private void post(String path, JSONObject body, Callback callback) {
        try {
            JSONObject json = deviceJson();
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                json.put(key, body.get(key));
            }
            request("POST", path, "application/json", json.toString().getBytes("UTF-8"), callback);
        } catch (JSONException | IOException exception) {
            Helpchatter.getInstance().logError("ServerApiHelper " + path + ": error=" + exception);
        }
    }

    public void openPush() {
        post("/api/push-open", new JSONObject(), null);
    }

    public void logMetaData(boolean first, Callback callback) {
        try {
            post("/api/metadata", new JSONObject().put("first", first).put("model", Build.MODEL).put("os", Build.VERSION.RELEASE), callback);
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("ServerApiHelper.logMetaData: error=" + exception);
        }
    }

    public void getAppInfo(Callback callback) {
        request("GET", "/api/app-info?" + device(), null, null, callback);
    }

    /**
     * getNewMessages and getOldMessages use the same endpoint and differ only in the since or
     * before parameter.
     */
    public void getNewMessages(long sinceTimestamp, Callback callback) {
        request("GET", "/api/messages?" + device() + "&since=" + sinceTimestamp, null, null, callback);
    }

    public void getOldMessages(long timestamp, Callback callback) {
        request("GET", "/api/messages?" + device() + "&before=" + timestamp, null, null, callback);
    }

    public void getFaqInfo(Callback callback) {
        request("GET", "/api/faq?" + device(), null, null, callback);
    }

    public void ratingConversation(JSONObject chatSurvey, long messageId, Callback callback) {
        try {
            post("/api/rating", new JSONObject().put("messageId", messageId).put("chatSurvey", chatSurvey), callback);
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("ServerApiHelper.ratingConversation: error=" + exception);
        }
    }

    public void tagEvent(String name, String jsonAttrs) {
        try {
            // jsonAttrs must be the text of a JSON object; otherwise the JSONException is logged
            // and no event is sent.
            post("/api/events", new JSONObject().put("name", name).put("attributes", new JSONObject(jsonAttrs)), null);
        } catch (JSONException exception) {
            Helpchatter.getInstance().logError("ServerApiHelper.tagEvent: error=" + exception);
        }
    }

    /**
     * Uploads a media file; the answer is {"url": its address on the server}.
     */
    void upload(File file, String contentType, Callback callback) {
        try {
            // The whole file is read into memory before the request starts, and readAll closes the
            // stream.
            byte[] body = readAll(new FileInputStream(file));
            request("POST", "/api/upload?" + device() + "&name=" + URLEncoder.encode(file.getName(), "UTF-8"), contentType, body, callback);
        } catch (IOException exception) {
            Helpchatter.getInstance().logError("ServerApiHelper.upload: error=" + exception);
            // Unlike the other failures here, an unreadable file still answers the callback, on
            // the main thread, with false and null, so callback must not be null.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(false, null));
        }
    }
}
