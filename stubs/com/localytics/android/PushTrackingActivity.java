// Stand-in for the Localytics SDK's push tracking screen: hands the push intent it was opened with
// to Localytics and closes.
package com.localytics.android;

import android.app.Activity;
import android.os.Bundle;

public class PushTrackingActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Localytics.handlePushNotificationOpened(getIntent());
        finish();
    }
}
