/*
 * Drives the permission activity through the media-permission flow with Robolectric. Each run asks
 * for image and video read access unless both are already held, and it finishes after a denial.
 * Once the system stops offering its own prompt, the activity shows a rationale dialog whose
 * positive button opens the app's details page in settings. Between runs, the test switches the
 * shadow package manager's rationale flag to reach each branch.
 */
package com.samsung.android.alive.service.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.samsung.android.alive.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {

    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    /**
     * One result for each entry of MEDIA, in the same order, and both are denied.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Test
    public void asksForTheMediaPermissionsUntilGrantedThenFinishesAtOnce() {
        RequestPermissionActivity activity = Robolectric.setupActivity(RequestPermissionActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(MEDIA, request.requestedPermissions);
        assertFalse(activity.isFinishing());

        // Granting through the application shadow makes the next activity created see both
        // permissions as held, so it finishes without making a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        RequestPermissionActivity granted = Robolectric.setupActivity(RequestPermissionActivity.class);
        assertTrue(granted.isFinishing());
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void deniedTwiceShowsTheRationaleDialogWhoseSettingsButtonOpensAppDetails() {
        RequestPermissionActivity first = Robolectric.setupActivity(RequestPermissionActivity.class);
        // The request code is read from the shadow, so the result is fed back under the same code
        // the activity used.
        first.onRequestPermissionsResult(shadowOf(first).getLastRequestedPermission().requestCode, MEDIA, DENIED);
        assertTrue(first.isFinishing());

        // The system still offers its own prompt after one denial: asked again, no dialog.
        systemRationale(true);
        RequestPermissionActivity second = Robolectric.setupActivity(RequestPermissionActivity.class);
        assertArrayEquals(MEDIA, shadowOf(second).getLastRequestedPermission().requestedPermissions);
        second.onRequestPermissionsResult(shadowOf(second).getLastRequestedPermission().requestCode, MEDIA, DENIED);

        // With the system prompt no longer offered after a repeated denial, the activity is
        // expected to show its own dialog instead of asking.
        systemRationale(false);
        RequestPermissionActivity third = Robolectric.setupActivity(RequestPermissionActivity.class);
        // The dialog fragment is committed asynchronously; idling the main looper lets it be added
        // before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(third).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ((DialogFragment) third.getSupportFragmentManager()
                .findFragmentByTag("permission_dialog_tag")).requireDialog();
        Spanned description = (Spanned) ((TextView) dialog.findViewById(R.id.request_permission_rationale_title)).getText();
        // The first bold span in the rationale text must cover exactly the app's name.
        StyleSpan bold = description.getSpans(0, description.length(), StyleSpan.class)[0];
        assertEquals("Alive Service", description.subSequence(description.getSpanStart(bold), description.getSpanEnd(bold)).toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The permission requests from the earlier runs are queued as started activities ahead of
        // the settings intent, so they are skipped.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(settings.getAction())) {
            settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package URI points settings at this app's own details page.
        assertEquals("package:com.samsung.android.alive.service", settings.getDataString());
        assertTrue(third.isFinishing());
    }

    /**
     * Sets the same rationale answer for each permission in MEDIA.
     */
    private static void systemRationale(boolean shown) {
        for (String permission : MEDIA) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, shown);
        }
    }
}
