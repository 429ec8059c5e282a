package com.weldenia.service;

import android.content.Context;

import com.weldenia.utills.Const;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;

import standin.Dropbox;

/**
 * The SD-card SMS backup, then the file uploaded to Dropbox.
 */
public class SMSBackupService extends SMSBackupSDCardService {

	@Override
	protected void onBackupWritten(File file) {
		uploadToDropbox(this, file);
	}

	/**
	 * Uploads the file once the phone is online. When offline, first turns on Wi-Fi and/or mobile
	 * data as the auto-internet setting says and waits for the network; with "none" nothing is
	 * uploaded.
	 */
	static void uploadToDropbox(Context context, File file) {
		try {
			if (!FunctionUtills.CheckNetwork(context)) {
				int type = PreferenceSetting.getInstance(context).getAutoInternet();
				if (type == Const.INTERNET_TYPE_NONE)
					return;
				if (type == Const.INTERNET_TYPE_WIFI_MI || type == Const.INTERNET_TYPE_WIFI)
					FunctionUtills.setWifiEnabled(context, true);
				if (type == Const.INTERNET_TYPE_WIFI_MI || type == Const.INTERNET_TYPE_MI) {
					try {
						FunctionUtills.setMobileDataEnabled(context, true);
					} catch (Exception ce) {
						ce.printStackTrace();
					}
				}
				for (int i = 0; i < 60 && !FunctionUtills.CheckNetwork(context); i++)
					Thread.sleep(500);
				if (!FunctionUtills.CheckNetwork(context))
					return;
			}
			Dropbox.upload(context, file);
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}
}
