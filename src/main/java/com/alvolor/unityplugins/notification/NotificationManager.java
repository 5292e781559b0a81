/*
 * Builds and posts a local notification from an intent's id, title and message extras, using a
 * custom expanded layout that can show a picture, then reports the same fields to the Unity scene.
 * Tapping the notification broadcasts to NotificationClickHandler with every original extra plus
 * the request code.
 */
package com.alvolor.unityplugins.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.alvolor.pocketfamily.R;
import com.alvolor.unityplugins.utils.JsonParser;
import com.unity3d.player.UnityPlayer;

public class NotificationManager
{
    private static final String NOTIFICATION_CHANNEL_ID = "com.alvolor.unity.notification";
    private static final String NOTIFICATION_CHANNEL_NAME = "Notification";

    public static void show(Context context, Intent intent, int requestCode, Bitmap image)
    {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; then nothing is posted and Unity is not told.
        if(notificationManager == null)
        {
            return;
        }

        // A missing id falls back to 0; posting with an id that is already shown replaces that
        // notification.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        Intent notificationIntent = new Intent(context, NotificationClickHandler.class);
        notificationIntent.putExtra("request_code", requestCode);
        if(intent.getExtras() != null)
        {
            notificationIntent.putExtras(intent.getExtras());
        }

        // requestCode keys the PendingIntent: with FLAG_UPDATE_CURRENT, notifications that share a
        // code share one intent, and its extras come from the latest call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_picture);
        // Null fields are not set, so the layout keeps its own default text for them.
        if(title != null)
        {
            contentView.setTextViewText(R.id.notification_title, title);
        }

        if(message != null)
        {
            contentView.setTextViewText(R.id.notification_message, message);
        }

        if(image != null)
        {
            contentView.setImageViewBitmap(R.id.background, image);
        }

        // Above M means API 24 and later, where the platform builder supports
        // setCustomBigContentView; older versions use the support builder.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setCustomBigContentView(contentView)
                    .setAutoCancel(true);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Oreo requires a channel for notifications
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                // Creating a channel whose ID already exists reuses it, so repeating this on every
                // show creates no duplicates.
                notificationManager.createNotificationChannel(channel);

                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }
            notificationManager.notify(id, builder.build());
        }
        else
        {
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setCustomBigContentView(contentView)
                    .setAutoCancel(true)
                    .build();

            notificationManager.notify(id, notification);
        }

        // Sends only the id, title and message extras that are present, e.g. {"id":5,"title":"Hi"}
        // when message is absent, to the OnReceived method of the LocalNotification object.
        UnityPlayer.UnitySendMessage("LocalNotification", "OnReceived", JsonParser.createJSONStringFromIntent(intent, new String[]{"id", "title", "message"}));
    }
}
