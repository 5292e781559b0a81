/*
 * Plays the video of the message held in the static currentMessage, which must be set before the
 * activity starts. The address comes from ThumbnailLoadTask.source, so a message with an empty
 * video field plays its url.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a message's video full screen.
 */
public class VideoViewActivity extends Activity {
    public static ChatMessage currentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        setContentView(video);
        video.setVideoURI(Uri.parse(ThumbnailLoadTask.source(currentMessage)));
        video.start();
    }
}
