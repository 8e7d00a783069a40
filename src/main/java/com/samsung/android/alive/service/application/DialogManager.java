/*
 * Shows and finds the permission rationale dialog through the one FragmentManager given at
 * construction. showCustomPermissionDialog packs the permission into the dialog's arguments and
 * shows it under a tag the caller chooses. getShownDialogTag lets callers check whether such a
 * dialog is already attached, so they don't stack a second copy.
 */
package com.samsung.android.alive.service.application;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.samsung.android.alive.service.application.permissions.PermissionRationaleDialog;

public class DialogManager {

    private static final String TAG = "DialogManager";
    private FragmentManager mFragmentManager;

    public DialogManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void showCustomPermissionDialog(String tag, String permission) {
        Bundle dialogArgument = new Bundle();
        // PermissionRationaleDialog reads this same key when it loads its arguments; any other key
        // would leave its permission null.
        dialogArgument.putString(PermissionRationaleDialog.KEY_PERMISSION, permission);

        DialogFragment dialog = new PermissionRationaleDialog();
        dialog.setArguments(dialogArgument);
        try {
            dialog.show(mFragmentManager, tag);
        } catch (IllegalStateException e) {
            //Raised when the fragment transaction can no longer run (e.g. after the instance
            // state was saved); ignored so the flow continues.
            e.printStackTrace();
        }
    }

    public String getShownDialogTag() {
        Log.i(TAG, "getShownDialogTag");
        // Returns the tag of the first attached PermissionRationaleDialog it finds, skipping other
        // fragment types, or null when none is attached.
        for (Fragment fragment : mFragmentManager.getFragments()) {
            if (fragment instanceof PermissionRationaleDialog) {
                Log.i(TAG, "tag : " + fragment.getTag());
                return fragment.getTag();
            }
        }
        return null;
    }
}
