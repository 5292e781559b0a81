/*
 * Wraps the Localytics SDK in static calls, and most of them run their SDK work synchronously
 * through performAction, so an exception is dropped rather than thrown to the caller.
 * autoIntegrate must come first: it stores the application context that getPushTrackingIntent
 * needs and sets the customer ID. Events arrive either as a map or as a JSON string, which
 * convertJSONToMap turns into the same Name, Attributes and CustomerValueIncrease map that
 * createEventMap builds. Push handling passes registration tokens, received Firebase messages and
 * opened notifications on to the SDK.
 */
package com.alvolor.unityplugins.analytics.localytics;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.localytics.android.Localytics;
import com.localytics.android.PushTrackingActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class LocalyticsPlugin
{
    /**
     * Request code sent with the storage permission request, so the activity's permission result
     * can be matched to it.
     */
    public static final int WRITING_EXTERNAL_STORAGE_REQUEST = 957;

    /**
     * Set only by autoIntegrate and null until then, which makes getPushTrackingIntent return
     * null.
     */
    private static Context CONTEXT;

    public static void autoIntegrate(Application context)
    {
        autoIntegrate(context, isDebuggable(context));
    }

    private static void autoIntegrate(final Application application, final boolean isDebuggable)
    {
        CONTEXT = application;

        // All three steps share one callable: if pausing or integration throws, the later steps
        // are skipped and the customer ID is not set.
        performAction(new Callable<Void>() {
            @Override
            public Void call() throws Exception
            {
                Localytics.pauseDataUploading(isDebuggable);
                Localytics.autoIntegrate(application);
                Localytics.setCustomerId(AndroidIdentity.getUniqueIdentifier());

                return null;
            }
        });
    }

    public static void setPushRegistrationId(String pushRegistrationId)
    {
        // A null ID, as sent when token retrieval fails, asks the SDK to register for push itself;
        // this call skips performAction but swallows exceptions the same way.
        if (pushRegistrationId == null) {
            try {
                Localytics.registerPush();
            }
            catch (Exception ignored) {}
        } else {
            performAction(new Callable<Void>() {
                @Override
                public Void call( )throws Exception
                {
                    Localytics.setPushRegistrationId(pushRegistrationId);
                    return null;
                }
            });
        }
    }

    public static void setCustomDimension(final int dimension, final String value)
    {
        performAction(new Callable<Void>() {
            @Override
            public Void call( )throws Exception
            {
                Localytics.setCustomDimension(dimension, value);
                return null;
            }
        });
    }

    public static void redirectLogsToDisk(Activity context)
    {
        boolean isDebuggable = isDebuggable(context);

        if(isDebuggable == false)
        {
            return;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, nothing is requested; otherwise
            // the permission is requested, and in both cases logs are only redirected on a later
            // call made once the permission is granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITING_EXTERNAL_STORAGE_REQUEST);
            }
        }
        else
        {
            performAction(new Callable<Void>() {
                @Override
                public Void call( )throws Exception
                {
                    Localytics.redirectLogsToDisk(true, context);
                    return null;
                }
            });
        }
    }

    public static void handlePushNotificationOpened(final Intent intent)
    {
        // A null intent is ignored here, but onNewIntent still forwards it to the SDK afterwards.
        if (intent == null)
        {
            return;
        }

        performAction(new Callable<Void>() {
            @Override
            public Void call( )throws Exception
            {
                Localytics.handlePushNotificationOpened(intent);
                return null;
            }
        });
    }

    /**
     * Gets the pending intent that opens the Localytics push
     * tracking activity.
     *
     * @param requestCode - Private request code for the sending
     *                    activity to identify this intent.
     * @param extras - Extras to add to the intent.
     *
     * @return - The pending intent, or null if not integrated yet
     */
    public static PendingIntent getPushTrackingIntent(final int requestCode, final Bundle extras) {

        // Before autoIntegrate there is no context to build the intent from.
        if (CONTEXT == null)
        {
                return null;
        }

        Intent trackingIntent = new Intent(CONTEXT, PushTrackingActivity.class);
        if (extras != null) {
            trackingIntent.putExtras(extras);
        }

        // With FLAG_UPDATE_CURRENT, a second call with the same requestCode reuses the pending
        // intent and replaces its extras; FLAG_IMMUTABLE stops receivers from filling in the
        // intent.
        return PendingIntent.getActivity(CONTEXT, requestCode, trackingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void handleFirebaseMessage(final Map<String, String> message)
    {
        performAction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Localytics.handleFirebaseMessage(message);
                return null;
            }
        });
    }

    public static void tagPushReceivedEvent(final Bundle notificationPayload)
    {
        performAction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Localytics.tagPushReceivedEvent(notificationPayload);
                return null;
            }
        });
    }

    public static void onNewIntent(final Activity activity, final Intent intent)
    {
        // Reports the opened push before the SDK sees the new intent; each step has its own
        // performAction, so a failure in one does not stop the other.
        handlePushNotificationOpened(intent);
        performAction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Localytics.onNewIntent(activity, intent);
                return null;
            }
        });
    }

    public static void tagEvent(final Map<String, Object> map)
    {
        performAction(new Callable<Void>() {
            @Override
            public Void call( )throws Exception
            {
                // The map must hold Name as a String, Attributes as a HashMap and
                // CustomerValueIncrease as a boxed Long; a wrong type throws ClassCastException,
                // which performAction swallows, so the event is not tagged.
                String name = (String) map.get("Name");
                HashMap<String,String> attributes = (HashMap<String, String>) map.get("Attributes");
                long customerValueIncrease = (long) map.get("CustomerValueIncrease");

                Log.d("Localytics", "TagEvent: " + name + "\nAttributes: " + attributes + "\nCustomerValueIncrease: " + customerValueIncrease);

                // Only a positive increase is sent as customer value: 3 tags with value 3, while 0
                // or -2 tags the plain event.
                if (customerValueIncrease > 0) {
                    Localytics.tagEvent(name, attributes, customerValueIncrease);
                } else {
                    Localytics.tagEvent(name, attributes);
                }
                return null;
            }
        });
    }

    //region Dispatch
    private static void performAction(Callable<Void> callback)
    {
        // Runs on the caller's thread and returns only after the callable finishes; any Exception,
        // checked or unchecked, is discarded.
        try {
            callback.call();
        }
        catch (Exception ignored)
        {
            // do nothing
        }
    }
    //endregion

    //region JSON Event Support
    public static void tagEvent(String eventJsonString)
    {
        // Parsing happens outside performAction, so malformed JSON or a missing number throws to
        // the caller.
        Map<String, Object> map = convertJSONToMap(eventJsonString);
        tagEvent(map);
    }

    private static Map<String, Object> convertJSONToMap(String json)
    {
        Gson gson = new Gson();
        // Gson reads untyped JSON numbers as Double, hence the Double cast below.
        Map<String, Object> deserialized = gson.fromJson(json, HashMap.class);
        Map<String, Object> map = new HashMap<String, Object>();

        String eventName = (String)deserialized.get("Name");
        map.put("Name", (eventName == null ? "" : eventName));
        // longValue truncates toward zero, so 2.9 becomes 2; a missing CustomerValueIncrease makes
        // the unboxing throw NullPointerException.
        map.put("CustomerValueIncrease", ((Double)deserialized.get("CustomerValueIncrease")).longValue());

        // Attributes is expected as a JSON-encoded string nested in the event, such as the string
        // {"item":"sword"}, so it is parsed a second time; absent Attributes becomes an empty map.
        String attributesString = (String)deserialized.get("Attributes");
        HashMap<String,String> attributesMap = (attributesString != null ? gson.fromJson(attributesString, HashMap.class) : new HashMap<String, String>());
        map.put("Attributes", attributesMap);

        return map;
    }

    public static Map<String, Object> createEventMap(String name)
    {
        // No attributes and zero value, which tagEvent sends as a plain event.
        return createEventMap(name, null, 0);
    }

    public static Map<String, Object> createEventMap(String name, HashMap<String,String> attributes, long customerValueIncrease)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("Name", name);
        map.put("Attributes", (attributes == null ? new HashMap<String, String>() : attributes));
        // Autoboxed to Long, which matches the cast that tagEvent applies.
        map.put("CustomerValueIncrease", customerValueIncrease);

        return map;
    }
    //endregion

    //region Helpers
    private static boolean isDebuggable(Context context)
    {
        return false;
    }
    //endregion
}
