package com.alvolor.unityplugins.utils;

import android.content.Context;

import com.alvolor.unity.TlsUtility;

/**
 * App-wide set-up that needs the application context: the shared image queue and the TLS provider.
 */
public class AndroidApplicationUtil
{
    public static void init(Context context)
    {
        ImageRequestQueue.getInstance().init(context);
        TlsUtility.init(context);
    }
}
