/*
 * Runs the Launch test class through JUnitCore from a plain main method and prints the trace of
 * each failure. It exits with status 0 only when every test passed, so a calling script can read
 * the outcome from the exit code. Launch itself sets up the activity and prints the view tree,
 * then the permission request, then the Unity log lines.
 */
package com.alvolor.unity;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as the Android host (mvn -q test-compile exec:java): the
 * application and launcher activity from the manifest, then prints what the screen shows, the
 * permission it asked for and what it told Unity.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
            // Starts the walk at the content frame, so the window decoration above it is left out.
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // getLastRequestedPermission returns null when the activity made no request, which is
            // the case once the permission is already granted.
            System.out.println("Permission request: " + (request == null ? "none" : String.join(", ", request.requestedPermissions)));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                System.out.println("Unity: " + item.msg);
            }
        }

        /**
         * Walks the tree depth first, adding two spaces of indent per level. Children print in
         * index order, and any view that is not VISIBLE, whether GONE or INVISIBLE, is marked
         * "(hidden)".
         */
        private static void print(View view, String indent) {
            System.out.println(indent + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
