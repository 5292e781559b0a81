/*
 * Decodes message photos on two background threads and hands each result back on the main thread.
 * loadThumbnail tags the view with the source before queuing the work and checks that tag when the
 * bitmap arrives, so a recycled row does not show a stale photo.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a message's photo, from the server or from the local file before it is uploaded, off the
 * main thread.
 */
public class ImageLoader {
    private static ImageLoader instance;
    /**
     * At most two images load at once; further requests wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * A view that meanwhile shows another message keeps that one's photo.
     */
    public void loadThumbnail(Context context, ChatMessage message, ImageView view, int sampleSize) {
        String source = message.url;
        view.setTag(source);
        load(source, sampleSize, new BitmapLoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // The tag changes when the view is rebound to another message before the load
                // ends.
                if (source.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadFailed() {
                Helpchatter.getInstance().debugLog("ImageLoader: no image at " + source);
            }
        });
    }

    void load(String source, int sampleSize, BitmapLoadCallback callback) {
        executor.execute(() -> {
            Bitmap bitmap = null;
            // Sources beginning with "http", https included, are fetched over the network;
            // anything else is read as a file path, such as the cached copy of a photo still
            // uploading.
            try (InputStream in = source.startsWith("http") ? new URL(source).openStream() : new FileInputStream(source)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes a quarter of the width and height, a sixteenth of the
                // pixels; 1 or less keeps full size.
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (IOException exception) {
                Helpchatter.getInstance().logError("ImageLoader.load: error=" + exception);
            }
            final Bitmap loaded = bitmap;
            // Views may only be changed on the main thread; a stream that holds no image leaves
            // bitmap null and ends in onLoadFailed.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (loaded != null) {
                    callback.onBitmapLoaded(loaded);
                } else {
                    callback.onLoadFailed();
                }
            });
        });
    }
}
