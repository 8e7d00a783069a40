/*
 * Headless activity that gets storage or media read permission and then finishes. onCreate
 * finishes at once if the permission is already held; otherwise it sets a flag that makes each
 * onResume re-check and request. On API 33 and up it asks for READ_MEDIA_IMAGES and
 * READ_MEDIA_VIDEO together, and on older releases for READ_EXTERNAL_STORAGE. A stored denial flag
 * together with the system's rationale answer decides between the system prompt and a custom
 * dialog that points to app settings.
 */
package com.samsung.android.alive.service.application;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.samsung.android.alive.service.application.permissions.PermissionHelper;

public class RequestPermissionActivity extends AppCompatActivity {

    private static final String TAG = "RequestPermissionActivity";
    private static final String DIALOG_TAG = "permission_dialog_tag";

    /**
     * Set to true after a denial and kept across launches; this class only ever writes true.
     */
    private static final String FIRST_TIME_DENIED_KEY = "first_time_denied";
    /**
     * onRequestPermissionsResult ignores results carrying any other request code.
     */
    private static final int PERMISSION_REQUEST_CODE = 3005;
    /**
     * True only when onCreate found the permission missing; it keeps onResume from requesting
     * after the activity already chose to finish.
     */
    private boolean mPermissionCheckRequired;

    private DialogManager mDialogManager;

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        mPreferences = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        mDialogManager = new DialogManager(getSupportFragmentManager());
        // A recreated activity is only logged; the permission check below runs again either way.
        if (savedInstanceState != null) { //Activity recreated
            Log.i(TAG, "Activity recreated");
        }
        checkPermissions();
    }

    private void checkPermissions() {
        // No request happens here; onResume runs right after onCreate and does the actual
        // acquisition.
        if (!PermissionHelper.needsLaunchPermission(this)) {
            afterPermissionsAcquired();
        } else {
            setPermissionCheckRequired(true);
        }
    }

    private void afterPermissionsAcquired() {
        Log.i(TAG, "In AliveService, Read storage permission is already granted");
        finish();
    }

    private void setPermissionCheckRequired(boolean required) {
        mPermissionCheckRequired = required;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // onResume runs after onCreate and again whenever the activity returns to the front, such
        // as after the system prompt or the settings screen, so the state is re-evaluated each
        // time.
        acquireMandatoryPermission();
    }


    private void acquireMandatoryPermission() {
        if (isPermissionCheckRequired()) {
            // Checked again because the user may have granted the permission in settings since the
            // last resume.
            if (!PermissionHelper.needsLaunchPermission(this)) {
                afterPermissionsAcquired();
            } else {
                acquireLaunchPermission();
            }
        }
    }

    private void acquireLaunchPermission() {
        // isDenied comes from the stored flag; the rationale values come from the system for each
        // permission.
        boolean isDenied = getPreference();
        boolean rationale = PermissionHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean rationaleImages = PermissionHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES);
        boolean rationaleVideo = PermissionHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_VIDEO);

        Log.d(TAG, "acquireLaunchPermission : isDenied : " + isDenied + " showRationale : " + rationale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // With a stored denial and no rationale, the system won't show its prompt again, so
            // the custom settings dialog appears. Example: denied before (true) and
            // rationaleImages false gives the dialog. On a first launch isDenied is false, so the
            // request goes straight out.
            if (!rationaleImages && isDenied) {
                showRationaleDialog(this, Manifest.permission.READ_MEDIA_IMAGES);
            } else if (!rationaleVideo && isDenied) {
                showRationaleDialog(this, Manifest.permission.READ_MEDIA_VIDEO);
            } else {
                Log.d(TAG, "requesting permissions");
                // Both media permissions go out in one request, but the result handler looks only
                // at the first entry, READ_MEDIA_IMAGES.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, PERMISSION_REQUEST_CODE);
            }
        } else {
            if (!rationale && isDenied) {
                showRationaleDialog(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                Log.d(TAG, "requesting permissions");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
    }

    private boolean isPermissionCheckRequired() {
        return mPermissionCheckRequired;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + "Permissions requested : " + permissions.length + " Permissions granted : " + grantResults.length);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // Only grantResults[0] decides the outcome. An empty array, which the platform
                // delivers when a request is interrupted, falls through both branches and leaves
                // the activity open.
                if (grantResults.length> 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "permission denied");
                    // The flag is written before finish so the next launch can pick the
                    // custom-dialog path.
                    updatePreference(true);
                    finish();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "permission granted");
                    afterPermissionsAcquired();
                }
            }
        }
    }

    private boolean getPreference() {
        return mPreferences.getBoolean(FIRST_TIME_DENIED_KEY, false);
    }

    private void updatePreference(boolean value) {
        Log.i(TAG, "updatePreference : " + value);
        // commit writes synchronously, so the flag is on disk before the activity finishes; its
        // boolean result is not checked.
        mPreferences.edit().putBoolean(FIRST_TIME_DENIED_KEY, value).commit();
    }

    private void showRationaleDialog(Activity activity, String permission) {
        Log.i(TAG, "showRationaleDialog");
        // After recreation the restored dialog is still attached under this tag, so a repeated
        // onResume doesn't add a second copy.
        if (!DIALOG_TAG.equals(mDialogManager.getShownDialogTag())) {
            Log.i(TAG, "Showing new dialog");
            mDialogManager.showCustomPermissionDialog(DIALOG_TAG,  permission);
        }
    }
}
