package com.alvolor.helpchatter;

import android.content.Context;

/**
 * Starts the support-chat SDK from the application: its settings, and the shake detector that
 * reports a problem with a screenshot.
 */
public class SdkBootstrap {
    public static void setDebugEnabled(boolean enabled) {
        Helpchatter.debugEnabled = enabled;
    }

    public static void init(Context context) {
        Helpchatter.getInstance().init(context);
        ShakeScreenshot.start(context);
    }
}
