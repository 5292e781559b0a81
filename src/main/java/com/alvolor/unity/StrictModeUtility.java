/*
 * Turns on StrictMode checks that only log what they detect, posting the setup to the front of the
 * calling thread's message queue so it runs before anything already queued there.
 */
package com.alvolor.unity;

import android.os.Handler;
import android.os.StrictMode;

public class StrictModeUtility
{
    public static void enableStrictMode()
    {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        Handler handler = new Handler();
        handler.postAtFrontOfQueue(new Runnable()
        {
            @Override
            public void run()
            {
                enableStrictModeImpl();
            }
        });
    }

    private static void enableStrictModeImpl()
    {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .detectCustomSlowCalls()
                .penaltyLog()
                .build());
    }
}
