/*
 * Copies chosen extras from an intent into a JSON object, or into its string form, leaving out any
 * key the intent lacks.
 */
package com.alvolor.unityplugins.utils;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser
{
    public static JSONObject createJSONObjectFromIntent(Intent intent, String[] keys)
    {
        JSONObject jsonObject = null;

        try
        {
            Bundle bundle = intent.getExtras();
            jsonObject = new JSONObject();

            for(String key : keys)
            {
                // A null bundle or an absent key is skipped, so an intent without extras yields an
                // empty object.
                if(bundle != null && bundle.containsKey(key))
                {
                    jsonObject.put(key, bundle.get(key));
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // A failed put discards the partly built object.
            jsonObject = null;
        }

        return jsonObject;
    }

    public static String createJSONStringFromIntent(Intent intent, String[] keys)
    {
        String jsonStr = "{}";

        JSONObject jsonObject = createJSONObjectFromIntent(intent, keys);
        if(jsonObject == null)
        {
            // Falls back to an empty JSON object, so callers get parseable text even when building
            // failed.
            return jsonStr;
        }

        jsonStr = jsonObject.toString();
        return jsonStr;
    }
}
