package com.alvolor.unityplugins.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One stable identifier of this install: made once, then kept in the app's own preferences.
 */
public class AndroidIdentity
{
    private static Context CONTEXT;

    public static void setContext(Context context)
    {
        CONTEXT = context;
    }

    public static String getUniqueIdentifier()
    {
        SharedPreferences preferences = CONTEXT.getSharedPreferences("AndroidIdentity", Context.MODE_PRIVATE);
        String id = preferences.getString("uniqueIdentifier", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("uniqueIdentifier", id).commit();
        }
        return id;
    }
}
