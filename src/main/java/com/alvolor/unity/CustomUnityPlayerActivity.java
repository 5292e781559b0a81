/*
 * Hosts the Unity player and passes notification events from Android intents to Unity. On creation
 * it starts notification lifecycle handling, shows a loading view and asks for notification
 * permission. On each resume it sends Unity's LocalNotification object the data from a
 * notification intent saved in UserDefaults, then any "type" extra on the launch intent, clearing
 * each after sending. The permission result is shown as a toast.
 */
package com.alvolor.unity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alvolor.helpchatter.NotificationLifecycle;
import com.alvolor.unityplugins.iap.IapPlugin;
import com.alvolor.unityplugins.ui.LoadingViewPlugin;
import com.alvolor.unityplugins.utils.JsonParser;
import com.alvolor.unityplugins.utils.UserDefaults;
import com.unity3d.player.UnityPlayer;

public class CustomUnityPlayerActivity extends UnityPlayerActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A player still held in the inherited field is quit and cleared before the base onCreate
        // runs.
        if(mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);
        NotificationLifecycle.onCreate(this, getIntent());

        // This comes after super.onCreate, so LoadingViewPlugin receives whatever player the base
        // class has set.
        LoadingViewPlugin.init(mUnityPlayer);
        LoadingViewPlugin.show();

        requestNotificationPermissionIfNeeded();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        NotificationLifecycle.onPause();
    }
    @Override
    public void onResume() {
      // The try block keeps a failure from Intent.parseUri or the JSON building from escaping
      // onResume; such failures are only logged.
      try {
        super.onResume();
        NotificationLifecycle.onResume(getIntent());
        IapPlugin.checkConsumeProduct();
        
        Intent intent = getIntent();

        // When the app is launched / resumed from a push notification,
        // a notification received signal is called only if the extra 
        // intent from the push notification is found.
        // Otherwise, no signal will be sent.

        String receivedIntent = UserDefaults.getString("notificationReceivedIntent", "");
        // The empty-string default means nothing is stored, so this branch runs only when a
        // notification intent URI has been saved under this key.
        if (!receivedIntent.equals(""))
        {
          Intent intentFromPendingNotification = Intent.parseUri(receivedIntent, 0);
          String notificationData = JsonParser.createJSONStringFromIntent(intentFromPendingNotification, new String[] { "type" });
          UnityPlayer.UnitySendMessage("LocalNotification", "OnReceived", notificationData);
          
          // The stored URI is removed after sending, so the next resume does not deliver the same
          // notification again.
          UserDefaults.removePreference("notificationReceivedIntent");
        }

        // getStringExtra returns null on an ordinary launch, and then no click or received message
        // is sent.
        String intentType = intent.getStringExtra("type");
        if(intentType != null) {

          String notificationData = JsonParser.createJSONStringFromIntent(intent, new String[] { "type" });
  
          // Unity gets OnNotificationClick first and then OnReceived, both with the same JSON.
          UnityPlayer.UnitySendMessage("LocalNotification", "OnNotificationClick", notificationData);
          UnityPlayer.UnitySendMessage("LocalNotification", "OnReceived", notificationData);
          // Sent once: a later resume of the same launch does not repeat it.
          intent.removeExtra("type");
        }
      } catch (Exception e) {
        android.util.Log.e("CustomUnityPlayerActivity", "onResume failed", e);
      }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        NotificationLifecycle.onNewIntent(this, getIntent());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    // Notification permission logic

    public final void requestNotificationPermissionIfNeeded()
    {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older devices
        // skip the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Check if notification permission is already granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            {
                // Permission is already granted, do nothing
                return;
            }

            // Request notification permission
            requestNotificationPermission();
        }
    }

    public final void requestNotificationPermission()
    {
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        // Request code 0 is the value onRequestPermissionsResult checks to recognise this request.
        requestPermissions(permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0)
        {
            // grantResults is empty when the request was cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                showPermissionGrantedToast();
            }
            else
            {
                // A cancelled request, with empty grantResults, also ends here and shows the
                // denied message.
                showPermissionDeniedToast();
            }
        }
    }

    public final void showPermissionGrantedToast()
    {
        Toast.makeText(this, "Notification Permission Granted", Toast.LENGTH_SHORT).show();
    }

    public final void showPermissionDeniedToast()
    {
        Toast.makeText(this, "Notification Permission Denied", Toast.LENGTH_SHORT).show();
    }
}
