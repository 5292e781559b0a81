package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Intent;

import com.alvolor.unityplugins.analytics.localytics.LocalyticsPlugin;

/**
 * What the game activity's lifecycle hands to the push handling: the intent that opened it and
 * each new intent go to Localytics.
 */
public class NotificationLifecycle {
    public static void onCreate(Activity activity, Intent intent) {
        LocalyticsPlugin.handlePushNotificationOpened(intent);
    }

    public static void onPause() {
    }

    public static void onResume(Intent intent) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        LocalyticsPlugin.onNewIntent(activity, intent);
    }
}
