package com.weldenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weldenia.autosmsbackup.R;
import com.weldenia.utills.PreferenceSetting;

import standin.LicenceServer;

/**
 * Asks the licence server whether this install is licensed; only a licensed answer stores the
 * licensed marker. Stops itself when done.
 */
public class CheckLiecenseService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (LicenceServer.isLicensed(getPackageName()))
						PreferenceSetting.getInstance(CheckLiecenseService.this)
								.setLiecensedValue(getString(R.string.text_appendpassword));
				} catch (Exception ce) {
					ce.printStackTrace();
				}
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}
}
