/*
 * Non-cancelable dialog that explains why a permission is needed and offers to open the app's
 * settings. onCreateDialog loads the permission from its arguments, then inflates the layout and
 * fills in the permission group's icon and label plus a description with the app name in bold.
 * Settings opens the app details screen and then finishes the host activity. Cancel and the Back
 * key only finish the host activity, and each falls back to dismissing the dialog if finishing
 * fails.
 */
package com.samsung.android.alive.service.application.permissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PermissionGroupInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.samsung.android.alive.service.R;

/**
 * This is used to show custom permission dialog.
 */
public class PermissionRationaleDialog extends AppCompatDialogFragment {

    private static final String TAG = "PermissionRationaleDialog";

    /**
     * Argument key that DialogManager fills when it creates this dialog.
     */
    public static final String KEY_PERMISSION = "permission";

    /**
     * Stays null when no arguments were supplied.
     */
    private String mPermission;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateDialog");
        // This must run before initPermissionView, which looks up mPermission.
        loadArguments();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The root is null because the AlertDialog supplies the parent through setView.
        View dialogLayout = inflater.inflate(R.layout.permission_rationale_dialog, null);
        initPermissionView(dialogLayout);
        initPopupText(dialogLayout);

        return new AlertDialog.Builder(getContext()).setView(dialogLayout)
            .setTitle(R.string.permission_rationale_popup_title)
            .setNegativeButton(R.string.cancel, this::onClickNegative)
            .setPositiveButton(R.string.settings, this::onClickPositive).setCancelable(false)
            .create();
    }

    private void initPermissionView(View dialogLayout) {
        // A null result (an unknown permission, or a group with no icon) leaves the placeholder
        // label and an empty image.
        PermissionGroupInfo permissionGroupInfo = PermissionHelper.getPermissionGroupInfo(
            getContext(), mPermission);
        ImageView imageView = dialogLayout.findViewById(R.id.request_permission_rationale_image);
        TextView textView = dialogLayout.findViewById(R.id.request_permission_rationale_text);
        Drawable icon = null;
        String label = "android.permission-group.UNDEFINED";

        if (permissionGroupInfo != null) {
            label = getContext().getResources().getString(permissionGroupInfo.labelRes);
            icon = getContext().getResources().getDrawable(permissionGroupInfo.icon, null);
        }
        imageView.setImageDrawable(icon);
        textView.setText(label);
    }

    private void loadArguments() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        mPermission = args.getString(KEY_PERMISSION);
    }

    private void initPopupText(View dialogLayout) {
        String appName = getResources().getString(R.string.app_name);
        String dialogString = getResources().getString(
            R.string.permission_rationale_dialog_description, appName);

        SpannableStringBuilder descriptionForDialog = new SpannableStringBuilder(dialogString);
        // Bolds the first occurrence of the app name. For example, a start index of 10 and a name
        // length of 5 spans characters 10 to 14.
        descriptionForDialog.setSpan(new StyleSpan(Typeface.BOLD),
            dialogString.indexOf(appName),
            dialogString.indexOf(appName) + appName.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) dialogLayout.findViewById(R.id.request_permission_rationale_title))
            .setText(descriptionForDialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        //Handling back key press
        getDialog().setOnKeyListener(this::onKeyClicked);
        setCancelable(false);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * If finishing fails, Back is not consumed either, and the event continues normally.
     */
    private boolean onKeyClicked(DialogInterface dialog, int keyCode, KeyEvent event) {
        /**
         * To ensure only main back button event is consumed.Other events will be propagated
         * normally.
         */
        return (keyCode == KeyEvent.KEYCODE_BACK && onBackPressed(dialog));
    }

    protected boolean onBackPressed(DialogInterface dialog) {
        Log.i(TAG, "onBackPressed");
        return finishActivity();
    }

    /**
     * getActivity returns null once the dialog is detached; the resulting exception is caught and
     * reported as false so that callers can dismiss instead.
     */
    private boolean finishActivity() {
        try {
            Log.i(TAG, "finishing activity");
            getActivity().finish();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "finishActivity failed");
            return false;
        }
    }

    private void onClickNegative(DialogInterface dialog, int which) {
        Log.i(TAG, "onClickNegative");
        if (!finishActivity()) {
            dismiss();
        }
    }

    private void onClickPositive(DialogInterface dialog, int which) {
        Log.i(TAG, "onClickPositive");

        // Settings is started before the host finishes, while this context is still attached.
        PermissionHelper.launchApplicationDetailSettings(getContext());

        if (!finishActivity()) {
            dismiss();
        }
    }
}
