/*
 * Callback with a success method that receives a Bitmap and a failure method.
 */
package com.alvolor.helpchatter;

import android.graphics.Bitmap;

public interface BitmapLoadCallback {

    void onBitmapLoaded(Bitmap bitmap);

    void onLoadFailed();
}
