package com.samsung.android.alive.service.autoupdate.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.samsung.android.alive.service.R;
import com.samsung.android.alive.service.autoupdate.AutoUpdateConstants;

import java.util.ArrayList;

/**
 * Handles display of pop up which lets users choose the auto update mode.
 *
 */
public class AutoUpdateDialog extends AppCompatDialogFragment
        implements AutoUpdateListAdapter.AutoUpdateItemClickListener {

    private static final String TAG = "AutoUpdateDialog";
    /**
     * Modes in display order. The adapter is given this same list, not a copy.
     */
    private ArrayList<AutoUpdateListModel> mModes = new ArrayList<>();
    private ListView mModeList;
    /**
     * May be null; onDismiss checks before calling it.
     */
    private AutoUpdateDialog.AutoUpdateDialogDismissListener mDialogDismissListener;

    /**
     * Constructor the framework calls when it recreates the dialog; it has no listener.
     */
    public AutoUpdateDialog() {
    }

    /**
     * Constructor called by the Dialog Manager.
     */
    public AutoUpdateDialog(AutoUpdateDialog.AutoUpdateDialogDismissListener listener) {
        mDialogDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateDialog");
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        final View dialogView = layoutInflater.inflate(R.layout.auto_update_layout, null);
        // Must run before the adapter is built, since the adapter reads mModes. It uses
        // getActivity(), so the fragment must be attached.
        initializeModesName();
        mModeList = dialogView.findViewById(R.id.auto_update_list);
        // The checked row is decided by the adapter from the stored option, not by the ListView's
        // own selection.
        mModeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mModeList.setDividerHeight(0);
        final AutoUpdateListAdapter adapter = new AutoUpdateListAdapter(getContext(), mModes, this);
        mModeList.setAdapter(adapter);

        return new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setTitle(R.string.auto_update)
                .setNegativeButton(R.string.cancel, this::onClickNegative)
                .create();
    }

    /**
     * Runs however the dialog closes: item click, cancel button or back. The listener refreshes
     * after any of them.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mDialogDismissListener != null) {
            mDialogDismissListener.onDialogDismissed();
        }
    }

    /**
     * Initializes a list which contains the auto update modes to be displayed in the pop up. The list adapter will
     * read this list and populate it into the view.
     */
    public void initializeModesName() {
        // The numbers 0, 1 and 2 are stored as the option. The settings screen also uses them as
        // indexes into its summaries array, so order and values must stay in step with that array.
        Resources resources = getActivity().getResources();
        final String text_never = resources.getString(R.string.text_never);
        AutoUpdateListModel listModelNever = new AutoUpdateListModel(text_never, AutoUpdateConstants.AUTO_UPDATE_NEVER);
        mModes.add(listModelNever);
        final String text_wifi_only = resources.getString(R.string.text_auto_update_wifi_only);
        AutoUpdateListModel listModelWifiOnly = new AutoUpdateListModel(text_wifi_only, AutoUpdateConstants.AUTO_UPDATE_ONLY_WIFI);
        mModes.add(listModelWifiOnly);
        final String text_whenever_available = resources.getString(R.string.text_auto_update_whenever_available);
        final String text_description = resources.getString(R.string.text_auto_update_data_charges);
        // Only this mode has a description. The others leave it null, and the adapter hides the
        // subtitle for them.
        AutoUpdateListModel listModelWheneverAvailable = new AutoUpdateListModel(text_whenever_available, text_description, AutoUpdateConstants.AUTO_UPDATE_ANY);
        mModes.add(listModelWheneverAvailable);
    }

    /**
     *  If user has selected an item from list close the dialog
     */
    @Override
    public void onItemClicked() {
        Log.d(TAG, "onItemClicked");
        // The adapter has already saved the choice, so dismissing here leads to the summary
        // refresh.
        dismiss();
    }

    /**
     * Called when user has clicked an cancel button.
     */
    private void onClickNegative(DialogInterface dialog, int which) {
        Log.i(TAG, "onClickNegative");
        dismiss();
    }

    public interface AutoUpdateDialogDismissListener {
        void onDialogDismissed();
    }
}
