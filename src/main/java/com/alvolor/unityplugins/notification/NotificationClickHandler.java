package com.alvolor.unityplugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A tap on a picture notification: opens the game with the notification's extras, so that the
 * activity tells Unity about it when it resumes.
 */
public class NotificationClickHandler extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null)
        {
            return;
        }
        if (intent.getExtras() != null)
        {
            launchIntent.putExtras(intent.getExtras());
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
