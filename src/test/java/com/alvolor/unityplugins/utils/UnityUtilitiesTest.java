/*
 * Tests the shared helpers. Feature flags read as enabled until a feature is disabled.
 * UserDefaults drops writes until init and reads its values back from the same preference file
 * after its statics are cleared. JsonParser turns selected intent extras into Unity JSON, and
 * ImageRequestQueue takes requests only after AndroidApplicationUtil.init. TlsUtility logs a
 * failed TLS install when logging is on, and StrictModeUtility applies its policy through a task
 * posted to the main looper. Static state is reset by reflection through clearStatic, because
 * these helpers keep it for the life of the process.
 */
package com.alvolor.unityplugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.ImageView;

import com.alvolor.unity.StrictModeUtility;
import com.alvolor.unity.TlsUtility;
import com.alvolor.unityplugins.enablefeature.EnableFeature;
import com.android.volley.toolbox.ImageRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UnityUtilitiesTest {

    /**
     * Sets each named static field to null, returning a helper to the state it has before any init
     * call.
     */
    private static void clearStatic(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static ImageRequest imageRequest() {
        // The no-op listeners and the localhost URL keep the request inert; only its queue number
        // matters.
        return new ImageRequest("http://localhost/icon.png", response -> { }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888, error -> { });
    }

    @Test
    public void featureFlagsReadEnabledUntilDisabled() {
        assertTrue(EnableFeature.isLocalyticsEnabled());

        EnableFeature.disableFeature("localytics");
        assertFalse(EnableFeature.isFeatureEnabled("localytics"));
        // Disabling one feature leaves the other flags as they were.
        assertTrue(EnableFeature.isTenjinEnabled());
        EnableFeature.enableFeature("localytics");
        assertTrue(EnableFeature.isLocalyticsEnabled());
    }

    @Test
    public void preferencesNeedInitAndPersist() throws Exception {
        clearStatic(UserDefaults.class, "PREFERENCES", "PREFERENCES_EDITOR");
        UserDefaults.setString("name", "Ann");
        // Before init there are no preferences: the write is lost and the read returns the given
        // default.
        assertEquals("none", UserDefaults.getString("name", "none"));

        UserDefaults.init(RuntimeEnvironment.getApplication(), "AlvolorPreferences");
        UserDefaults.setString("name", "Ann");
        UserDefaults.setBoolean("sound", false);
        // Dropping the in-memory references and calling init again rereads the stored file, which
        // proves the values were written to disk.
        clearStatic(UserDefaults.class, "PREFERENCES", "PREFERENCES_EDITOR");
        UserDefaults.init(RuntimeEnvironment.getApplication(), "AlvolorPreferences");
        assertEquals("Ann", UserDefaults.getString("name", "none"));
        assertFalse(UserDefaults.getBoolean("sound", true));
        UserDefaults.removePreference("name");
        assertEquals("none", UserDefaults.getString("name", "none"));
    }

    @Test
    public void intentExtrasBecomeJsonForUnity() {
        Intent intent = new Intent().putExtra("id", 3).putExtra("title", "Hi");

        // Only the listed keys that are present appear, "message" is left out, and the int stays
        // an unquoted number.
        assertEquals("{\"id\":3,\"title\":\"Hi\"}", JsonParser.createJSONStringFromIntent(intent, new String[]{"id", "title", "message"}));
        // An intent with none of the keys gives an empty object, not an empty string.
        assertEquals("{}", JsonParser.createJSONStringFromIntent(new Intent(), new String[]{"id"}));
    }

    @Test
    public void imageRequestsReachVolleyOnlyAfterInit() throws Exception {
        clearStatic(ImageRequestQueue.class, "sInstance");
        ImageRequest early = imageRequest();
        ImageRequestQueue.getInstance().add(early);
        // getSequence throws while no queue has numbered the request, which shows that add without
        // an init dropped it.
        assertThrows(IllegalStateException.class, early::getSequence);

        AndroidApplicationUtil.init(RuntimeEnvironment.getApplication());
        ImageRequest late = imageRequest();
        // Cancelled first, so Volley's dispatchers skip it instead of fetching the URL; add still
        // numbers it.
        late.cancel();
        ImageRequestQueue.getInstance().add(late);
        assertEquals(1, late.getSequence()); // numbered by the new queue as it took the request
    }

    @Test
    public void tlsInitLogsItsFailureWhenLoggingIsOn() {
        TlsUtility.setLogEnabled(true);
        try {
            TlsUtility.init(RuntimeEnvironment.getApplication());
        } finally {
            // The flag is static, so it is turned off again even if init throws, and later tests
            // run without TLS logging.
            TlsUtility.setLogEnabled(false);
        }

        assertEquals("Installing TLS...", ShadowLog.getLogsForTag("TLS Utility").get(0).msg);
        // On the test host the install fails, so the second entry is the failure message from the
        // caught exception.
        assertTrue(ShadowLog.getLogsForTag("TLS Utility").get(1).msg.startsWith("TLS installation failed due to exception"));
    }

    @Test
    public void strictModeIsSetOnceTheLooperRuns() {
        // Policies are compared by their string form, since that is all these assertions need to
        // tell them apart.
        String lax = StrictMode.ThreadPolicy.LAX.toString();
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);

        StrictModeUtility.enableStrictMode();
        // enableStrictMode only posts the change, so the policy is still LAX until the main looper
        // runs its queued task.
        assertEquals(lax, StrictMode.getThreadPolicy().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(lax, StrictMode.getThreadPolicy().toString());
    }
}
