package com.alvolor.helpchatter;

import android.content.Context;

/**
 * Starts the support-chat SDK from the application.
 */
public class SdkBootstrap {
    public static void setDebugEnabled(boolean enabled) {
        Helpchatter.debugEnabled = enabled;
    }

    public static void init(Context context) {
        Helpchatter.getInstance().init(context);
    }
}
