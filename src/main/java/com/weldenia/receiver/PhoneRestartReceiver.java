package com.weldenia.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

/**
 * Runs after the device boots, when the system has cleared all alarms, and sets the three backup
 * alarms again. The SMS, contact and call-log schedules each go through the same steps, gated by
 * their own on/off preference. Each alarm is a one-shot RTC_WAKEUP broadcast carrying the matching
 * BackupReceiver action, and the chosen time is saved back to preferences. Any exception is
 * printed and all remaining schedules are skipped.
 */
public class PhoneRestartReceiver extends BroadcastReceiver {

    long scheduleTime = 0;

    @Override
    public void onReceive(Context context, Intent i) {
        // QUICKBOOT_POWERON is checked as well as BOOT_COMPLETED, so either boot broadcast re-arms
        // the alarms.
        if (i.getAction().equals("android.intent.action.BOOT_COMPLETED")
                || i.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {

            try {
                PreferenceSetting pref = PreferenceSetting.getInstance(context);
                long nextTime;

                if (pref.getSMSIsScheduleON()) {
                    // A saved time still in the future is kept, so a backup due in two hours stays
                    // at that time; a time that passed while the device was off is replaced by
                    // FunctionUtills.getNextTime using the repeat setting.
                    if (pref.getNextSMSBackup() > System.currentTimeMillis()) {
                        nextTime = pref.getNextSMSBackup();
                    } else {
                        nextTime = FunctionUtills.getNextTime(context, pref.getSMSRepeat());
                    }
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // All three PendingIntents use request code 0, but their Intent actions
                    // differ, so they stay distinct and do not replace one another.
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(BackupReceiver.SMS_Action), 0);
                    am.set(AlarmManager.RTC_WAKEUP, nextTime, pi);
                    // Saving the chosen time lets the next boot reuse it if it is still ahead.
                    pref.setNextSMSBackup(nextTime);
                }

                // Same steps as for SMS, using the contact schedule flag, repeat setting and
                // action.
                if (pref.getIsContactLogScheduleON()) {
                    if (pref.getNextContactBackup() > System.currentTimeMillis()) {
                        nextTime = pref.getNextContactBackup();
                    } else {
                        nextTime = FunctionUtills.getNextTime(context, pref.getContactRepeat());
                    }
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(BackupReceiver.CONTACT_Action), 0);
                    am.set(AlarmManager.RTC_WAKEUP, nextTime, pi);
                    pref.setNextContactBackup(nextTime);
                }

                // Same steps again for the call-log schedule.
                if (pref.getIsCallLogScheduleON()) {
                    if (pref.getNextCallLogBackup() > System.currentTimeMillis()) {
                        nextTime = pref.getNextCallLogBackup();
                    } else {
                        nextTime = FunctionUtills.getNextTime(context, pref.getCallLogRepeat());
                    }
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(BackupReceiver.CALLLOG_Action), 0);
                    am.set(AlarmManager.RTC_WAKEUP, nextTime, pi);
                    pref.setNextCallLogBackup(nextTime);
                }
            } catch (Exception ce) {
                ce.printStackTrace();
            }
        }
    }
}
