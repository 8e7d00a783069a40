package com.samsung.android.alive.service.autoupdate.settings;

import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * This class is responsible for showing up a dialog to consumers.
 */
public class AutoUpdateDialogManager {
    private static final String TAG = "AutoUpdateDialogManager";
    private FragmentManager mFragmentManager;

    /**
     * Construct with the fragment manager of the caller
     */
    public AutoUpdateDialogManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    /**
     * Shows the dialog with the auto update options under the given tag.
     */
    public void showAutoUpdateDialog(String tag, AutoUpdateDialog.AutoUpdateDialogDismissListener listener) {
        Log.i(TAG, "showAutoUpdateDialog");
        // A new dialog is built on every call.
        DialogFragment dialog = new AutoUpdateDialog(listener);
        try {
            dialog.show(mFragmentManager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
