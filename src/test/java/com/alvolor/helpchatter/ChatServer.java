/*
 * Starts a local Node chat server once per test JVM on a free port and gives tests its address,
 * plus HTTP helpers that act as the operator. request does one HttpURLConnection exchange, and
 * get, agentSays, agentTypes and state build on it; the last three key their calls by this
 * device's id from Helpchatter.getUDID. request reads the url field that url() sets, so url() must
 * be called first, as each test class's @Before does. waitFor and idleFor drive Robolectric's main
 * looper, so app work posted from network threads runs between checks.
 */
package com.alvolor.helpchatter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The chat server stand-in (stubs/helpchatter-server) for the tests: started once on a free port
 * of this machine, with the operator calls that act as the agent.
 */
final class ChatServer {
    /**
     * Base address once the server answers, null until the first url() call; being static, one
     * server is shared by every test class in the JVM.
     */
    private static String url;

    /**
     * synchronized so two callers cannot both see null and launch two servers.
     */
    static synchronized String url() throws Exception {
        if (url == null) {
            int port;
            // Port 0 lets the OS choose a free port; the socket is closed at once so the node
            // process can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Relative paths resolve against the working directory, so tests must run from the
            // project root with node on the PATH; output and errors go to one log file.
            ProcessBuilder builder = new ProcessBuilder("node", "stubs/helpchatter-server/server.js").redirectErrorStream(true)
                    .redirectOutput(new File("target/helpchatter-server.log"));
            // The script is told the chosen port through the PORT environment variable.
            builder.environment().put("PORT", String.valueOf(port));
            Process server = builder.start();
            // Only this hook stops the process, when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Set before the readiness poll because get() builds its address from url.
            url = "http://localhost:" + port;
            // Polls /api/faq every 100 ms for up to 15 s. A refused connection and an HTTP error
            // status both raise IOException, so the loop ends only once that endpoint answers
            // successfully.
            long end = System.currentTimeMillis() + 15000;
            while (true) {
                try {
                    get("/api/faq");
                    break;
                } catch (IOException notYet) {
                    if (System.currentTimeMillis() > end) {
                        throw new IllegalStateException("chat server stand-in did not start", notYet);
                    }
                    Thread.sleep(100);
                }
            }
        }
        return url;
    }

    /** An address on this machine where nothing answers: the server is down. */
    static String downUrl() throws IOException {
        // The port is released when the socket closes, so the returned address has nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    /**
     * Returns the response body as UTF-8 text; a non-null body is sent as JSON. An error status
     * makes getInputStream throw IOException, so callers only ever get successful bodies.
     */
    static String request(String method, String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        // GET calls pass null and never set doOutput, so they are sent as plain GETs.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String path) throws IOException {
        return request("GET", path, null);
    }

    /** The operator's side: an agent row (text, photo, video, system, ask_rating or survey) to this device. */
    static JSONObject agentSays(JSONObject row) throws Exception {
        // put adds deviceId to the caller's row object itself; tests read the new message's id
        // from the returned reply.
        return new JSONObject(request("POST", "/operator/message", row.put("deviceId", Helpchatter.getUDID())));
    }

    static void agentTypes(String accountName) throws Exception {
        request("POST", "/operator/typing", new JSONObject().put("deviceId", Helpchatter.getUDID()).put("accountName", accountName));
    }

    /** What the server holds for this device: metadata, messages, events, ratings, pushOpens. */
    static JSONObject state() {
        try {
            // Checked exceptions become AssertionError so state() can be called inside waitFor
            // lambdas, since BooleanSupplier cannot throw them.
            return new JSONObject(get("/operator/state?deviceId=" + Helpchatter.getUDID()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Each pass runs the main looper's ready tasks, then checks; the 20 ms sleep gives network
        // threads time to post more work.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Advances the main looper's clock by duration and runs the tasks that come due, such as
     * delayed retries.
     */
    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
