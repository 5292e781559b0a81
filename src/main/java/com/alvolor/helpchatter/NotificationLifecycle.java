package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Intent;

import com.alvolor.unityplugins.analytics.localytics.LocalyticsPlugin;

/**
 * What the game activity's lifecycle hands to the push handling and to shake to report: the
 * intent that opened it and each new intent go to Localytics, and a shake takes a screenshot of
 * the game only while it is on screen.
 */
public class NotificationLifecycle {
    public static void onCreate(Activity activity, Intent intent) {
        LocalyticsPlugin.handlePushNotificationOpened(intent);
        ShakeScreenshot.hostActivity = activity;
    }

    public static void onPause() {
        ShakeScreenshot.hostShown = false;
    }

    public static void onResume(Intent intent) {
        ShakeScreenshot.hostShown = true;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        LocalyticsPlugin.onNewIntent(activity, intent);
    }
}
