/*
 * Asks Google Play services to install or update the device's security provider, logging progress
 * and failures to logcat only when logging is switched on. The two Play services failures are
 * logged and swallowed, so the caller carries on either way.
 */
package com.alvolor.unity;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

public class TlsUtility
{
    private static final String TAG = "TLS Utility";

    /**
     * Off by default, so setLogEnabled(true) must run before init for its messages to appear.
     */
    private static boolean sLogEnabled = false;

    public static void init(Context context)
    {
        try 
        {
            Log("Installing TLS...");
            // Runs synchronously on the calling thread; exceptions other than the two caught below
            // reach the caller.
            ProviderInstaller.installIfNeeded(context);
        }
        catch (GooglePlayServicesRepairableException e)
        {
            Log("TLS installation failed due to exception: " + e.getMessage());
        }
		catch (GooglePlayServicesNotAvailableException e)
		{
            Log("TLS installation failed due to exception: " + e.getMessage());
		}
    }

    public static void setLogEnabled(boolean logEnabled)
    {
        sLogEnabled = logEnabled;
    }

    private static void Log(String message)
    {
        if(!sLogEnabled)
        {
            return;
        }

        android.util.Log.d(TAG, message);
    }
}
