/*
 * Checks the backup schedule screen under Robolectric. One test picks the contacts category,
 * switches the schedule on and sets each spinner by position, then presses Done. It expects the
 * choices in the preferences, an AlarmManager alarm at the stored next-backup time carrying the
 * contact backup action, a toast naming that time, and a closed screen; a new screen must then
 * reload the saved choices. The other test checks that the controls stay disabled until the
 * schedule is on, and that Done with the schedule off sets no alarm.
 */
package com.weldenia.autosmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldenia.AppTestBase;
import com.weldenia.utills.FunctionUtills;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class ScheduleBackupTest extends AppTestBase {

    @Test
    public void doneStoresTheScheduleSetsTheAlarmAndToastsTheTime() {
        ScheduleBackup screen = Robolectric.buildActivity(ScheduleBackup.class).setup().get();
        ((ToggleButton) screen.findViewById(R.id.togg_contacts)).setChecked(true);
        ((ToggleButton) screen.findViewById(R.id.togg_scheduleonoff)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.spin_starting_hours)).setSelection(9);
        ((Spinner) screen.findViewById(R.id.spin_repeat)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.spin_select_category)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.spin_delete)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.spin_inboxdelete)).setSelection(1);
        screen.findViewById(R.id.btn_done).performClick();

        // Only the contacts schedule is switched on; the SMS flag stays off.
        assertTrue(pref().getIsContactLogScheduleON());
        assertFalse(pref().getSMSIsScheduleON());
        assertEquals("2#Day(s)#7#-1", pref().getContactRepeat());
        // The index string joins the five spinner positions with '#' in the order they were set:
        // hours 9, repeat 1, category 1, delete 3, inbox delete 1.
        assertEquals("9#1#1#3#1", pref().getContactIndex());
        // Hour position 9 gives a next backup at 9 o'clock, always later than now, so it can fall
        // on the next day.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(pref().getNextContactBackup());
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
        assertTrue(pref().getNextContactBackup() > System.currentTimeMillis());

        // The next alarm fires exactly at the stored time, and its pending intent carries the
        // contact backup action.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(pref().getNextContactBackup(), alarm.getTriggerAtMs());
        assertEquals("backup_contact_action", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The toast shows that same time, formatted by FunctionUtills.
        assertEquals("Next backup: " + FunctionUtills.convertMillSecondsToDate(app, pref().getNextContactBackup()),
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        ScheduleBackup again = Robolectric.buildActivity(ScheduleBackup.class).setup().get();
        ((ToggleButton) again.findViewById(R.id.togg_contacts)).setChecked(true);
        // A new screen switched to contacts reloads the saved delete position 3 and shows the next
        // contact backup.
        assertEquals(3, ((Spinner) again.findViewById(R.id.spin_delete)).getSelectedItemPosition());
        assertTrue(((TextView) again.findViewById(R.id.tv_nextupdate)).getText().toString()
                .startsWith("Contacts=> Next backup: "));
    }

    @Test
    public void controlsAreDisabledWhileTheScheduleIsOff() {
        ScheduleBackup screen = Robolectric.buildActivity(ScheduleBackup.class).setup().get();
        // With the schedule off, the repeat spinner and the inbox delete image start disabled.
        assertFalse(screen.findViewById(R.id.spin_repeat).isEnabled());
        assertFalse(screen.findViewById(R.id.img_inbox_delete).isEnabled());
        ((ToggleButton) screen.findViewById(R.id.togg_scheduleonoff)).setChecked(true);
        // Switching the schedule on enables the controls and stores the SMS flag at once, before
        // Done is pressed.
        assertTrue(screen.findViewById(R.id.spin_repeat).isEnabled());
        assertTrue(pref().getSMSIsScheduleON());

        ((ToggleButton) screen.findViewById(R.id.togg_scheduleonoff)).setChecked(false);
        // Done with the schedule off still closes the screen and leaves no alarm scheduled.
        screen.findViewById(R.id.btn_done).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size());
    }
}
