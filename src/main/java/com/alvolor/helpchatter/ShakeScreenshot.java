package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorManager;
import android.view.View;

/**
 * Shake to report: while the game is on screen, a shake takes a screenshot of it and opens the
 * chat, which sends the screenshot once.
 */
public class ShakeScreenshot {
    public static Bitmap lastScreenshot;
    static Activity hostActivity;
    static boolean hostShown;
    private static final ShakeDetector detector = new ShakeDetector();

    public static ShakeDetector getDetector() {
        return detector;
    }

    static void start(Context context) {
        detector.setListener(ShakeScreenshot::onShake);
        detector.start((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    static void onShake() {
        if (hostActivity == null || !hostShown) {
            return;
        }
        View view = hostActivity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screenshot));
        lastScreenshot = screenshot;
        Helpchatter.openConversation();
    }

    public static void clearScreenshot() {
        lastScreenshot = null;
    }
}
