/*
 * Shows the photo of the message held in the static currentMessage on a black full-screen
 * ImageView, so the caller must set that field before starting the activity; a tap anywhere
 * finishes it.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * A message's photo full screen; a tap closes it.
 */
public class PhotoViewActivity extends Activity {
    public static ChatMessage currentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView photo = new ImageView(this);
        photo.setBackgroundColor(Color.BLACK);
        photo.setOnClickListener(v -> finish());
        setContentView(photo);
        ImageLoader.getInstance().loadThumbnail(this, currentMessage, photo, 1);
    }
}
