/*
 * Checks the picture notification built by two callers: the plugin's NotificationManager.show and
 * the chat SDK's NotificationPresenter. Both post under the notification's "id" extra on the same
 * channel, with a big layout that fills in title, message and picture. Both also tell Unity
 * OnReceived with the id, title and message extras. They differ in the tap: the plugin sends a
 * broadcast to NotificationClickHandler, while the presenter opens the game activity directly with
 * an immutable PendingIntent. The last test shows that the handler turns the broadcast into that
 * same activity launch.
 */
package com.alvolor.unityplugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.helpchatter.NotificationPresenter;
import com.alvolor.pocketfamily.R;
import com.alvolor.unity.CustomUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class PictureNotificationTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Gives id 7 as the notification id. The request code is passed separately to show, so the two
     * numbers can differ.
     */
    private Intent data() {
        return new Intent().putExtra("id", 7).putExtra("title", "Gift").putExtra("message", "Open me").putExtra("type", "gift");
    }

    private Notification posted(int id) {
        // Written out in full because the unqualified NotificationManager in this package is the
        // plugin class under test.
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private View bigView(Notification notification) {
        // RemoteViews only hold a layout id and actions, so the view must be inflated into a
        // parent before the texts and image can be read.
        return notification.bigContentView.apply(context, new FrameLayout(context));
    }

    private void assertPosted(Notification notification) {
        assertEquals("com.alvolor.unity.notification", notification.getChannelId());
        assertEquals(R.layout.notification_picture, notification.bigContentView.getLayoutId());
        View view = bigView(notification);
        assertEquals("Gift", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Open me", ((TextView) view.findViewById(R.id.notification_message)).getText().toString());
        assertTrue(((ImageView) view.findViewById(R.id.background)).getDrawable() instanceof BitmapDrawable);
        // The "type" extra is not part of the Unity payload; only id, title and message are sent,
        // in that order.
        assertEquals("LocalNotification.OnReceived({\"id\":7,\"title\":\"Gift\",\"message\":\"Open me\"})",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void pluginPostsPictureNotificationThatBroadcastsTheTap() {
        NotificationManager.show(context, data(), 3, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        Notification notification = posted(7);
        assertPosted(notification);
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isBroadcast());
        // The PendingIntent uses the request code given to show, not the notification id 7.
        assertEquals(3, tap.getRequestCode());
        Intent saved = tap.getSavedIntent();
        assertEquals(NotificationClickHandler.class.getName(), saved.getComponent().getClassName());
        // The request code is also copied into the intent as "request_code", so the activity that
        // is finally opened can read it.
        assertEquals(3, saved.getIntExtra("request_code", 0));
        assertEquals("gift", saved.getStringExtra("type"));
    }

    @Test
    public void chatSdkPostsPictureNotificationThatOpensTheGame() {
        NotificationPresenter.showPictureNotification(context, data(), 4, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        Notification notification = posted(7);
        assertPosted(notification);
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivity());
        // Both this flag and the activity target are checked, because this path skips the click
        // handler.
        assertTrue((tap.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent saved = tap.getSavedIntent();
        assertEquals(CustomUnityPlayerActivity.class.getName(), saved.getComponent().getClassName());
        assertEquals(4, saved.getIntExtra("request_code", 0));
        assertEquals("Gift", saved.getStringExtra("title"));
    }

    @Test
    public void missingTitleMessageAndPictureKeepTheLayoutDefaults() {
        // Only the id is given, and there is no bitmap, so nothing in the big view is overwritten.
        NotificationManager.show(context, new Intent().putExtra("id", 2), 1, null);

        View view = bigView(posted(2));
        // The title stays the layout's default text, the message stays empty and the image view
        // gets no drawable.
        assertEquals("Pocket Family", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("", ((TextView) view.findViewById(R.id.notification_message)).getText().toString());
        assertEquals(null, ((ImageView) view.findViewById(R.id.background)).getDrawable());
        // Keys that are absent are left out of the Unity JSON rather than sent as null.
        assertEquals("LocalNotification.OnReceived({\"id\":2})", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void tapOpensTheGameWithTheNotificationExtras() {
        // Calls the receiver directly with the extras the broadcast would carry.
        new NotificationClickHandler().onReceive(context, data().putExtra("request_code", 3));

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(CustomUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("gift", started.getStringExtra("type"));
        assertEquals(3, started.getIntExtra("request_code", 0));
        // The handler starts the activity from the receiver's context, which is not an activity,
        // and Android requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
