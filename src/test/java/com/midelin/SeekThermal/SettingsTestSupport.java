package com.midelin.SeekThermal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import app.settings.AppPreferences;

import org.robolectric.shadows.ShadowDialog;

/** Taps for the settings tests: preference rows, list-dialog choices and dialog-stack rows. */
final class SettingsTestSupport {
    private SettingsTestSupport() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AppPreferences keeps the first SharedPreferences it sees; each test has a new application. */
    static void forgetCachedPrefs() throws Exception {
        Field f = AppPreferences.class.getDeclaredField("prefs");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Taps the row of the preference with this key, as a finger on the list would. */
    static void tapRow(PreferenceFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                View row = adapter.getView(i, null, list);
                if (row.hasOnClickListeners())
                    row.performClick();
                else
                    list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no row for " + key);
    }

    /** Picks the entry with this label in the open list dialog. */
    static void choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("no entry " + label);
    }

    /** Taps the row titled title in the latest dialog-stack dialog. */
    static void tapDialogRow(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup container = dialog.findViewById(R.id.sub_item_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView t = container.getChildAt(i).findViewById(R.id.text_pref_title);
            if (t != null && title.contentEquals(t.getText())) {
                container.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no row " + title);
    }
}
