/*
 * Stores three schedules: one with a future next time, one whose next time has passed and one
 * switched off. It then sends the boot broadcast and reads the armed alarms back by action.
 */
package com.weldenia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.weldenia.AppTestBase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** After a reboot each switched-on schedule gets its alarm again. */
public class PhoneRestartTest extends AppTestBase {

    static final long HOUR = 3600000L;

    @Test
    public void bootReArmsSwitchedOnSchedulesAtTheStoredOrANewTime() {
        long start = System.currentTimeMillis();
        pref().setIsSMSScheduleON(true);
        pref().setSMSRepeat("1#Hour(s)#0#0");
        pref().setNextSMSBackup(start + 5 * HOUR);
        pref().setIsContactScheduleON(true);
        pref().setContactRepeat("3#Hour(s)#0#0");
        // This next time is an hour in the past. The test expects a new time 3 hours (this
        // schedule's interval) after the boot, and expects that time to be stored.
        pref().setNextContactBackup(start - HOUR);
        pref().setIsCallScheduleON(false);
        pref().setCallLogRepeat("1#Day(s)#0#0");
        pref().setNextCallLogBackup(start + HOUR);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Keyed by the saved intent's action, so each schedule maps to its trigger time; the
        // switched-off call-log schedule must add no entry, which gives 2 entries.
        Map<String, Long> alarms = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms())
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.getTriggerAtMs());
        assertEquals(2, alarms.size());
        assertEquals(start + 5 * HOUR, (long) alarms.get("backup_action"));
        long contacts = alarms.get("backup_contact_action");
        // The upper bound uses the clock after the boot, so a new time taken at any moment of the
        // run, plus 3 hours, passes.
        assertTrue(contacts >= start + 3 * HOUR && contacts <= System.currentTimeMillis() + 3 * HOUR);
        assertEquals(contacts, pref().getNextContactBackup());
    }
}
