// Stand-in for the Localytics analytics SDK (not served): it keeps what it is told for this run
// and writes each call to the log (tag "LocalyticsSDK"); it uploads nothing.
package com.localytics.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics
{
    private static final String TAG = "LocalyticsSDK";

    static Application application;
    static boolean uploadingPaused;
    static String customerId;
    static String pushRegistrationId;
    static boolean logsToDisk;
    static final Map<Integer, String> customDimensions = new HashMap<>();
    static final List<String> events = new ArrayList<>();

    private static void record(String what)
    {
        events.add(what);
        Log.i(TAG, what);
    }

    public static void pauseDataUploading(boolean paused)
    {
        uploadingPaused = paused;
        record("pauseDataUploading " + paused);
    }

    public static void autoIntegrate(Application app)
    {
        // Unlike the SDK, no activity lifecycle callbacks are registered, so no session is ever
        // opened.
        application = app;
        record("autoIntegrate " + app.getPackageName());
    }

    public static void setCustomerId(String id)
    {
        customerId = id;
        record("setCustomerId " + id);
    }

    public static void registerPush()
    {
        // No push token is requested; only the call is recorded.
        record("registerPush");
    }

    public static void setPushRegistrationId(String id)
    {
        pushRegistrationId = id;
        record("setPushRegistrationId " + id);
    }

    public static void setCustomDimension(int dimension, String value)
    {
        customDimensions.put(dimension, value);
        record("setCustomDimension " + dimension + "=" + value);
    }

    public static void redirectLogsToDisk(boolean enabled, Context context)
    {
        // Only the flag is kept; no log is written to disk and the context is ignored.
        logsToDisk = enabled;
        record("redirectLogsToDisk " + enabled);
    }

    public static void handlePushNotificationOpened(Intent intent)
    {
        record("handlePushNotificationOpened " + intent.getExtras());
    }

    public static void handleFirebaseMessage(Map<String, String> message)
    {
        record("handleFirebaseMessage " + message);
    }

    public static void tagPushReceivedEvent(Bundle payload)
    {
        record("tagPushReceivedEvent " + payload);
    }

    public static void onNewIntent(android.app.Activity activity, Intent intent)
    {
        record("onNewIntent " + intent.getExtras());
    }

    public static void tagEvent(String name, Map<String, String> attributes, long customerValueIncrease)
    {
        record("tagEvent " + name + " " + attributes + " " + customerValueIncrease);
    }

    public static void tagEvent(String name, Map<String, String> attributes)
    {
        record("tagEvent " + name + " " + attributes);
    }
}
