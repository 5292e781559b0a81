/*
 * On a background thread it reads the frame at time zero from the message's video source. It then
 * sets that frame on the view on the main thread; if reading fails, the view is left as it was.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Loads the first frame of a message's video into its row.
 */
public class ThumbnailLoadTask extends AsyncTask<ChatMessage, Void, Bitmap> {
    private final ImageView view;

    public ThumbnailLoadTask(Context context, ImageView view) {
        this.view = view;
    }

    /**
     * Prefers message.video and falls back to message.url when video is an empty string;
     * VideoViewActivity plays the same address.
     */
    static String source(ChatMessage message) {
        return message.video.isEmpty() ? message.url : message.video;
    }

    @Override
    protected Bitmap doInBackground(ChatMessage... messages) {
        String source = source(messages[0]);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An address starting with http goes through the overload that takes request headers,
            // here an empty map; anything else is opened as a file path.
            if (source.startsWith("http")) {
                retriever.setDataSource(source, new HashMap<>());
            } else {
                retriever.setDataSource(source);
            }
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException exception) {
            Helpchatter.getInstance().logError("ThumbnailLoadTask: error=" + exception);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
