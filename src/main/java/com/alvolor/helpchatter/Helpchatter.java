package com.alvolor.helpchatter;

import android.content.Context;
import android.util.Log;

/**
 * The support-chat SDK: started once by SdkBootstrap with the application context.
 */
public class Helpchatter {
    private static final String TAG = "Helpchatter";
    private static Helpchatter instance;
    static boolean debugEnabled;

    Context context;

    public static Helpchatter getInstance() {
        if (instance == null) {
            instance = new Helpchatter();
        }
        return instance;
    }

    void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isInit() {
        return context != null;
    }

    public void debugLog(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }
}
