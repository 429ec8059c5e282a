package com.weldenia.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldenia.autosmsbackup.R;
import com.weldenia.service.CheckLiecenseService;
import com.weldenia.utills.NetworkUtil;
import com.weldenia.utills.PreferenceSetting;

/**
 * On a connectivity broadcast, asks NetworkUtil for a status text. Only when it is exactly one of
 * the two connected strings does it compare the stored value from getLiecensedValue() with a
 * string resource. When the two differ, it stops CheckLiecenseService if it is running and then
 * starts it again.
 */
public class NetStartReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive before isServiceRunning runs, since that method gets the ActivityManager
     * from it.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String statusString = NetworkUtil.getConnectivityStatusString(context);
            mContext = context;

            // These are exact text matches, so they must match the wording NetworkUtil returns.
            if (statusString.equals("Wifi enabled") || statusString.equals("Mobile data enabled")) {

                PreferenceSetting pref = PreferenceSetting.getInstance(context);
                if (!pref.getLiecensedValue().equals(context.getResources().getString(R.string.text_appendpassword))) {
                    // Stopping first makes the start create a fresh service instance instead of
                    // just delivering another start command to a running one.
                    if (isServiceRunning())
                        context.stopService(new Intent(context, CheckLiecenseService.class));
                    context.startService(new Intent(context, CheckLiecenseService.class));
                }
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        }
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service reported and matches by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CheckLiecenseService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
