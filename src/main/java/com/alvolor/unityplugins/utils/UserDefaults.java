/*
 * Wraps one named SharedPreferences file in static getters and setters for booleans and strings.
 * init must run first: before it, the setters and removal do nothing and the getters return the
 * given default. Only the first init call takes effect, so a later call with another name keeps
 * using the first file.
 */
package com.alvolor.unityplugins.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults
{
    private static SharedPreferences PREFERENCES = null;
    /**
     * One editor shared by all setters; each change is applied at once, updating memory
     * immediately and writing to disk in the background.
     */
    private static SharedPreferences.Editor PREFERENCES_EDITOR = null;

    public static void init(Context context, String name)
    {
        if(PREFERENCES == null)
        {
            PREFERENCES = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        if(PREFERENCES_EDITOR == null)
        {
            PREFERENCES_EDITOR = PREFERENCES.edit();
        }
    }

    public static void setBoolean(String key, boolean value)
    {
        if(PREFERENCES == null)
        {
            return;
        }

        if(PREFERENCES_EDITOR == null)
        {
            return;
        }

        PREFERENCES_EDITOR.putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        if(PREFERENCES == null)
        {
            return defaultValue;
        }

        return PREFERENCES.getBoolean(key, defaultValue);
    }

    public static void setString(String key, String value)
    {
        if(PREFERENCES == null)
        {
            return;
        }

        if(PREFERENCES_EDITOR == null)
        {
            return;
        }

        // A null value removes the key, since SharedPreferences treats putString with null as a
        // removal.
        PREFERENCES_EDITOR.putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue)
    {
        if(PREFERENCES == null)
        {
            return defaultValue;
        }
        return PREFERENCES.getString(key, defaultValue);
    }

    public static void removePreference(String key)
    {
        if(PREFERENCES == null)
        {
            return;
        }

        if(PREFERENCES_EDITOR == null)
        {
            return;
        }

        PREFERENCES_EDITOR.remove(key).apply();
    }
}
