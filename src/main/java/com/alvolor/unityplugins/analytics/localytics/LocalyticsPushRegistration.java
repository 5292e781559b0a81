/*
 * Receives the result of a Firebase instance ID request and passes the token to LocalyticsPlugin,
 * sending null when the task failed or gave no result, so the plugin falls back to Localytics' own
 * push registration.
 */
package com.alvolor.unityplugins.analytics.localytics;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

public class LocalyticsPushRegistration implements OnCompleteListener<InstanceIdResult>
{
    @Override
    public void onComplete(@NonNull Task<InstanceIdResult> task)
    {
        if (task.isSuccessful() == false)
        {
            LocalyticsPlugin.setPushRegistrationId(null);
            return;
        }

        InstanceIdResult fcmResult = task.getResult();
        if (fcmResult == null)
        {
            LocalyticsPlugin.setPushRegistrationId(null);
            return;
        }

        LocalyticsPlugin.setPushRegistrationId(fcmResult.getToken());
    }
}
