/*
 * init stores the player and creates a ProgressBar with the player's context; show then centres
 * that bar over the player, so init must run before show.
 */
package com.alvolor.unityplugins.ui;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

/**
 * A loading view shown over the Unity player while the game starts.
 */
public class LoadingViewPlugin
{
    private static UnityPlayer sPlayer;
    private static ProgressBar sLoadingView;

    public static void init(UnityPlayer player)
    {
        sPlayer = player;
        sLoadingView = new ProgressBar(player.getContext());
    }

    public static void show()
    {
        // A view can have only one parent, so calling show while the bar is attached adds nothing.
        if (sLoadingView.getParent() == null)
        {
            sPlayer.addView(sLoadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }
}
