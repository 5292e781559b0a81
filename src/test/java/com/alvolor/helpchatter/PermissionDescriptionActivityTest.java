/*
 * Checks the screen that explains the photo permission before asking for it. open() sets the
 * static permissionType before it builds the activity, and setup() runs the lifecycle through
 * resume, so the title and description already match SAVE_PHOTO when the test reads them. One test
 * clicks grant and checks the request it makes: code 113 for READ_MEDIA_IMAGES. It then feeds back
 * a granted result and expects RESULT_OK with the type in the "PermissionType" extra. The other
 * test calls onRequestPermissionsResult directly with denials and checks the toasts and when the
 * app settings open.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alvolor.helpchatter.permission.PermissionDescriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionDescriptionActivityTest {
    /**
     * Matches the single permission the grant button requests, so the faked results below line up
     * with the real request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES};

    private static PermissionDescriptionActivity open() {
        // This is a static field that every test overwrites, so it must be assigned before
        // buildActivity, because the activity reads it while it is being set up.
        PermissionDescriptionActivity.permissionType = PermissionType.SAVE_PHOTO;
        return Robolectric.buildActivity(PermissionDescriptionActivity.class).setup().get();
    }

    @Test
    public void grantReturnsTheType() {
        PermissionDescriptionActivity explainer = open();
        assertEquals(explainer.getString(R.string.photo_permission_title), ((TextView) explainer.findViewById(R.id.title_text)).getText().toString());
        assertEquals(explainer.getString(R.string.photo_permission_description), ((TextView) explainer.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, explainer.findViewById(R.id.see_description_text).getVisibility());

        explainer.findViewById(R.id.grant_button).performClick();
        assertEquals(113, shadowOf(explainer).getLastRequestedPermission().requestCode);
        assertEquals(PERMISSIONS[0], shadowOf(explainer).getLastRequestedPermission().requestedPermissions[0]);
        // Answers with the same request code 113. The result extra below shows that the activity
        // accepts this as the answer to its own request.
        explainer.onRequestPermissionsResult(113, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(Activity.RESULT_OK, shadowOf(explainer).getResultCode());
        assertSame(PermissionType.SAVE_PHOTO, shadowOf(explainer).getResultIntent().getSerializableExtra("PermissionType"));
    }

    @Test
    public void secondDenialOpensTheAppSettings() {
        PermissionDescriptionActivity explainer = open();
        int[] denied = {PackageManager.PERMISSION_DENIED};

        explainer.onRequestPermissionsResult(113, PERMISSIONS, denied);
        assertEquals(explainer.getString(R.string.photo_permission_denied), ShadowToast.getTextOfLatestToast());
        // After a single denial nothing is launched yet; the settings screen comes only with the
        // next denial.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Request code 7 is not this screen's request. The count of 2 below, with one toast from
        // each 113 result, shows that this call added no toast.
        explainer.onRequestPermissionsResult(7, PERMISSIONS, denied);
        explainer.onRequestPermissionsResult(113, PERMISSIONS, denied);

        assertEquals(explainer.getString(R.string.photo_permission_required), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        // The second denial for code 113 opens the system page with this app's details, where the
        // user can grant the permission by hand.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
