/*
 * Exercises the auto update settings screen. Its single preference shows the saved option as its
 * summary, and clicking it opens a dialog that lists three options with the saved one checked.
 * Picking a row saves that option, closes the dialog and updates the summary. A second test
 * recreates the activity while the dialog is open and expects a rebuilt dialog with all three
 * rows.
 */
package com.samsung.android.alive.service.autoupdate.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.samsung.android.alive.service.R;
import com.samsung.android.alive.service.autoupdate.AutoUpdateConstants;
import com.samsung.android.alive.service.autoupdate.AutoUpdateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateSettingsActivityTest {

    @Test
    public void pickingWifiOnlySavesItAndUpdatesTheSummary() {
        AutoUpdateSettingsActivity activity = Robolectric.setupActivity(AutoUpdateSettingsActivity.class);
        // The activity adds a single fragment, so index 0 is the settings fragment.
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
        Preference pref = fragment.findPreference("auto_update_pref");
        // With nothing saved yet, the summary shows the default, which is the last of the three
        // options.
        assertEquals("Whenever available", pref.getSummary());

        pref.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("auto_update_dialog_tag");
        ListView list = dialog.requireDialog().findViewById(R.id.auto_update_list);
        assertEquals(3, list.getChildCount());
        String[] titles = {"Never", "Wi-Fi only", "Whenever available"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.auto_update_title)).getText());
            // Only row index 2, "Whenever available", is checked, matching that default.
            assertEquals(i == 2, ((RadioButton) list.getChildAt(i).findViewById(R.id.auto_update_radio_button)).isChecked());
        }

        // Row 1 is "Wi-Fi only". performClick returns true only if the row has a click listener,
        // so this also proves that rows respond to clicks.
        assertTrue(list.getChildAt(1).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a row dismisses the dialog, so its fragment is no longer added.
        assertFalse(dialog.isAdded());
        assertEquals("Wi-Fi only", pref.getSummary());
        assertEquals(AutoUpdateConstants.AUTO_UPDATE_ONLY_WIFI, AutoUpdateUtils.getSelectedAutoUpdateOption(activity));
    }

    @Test
    public void theDialogIsBuiltAgainWhenTheScreenIsRecreated() {
        ActivityController<AutoUpdateSettingsActivity> controller =
                Robolectric.buildActivity(AutoUpdateSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference("auto_update_pref").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // On recreation, the activity does not add a new fragment. The dialog fragment comes back
        // through the fragment manager and must build its list again.
        controller.recreate();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("auto_update_dialog_tag");
        // Counting adapter items instead of child views checks the data without waiting for a
        // layout pass.
        assertEquals(3, ((ListView) dialog.requireDialog().findViewById(R.id.auto_update_list)).getAdapter().getCount());
    }
}
