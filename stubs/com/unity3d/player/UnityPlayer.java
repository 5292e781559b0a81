// Stand-in for the Unity engine's player (not rebuilt here): a plain view for the host activity,
// the activity that created it, and UnitySendMessage writing each message to the log (tag "Unity")
// so that a run or a test can see what the Java side told the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }

    public void quit()
    {
        if (currentActivity == getContext())
        {
            currentActivity = null;
        }
    }
}
