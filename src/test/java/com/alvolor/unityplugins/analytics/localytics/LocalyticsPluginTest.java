/*
 * Tests the static analytics plugin by reading the calls it logs under the "LocalyticsSDK" tag
 * through CustomUnityPlayerActivityTest.logs. Before each test, the static CONTEXT is reset by
 * reflection so the plugin starts out not integrated. autoIntegrate then records the application,
 * and only after that can push-tracking intents be built. The other tests cover event tagging from
 * JSON and from maps, the fallback in push-token registration, and the handlers that forward push
 * data, including the tracking activity that finishes itself.
 */
package com.alvolor.unityplugins.analytics.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.alvolor.unity.CustomUnityPlayerActivityTest;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.InstanceIdResult;
import com.localytics.android.PushTrackingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsPluginTest {
    /**
     * This is the application Robolectric built from the manifest, and autoIntegrate receives it
     * below.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    private static List<String> told() {
        return CustomUnityPlayerActivityTest.logs("LocalyticsSDK");
    }

    @Before
    public void forgetIntegration() throws Exception {
        // CONTEXT is static and would otherwise keep the integration from an earlier test, so the
        // null check at the start of autoIntegrateSetsTheInstallIdAsCustomer would not hold.
        Field context = LocalyticsPlugin.class.getDeclaredField("CONTEXT");
        context.setAccessible(true);
        context.set(null, null);
    }

    @Test
    public void autoIntegrateSetsTheInstallIdAsCustomer() {
        // Before autoIntegrate there is no context to build a PendingIntent with, so the plugin
        // returns null.
        assertNull(LocalyticsPlugin.getPushTrackingIntent(1, null));

        LocalyticsPlugin.autoIntegrate(application);

        // The expected order is: uploading resumed, the package integrated, then the customer id
        // set to the device's unique identifier.
        assertEquals(List.of("pauseDataUploading false", "autoIntegrate com.alvolor.pocketfamily",
                "setCustomerId " + AndroidIdentity.getUniqueIdentifier()), told());
        Bundle extras = new Bundle();
        extras.putString("campaign", "spring");
        PendingIntent tracking = LocalyticsPlugin.getPushTrackingIntent(5, extras);
        Intent saved = shadowOf(tracking).getSavedIntent();
        assertEquals(PushTrackingActivity.class.getName(), saved.getComponent().getClassName());
        assertEquals("spring", saved.getStringExtra("campaign"));
        assertEquals(5, shadowOf(tracking).getRequestCode());
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 onward; the test checks
        // that bit alone.
        assertTrue((shadowOf(tracking).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }

    @Test
    public void eventsAreTaggedFromJsonAndMaps() {
        // Attributes arrive as a JSON string nested in a string, and they are parsed into a map.
        // The value 12.9 is logged as 12, so the fraction is dropped rather than rounded, since
        // rounding would give 13.
        LocalyticsPlugin.tagEvent("{\"Name\":\"level_up\",\"Attributes\":\"{\\\"level\\\":\\\"3\\\"}\",\"CustomerValueIncrease\":12.9}");
        // A value increase of 0 and missing Attributes log as "{}" with no trailing number.
        LocalyticsPlugin.tagEvent("{\"Name\":\"quit\",\"CustomerValueIncrease\":0}");
        // With only a name, the event map carries no attributes and no value, so its entry matches
        // the JSON "quit" event.
        LocalyticsPlugin.tagEvent(LocalyticsPlugin.createEventMap("open"));
        HashMap<String, String> attributes = new HashMap<>(Collections.singletonMap("item", "hat"));
        LocalyticsPlugin.tagEvent(LocalyticsPlugin.createEventMap("buy", attributes, 3));
        LocalyticsPlugin.setCustomDimension(2, "gold");

        assertEquals(List.of("tagEvent level_up {level=3} 12", "tagEvent quit {}", "tagEvent open {}",
                "tagEvent buy {item=hat} 3", "setCustomDimension 2=gold"), told());
    }

    @Test
    public void pushRegistrationFallsBackToLocalyticsOwn() {
        InstanceIdResult result = new InstanceIdResult() {
            @Override public String getId() { return "id"; }
            @Override public String getToken() { return "fcm-token"; }
        };
        LocalyticsPushRegistration registration = new LocalyticsPushRegistration();

        // Only a result that holds a token forwards it to the SDK. An exception and a null result
        // both fall back to the SDK's own registerPush, as the expected list shows.
        registration.onComplete(Tasks.forResult(result));
        registration.onComplete(Tasks.forException(new Exception("offline")));
        registration.onComplete(Tasks.forResult(null));

        assertEquals(List.of("setPushRegistrationId fcm-token", "registerPush", "registerPush"), told());
    }

    @Test
    public void pushCallsReachLocalytics() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Intent intent = new Intent().putExtra("ll", "push");
        Bundle payload = new Bundle();
        payload.putString("message", "hi");

        // A null intent is ignored: the expected log starts with the Firebase message, with no
        // entry for this call.
        LocalyticsPlugin.handlePushNotificationOpened(null);
        LocalyticsPlugin.handleFirebaseMessage(Collections.singletonMap("message", "hi"));
        LocalyticsPlugin.tagPushReceivedEvent(payload);
        LocalyticsPlugin.onNewIntent(activity, intent);
        // Creating the tracking activity forwards its intent extras as an opened push, and the
        // activity then finishes itself without showing anything.
        PushTrackingActivity tracking = Robolectric.buildActivity(PushTrackingActivity.class, intent).create().get();

        assertEquals(List.of("handleFirebaseMessage {message=hi}", "tagPushReceivedEvent Bundle[{message=hi}]",
                "handlePushNotificationOpened Bundle[{ll=push}]", "onNewIntent Bundle[{ll=push}]",
                "handlePushNotificationOpened Bundle[{ll=push}]"), told());
        assertTrue(tracking.isFinishing());
    }
}
