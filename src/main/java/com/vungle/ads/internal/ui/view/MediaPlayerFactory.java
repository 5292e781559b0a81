/*
 * Hands out a new MediaPlayer on every invoke call, so callers sharing INSTANCE never receive the
 * same player.
 */
package com.vungle.ads.internal.ui.view;

import android.media.MediaPlayer;

import com.alvolor.helpchatter.eb2;
import com.alvolor.helpchatter.k63;

public final class MediaPlayerFactory extends k63 implements eb2 {
    public static final MediaPlayerFactory INSTANCE = new MediaPlayerFactory();

    public MediaPlayerFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return new MediaPlayer();
    }
}
