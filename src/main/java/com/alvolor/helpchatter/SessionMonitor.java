package com.alvolor.helpchatter;

import android.os.SystemClock;

/**
 * Measures how long the chat screen is open and reports it as the "_chat_session" event.
 */
public class SessionMonitor {
    private static SessionMonitor instance;
    private long startTime = -1;

    public static SessionMonitor getInstance() {
        if (instance == null) {
            instance = new SessionMonitor();
        }
        return instance;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Reports nothing when start never ran.
     */
    public void stop() {
        if (startTime < 0) {
            return;
        }
        long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
        startTime = -1;
        ServerApiHelper.getInstance().tagEvent("_chat_session", "{\"seconds\":" + seconds + "}");
    }
}
