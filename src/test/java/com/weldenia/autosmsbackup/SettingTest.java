/*
 * Checks that the Setting screen's internet spinner starts at the position for the Mi type, stores
 * the chosen position as an internet type in the preferences, and selects that position again on a
 * newly built Setting screen.
 */
package com.weldenia.autosmsbackup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import com.weldenia.AppTestBase;
import com.weldenia.utills.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingTest extends AppTestBase {

    @Test
    public void theChoiceIsStoredAndShownAgain() {
        ActivityController<Setting> first = Robolectric.buildActivity(Setting.class).setup();
        assertEquals(Const.INTERNET_TYPE_MI - 1,
                ((Spinner) first.get().findViewById(R.id.spin_internet)).getSelectedItemPosition());
        ((Spinner) first.get().findViewById(R.id.spin_internet)).setSelection(1);
        // The spinner reports a selection through a posted callback, so the main looper must run
        // before the choice can reach the preferences.
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();
        assertEquals(Const.INTERNET_TYPE_WIFI, pref().getAutoInternet());

        Setting again = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.spin_internet)).getSelectedItemPosition());
    }
}
