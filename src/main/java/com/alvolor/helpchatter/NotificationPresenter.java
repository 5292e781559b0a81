/*
 * Posts a notification with a custom picture layout built from the extras of an incoming Intent,
 * then sends the same data to Unity. What a tap does depends on the Android version: from Android
 * 12 (S) it opens the app's launch activity, and before that it sends a broadcast to
 * NotificationClickHandler. Title, message and image are put into the layout only when present,
 * and on Android 8 (O) and above a notification channel is created before posting.
 */
package com.alvolor.helpchatter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.alvolor.unityplugins.notification.NotificationClickHandler;
import com.alvolor.unityplugins.utils.JsonParser;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

public class NotificationPresenter {
    public static void showPictureNotification(Context context, Intent intentData, int requestCode, Bitmap bitmap) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning here also skips the Unity message at the end, so Unity hears nothing when no
        // notification manager is available.
        if (notificationManager == null) {
            return;
        }

        // A missing id extra becomes 0; posting again with the same id replaces the earlier
        // notification.
        int notificationId = intentData.getIntExtra("id", 0);
        String title = intentData.getStringExtra("title");
        String message = intentData.getStringExtra("message");

        Intent notificationIntent;
        // From Android 12 an activity may not be started from a broadcast receiver after a
        // notification tap, so the launch activity is targeted directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String packageName = context.getPackageName();
            notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        else {
            notificationIntent = new Intent(context, NotificationClickHandler.class);
        }
        notificationIntent.putExtra("request_code", requestCode);

        // The incoming extras are copied after request_code, so an incoming request_code extra
        // would replace the value set above.
        if (intentData.getExtras() != null) {
            notificationIntent.putExtras(intentData.getExtras());
        }

        final PendingIntent contentIntent;
        // requestCode keeps PendingIntents apart; with FLAG_UPDATE_CURRENT a matching existing one
        // is reused with its extras replaced, and FLAG_IMMUTABLE is required when targeting
        // Android 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent =
                    PendingIntent.getActivity(
                            context,
                            requestCode,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            contentIntent =
                    PendingIntent.getBroadcast(
                            context,
                            requestCode,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // The custom layout is used only as the expanded view, set through
        // setCustomBigContentView; the collapsed view shows the plain title and text.
        RemoteViews picContent = new RemoteViews(context.getPackageName(), R.layout.notification_picture);

        // Set the notification title
        if(null != title){
            picContent.setTextViewText(R.id.notification_title, title);
        }
        // Set the notification message
        if(null != message){
            picContent.setTextViewText(R.id.notification_message, message);
        }
        if(null != bitmap){
            picContent.setImageViewBitmap(R.id.background, bitmap);
        }

        // Above Android 6 (M) the platform builder is used; at 6 and below the compat builder
        // posts without any channel.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notification_status_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setCustomBigContentView(picContent)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        new NotificationChannel("com.alvolor.unity.notification", "Notification", NotificationManager.IMPORTANCE_DEFAULT);

                // Creating a channel whose id already exists keeps that channel, so repeating this
                // on every call creates no duplicates.
                notificationManager.createNotificationChannel(notificationChannel);

                // Must match the id of the channel created above.
                builder.setChannelId("com.alvolor.unity.notification");
            }

            notificationManager.notify(notificationId, builder.build());
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification_status_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setCustomBigContentView(picContent)
                    .setAutoCancel(true);
            notificationManager.notify(notificationId, mBuilder.build());
        }

        // The keys id, title and message are handed to JsonParser with the intent, and the result
        // goes to the OnReceived method of Unity's LocalNotification object.
        String data = JsonParser.createJSONStringFromIntent(intentData, new String[]{"id", "title", "message"});
        UnityPlayer.UnitySendMessage("LocalNotification", "OnReceived", data);
    }
}
