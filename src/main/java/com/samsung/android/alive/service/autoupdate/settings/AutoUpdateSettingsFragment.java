/*
 * Shows the auto-update preference screen and keeps the summary of its auto-update entry in step
 * with the stored choice. Creating preferences inflates the screen from XML and attaches a click
 * handler. That handler opens the selection dialog through AutoUpdateDialogManager and passes this
 * fragment as the dismiss listener. The summary is refreshed on resume and again whenever the
 * dialog closes, by indexing a string array with the stored option value.
 */
package com.samsung.android.alive.service.autoupdate.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.samsung.android.alive.service.R;
import com.samsung.android.alive.service.autoupdate.AutoUpdateUtils;

import java.util.Arrays;

/**
 * Handles population of the auto update settings view.
 */
public class AutoUpdateSettingsFragment extends PreferenceFragmentCompat
        implements AutoUpdateDialog.AutoUpdateDialogDismissListener {

    private static final String TAG = "AutoUpdateSettingsFragment";
    private static final String AUTO_UPDATE_DIALOG_TAG = "auto_update_dialog_tag";
    private static final String PREF_CAT_UPDATES = "updates_category_pref";
    private static final String PREF_AUTO_UPDATE = "auto_update_pref";
    private AutoUpdateDialogManager mAutoUpdateDialogManager;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The manager is built before loadPreference so that it exists by the time the click
        // handler it serves can fire.
        mAutoUpdateDialogManager = new AutoUpdateDialogManager(getFragmentManager());
        loadPreference();
    }

    /**
     * Loads preference layout and creates a screen.
     */
    private void loadPreference() {
        PreferenceGroup preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            // Clearing first keeps a repeated load from adding the XML entries twice.
            preferenceScreen.removeAll();
        }
        try {
            addPreferencesFromResource(R.xml.auto_update_preference_screen);
            initPreference();
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to add preference : exception =" + e.getMessage());
        }
    }

    /**
     * Initializes  preferences on the screen.
     */
    private void initPreference() {
        // The click handler is attached only when both the category and the entry are found.
        PreferenceCategory category = findPreference(PREF_CAT_UPDATES);
        if (category != null) {
            Preference pref = findPreference(PREF_AUTO_UPDATE);
            if (pref != null) {
                pref.setOnPreferenceClickListener(this::onAutoUpdateClicked);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        updatePreferenceSummary();
    }

    private boolean onAutoUpdateClicked(Preference preference) {
        Log.i(TAG, "onAutoUpdateClicked");
        mAutoUpdateDialogManager.showAutoUpdateDialog(AUTO_UPDATE_DIALOG_TAG, this);
        return true;
    }

    @Override
    public void onDialogDismissed() {
        Log.d(TAG, "onDialogDismissed");
        updatePreferenceSummary();
    }

    /**
     * Updates summary of the auto update preference with what user has selected
     */
    private void updatePreferenceSummary() {
        Log.d(TAG, "updatePreferenceSummary");
        Preference pref = findPreference(PREF_AUTO_UPDATE);
        Activity activity = getActivity();
        if (pref != null && activity != null) {
            Resources res = activity.getResources();
            final String[] summaries = res.getStringArray(R.array.pref_auto_update_summaries);
            int currentSelection = AutoUpdateUtils.getSelectedAutoUpdateOption(getContext());
            Log.d(TAG, "updatePreferenceSummary : summaries = " + Arrays.asList(summaries));
            Log.d(TAG, "updatePreferenceSummary : currentSelection = " + currentSelection);
            // The stored option is used directly as an index, so the order of
            // pref_auto_update_summaries must follow the mode values; a stored value of 2 shows
            // the third string.
            pref.setSummary(summaries[currentSelection]);
        }
    }
}
