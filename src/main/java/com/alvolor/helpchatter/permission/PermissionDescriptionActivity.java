/*
 * Explains why a permission is needed and asks for it, for the type placed in the static
 * permissionType before launch. onCreate fills the images, description and title for that type,
 * and only SAVE_PHOTO gets content. The grant button asks PermissionHelper to request the
 * permission; on a grant the activity returns RESULT_OK with the type and finishes, and each
 * denial shows a toast and counts the attempt, telling PermissionHelper once the second denial
 * arrives.
 */
package com.alvolor.helpchatter.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alvolor.helpchatter.AdManager;
import com.alvolor.helpchatter.PermissionHelper;
import com.alvolor.helpchatter.PermissionType;
import com.alvolor.helpchatter.R;

public class PermissionDescriptionActivity extends Activity {

    /**
     * Must be set before the activity is created: every apply method switches on it, and a switch
     * on a null enum throws NullPointerException.
     */
    public static PermissionType permissionType;
    /**
     * Belongs to this instance, so the count restarts at zero whenever the activity is created
     * again.
     */
    public int requestAttempts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_description_activity);
        applyPermissionImages();
        applyDescriptionText();
        applyPrimaryLayout();
        initButtons();
    }//onCreate

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are handed to super only.
        if (requestCode == PermissionHelper.REQUEST_CODE) {
            Intent intent = new Intent();
            // An empty result array, as for an interrupted request, counts as a denial; only the
            // first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                intent.putExtra("PermissionType", permissionType);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                int errorId = R.string.photo_permission_required;
                // An even count picks photo_permission_denied and an odd one photo_permission_required.
                // The first denial shows denied, the second required, the third denied again.
                if (requestAttempts%2 == 0) {
                    errorId = R.string.photo_permission_denied;
                }
                Toast.makeText(this, errorId, Toast.LENGTH_SHORT).show();
                requestAttempts++;
                // The test is equality, so onPermissionDenied runs only on the second denial:
                // denials one, two and three call it once, after the second. The activity stays
                // open after a denial.
                if (requestAttempts == 2) {
                    //permission denied twice
                    PermissionHelper.onPermissionDenied(permissionType);
                }
            }
        }
    }//onRequestPermissionsResult

    public final void applyPermissionImages(){
        ImageView statusCheckIcon = findViewById(R.id.status_check_icon);
        ImageView permissionIcon = findViewById(R.id.status_permission_icon);
        // Types other than SAVE_PHOTO keep the images set in the layout.
        switch (permissionType){
            case SAVE_PHOTO:
                statusCheckIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.status_check_icon));
                permissionIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.status_permission_icon));
                break;
            default:
                break;
        }
    }//applyPermissionImages

    public final void applyDescriptionText(){
        TextView descriptionText = findViewById(R.id.description_text);
        switch (permissionType){
            case SAVE_PHOTO:
                descriptionText.setText(AdManager.getInstance().getString(R.string.photo_permission_description));
                break;
            default:
                // Other types get an empty description.
                descriptionText.setText("");
                break;
        }
    }//applyDescriptionText

    public final void applyPrimaryLayout(){
        ImageView permissionIcon = findViewById(R.id.permission_icon);
        ImageView permissionIconLeft = findViewById(R.id.permission_icon_left);
        TextView titleText = findViewById(R.id.title_text);
        TextView seeDescriptionText = findViewById(R.id.see_description_text);
        switch (permissionType){
            case SAVE_PHOTO:
                titleText.setText(AdManager.getInstance().getString(R.string.photo_permission_title));
                permissionIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.permission_icon));
                seeDescriptionText.setVisibility(View.GONE);
                permissionIconLeft.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }//applyPrimaryLayout

    public final void initButtons(){
        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        Button grantButton = findViewById(R.id.grant_button);
        grantButton.setOnClickListener(v -> onGrantClick(v));
    }//initButtons

    public final void onCancelClick(View v){
        // Leaves without calling setResult, so the caller receives RESULT_CANCELED.
        onBackPressed();
    }//onCancel

    public final void onGrantClick(View v){
        PermissionHelper.requestPermission(this, permissionType);
    }//onGrant

}//PermissionDescriptionActivity
