/*
 * Tests the activity that hosts the Unity player. They check its first screen, its
 * notification-permission request and toasts, and how a notification reaches Unity. That
 * notification can arrive through the launch intent, through onNewIntent, or as an intent saved in
 * UserDefaults under "notificationReceivedIntent". Messages sent to Unity appear in the log under
 * the "Unity" tag as Class.Method(json), and calls made to the analytics SDK appear under the
 * "LocalyticsSDK" tag. The tests assert on both logs in the order the calls happened.
 */
package com.alvolor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.robolectric.RuntimeEnvironment;

import com.alvolor.unityplugins.utils.UserDefaults;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {

    /** What the app logged under that tag: the stand-ins log each call they get. */
    public static List<String> logs(String tag) {
        // Keeps only the message text, in log order, so tests can compare it with a List.of in one
        // assertion.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> unityMessages() {
        // Other test classes import this as well, to read what the plugins sent to Unity.
        return logs("Unity");
    }

    @Test
    public void startShowsUnityWithLoadingViewAndAsksForNotifications() {
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player view is the first child of the content frame, and its own first child is the
        // loading spinner shown while Unity starts.
        UnityPlayer player = (UnityPlayer) content.getChildAt(0);
        assertTrue(player.getChildAt(0) instanceof ProgressBar);
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A plain launch with no notification extras sends Unity nothing.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void grantedPermissionIsNotAskedAgain() {
        // When the grant is in place before setup, the activity finds it and skips the request, so
        // no request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionAnswerShowsAToast() {
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};

        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Notification Permission Granted", ShadowToast.getTextOfLatestToast());

        // An empty results array counts as a denial, the same as PERMISSION_DENIED.
        activity.onRequestPermissionsResult(0, permissions, new int[0]);
        assertEquals("Notification Permission Denied", ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        // The toasts respond only to request code 0; for code 5 the count stays the same.
        activity.onRequestPermissionsResult(5, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void launchFromNotificationTellsUnity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomUnityPlayerActivity.class).putExtra("type", "daily");
        ActivityController<CustomUnityPlayerActivity> controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class, intent).setup();
        // The extra resume checks that the launch notification is reported only once: one
        // OnNotificationClick followed by one OnReceived, built from the intent's "type" extra.
        controller.pause().resume();

        assertEquals(List.of("LocalNotification.OnNotificationClick({\"type\":\"daily\"})",
                "LocalNotification.OnReceived({\"type\":\"daily\"})"), unityMessages());
        assertTrue(ShadowLog.getLogsForTag("LocalyticsSDK").get(0).msg.startsWith("handlePushNotificationOpened"));
    }

    @Test
    public void savedReceivedIntentIsDeliveredOnce() {
        ActivityController<CustomUnityPlayerActivity> controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).create().start();
        // Written after start but before the first resume, because the activity reads the saved
        // intent when it resumes.
        UserDefaults.setString("notificationReceivedIntent", new Intent("com.alvolor.NOTIFICATION").putExtra("type", "gift").toUri(0));

        // The second resume finds the preference already emptied, which is why only one OnReceived
        // appears.
        controller.resume().pause().resume();

        assertEquals(List.of("LocalNotification.OnReceived({\"type\":\"gift\"})"), unityMessages());
        assertEquals("", UserDefaults.getString("notificationReceivedIntent", ""));
    }

    @Test
    public void newIntentReachesLocalyticsAndUnity() {
        ActivityController<CustomUnityPlayerActivity> controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();

        // The new intent replaces the launch intent, and the resume that follows reports it to
        // Unity as a click.
        controller.pause().newIntent(new Intent().putExtra("type", "gift")).resume();

        assertTrue(unityMessages().contains("LocalNotification.OnNotificationClick({\"type\":\"gift\"})"));
        assertTrue(ShadowLog.getLogsForTag("LocalyticsSDK").stream().anyMatch(item -> item.msg.startsWith("onNewIntent")));
    }
}
