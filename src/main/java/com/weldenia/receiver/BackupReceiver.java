package com.weldenia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldenia.service.CallLogBackupSDCardService;
import com.weldenia.service.CallLogBackupService;
import com.weldenia.service.ContactBackupSDCardService;
import com.weldenia.service.ContactBackupService;
import com.weldenia.service.SMSBackupSDCardService;
import com.weldenia.service.SMSBackupService;
import com.weldenia.utills.PreferenceSetting;

/**
 * Handles the three backup alarm broadcasts and starts one backup service for each. The action
 * string selects SMS, contacts or call log. The two PreferenceSetting flags then choose between
 * two services: when getDropBoxIN() and getDropBoxON() are both true, the service gets
 * isdirect=false and an empty filename; otherwise the SD-card variant starts with no extras. A
 * null action or any other failure is caught and printed.
 */
public class BackupReceiver extends BroadcastReceiver {

    /**
     * These action strings must match the Intents that PhoneRestartReceiver puts in its alarms, or
     * the scheduled broadcasts will not be recognised here.
     */
    public static final String SMS_Action="backup_action";
    public static final String CONTACT_Action="backup_contact_action";
    public static final String CALLLOG_Action="backup_calllog_action";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The three checks run one after another rather than as else-if; a single action
            // string can still match only one of them.
            if(intent.getAction().equals(SMS_Action)){
                PreferenceSetting pref = PreferenceSetting.getInstance(context);
                // Both flags must be true; if either is false, the SD-card service runs instead.
                if(pref.getDropBoxIN()&&pref.getDropBoxON())
                    context.startService(
                            new Intent(context, SMSBackupService.class).putExtra("isdirect",false).putExtra("filename",""));
                else
                {
                    // The SD-card variant is started without the isdirect and filename extras.
                    context.startService(
                            new Intent(context, SMSBackupSDCardService.class));
                }
            }

            if(intent.getAction().equals(CONTACT_Action)){
                PreferenceSetting pref = PreferenceSetting.getInstance(context);
                if(pref.getDropBoxIN()&&pref.getDropBoxON())
                    context.startService(
                            new Intent(context, ContactBackupService.class).putExtra("isdirect",false).putExtra("filename", ""));

                else
                {
                    context.startService(
                            new Intent(context, ContactBackupSDCardService.class));
                }
            }

            if(intent.getAction().equals(CALLLOG_Action)){
                PreferenceSetting pref = PreferenceSetting.getInstance(context);
                if(pref.getDropBoxIN()&&pref.getDropBoxON())
                    context.startService(
                            new Intent(context, CallLogBackupService.class).putExtra("isdirect",false).putExtra("filename", ""));

                else
                {
                    context.startService(
                            new Intent(context, CallLogBackupSDCardService.class));
                }
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        }
    }

}
