/*
 * Android service that writes every contact's vCard into one timestamped .vcf file under
 * AutoSMSBackup on external storage, then reschedules the next run and prunes old backups. A start
 * intent launches CreateContactVCFTask off the main thread, and its result is handed to
 * stopService. When scheduling is on, stopService sets an alarm for BackupReceiver's contact
 * action, deletes backup files by age and may start DeleteContactLogFromDevice to remove the
 * contacts. The wake lock taken in onCreate is released only in onDestroy, so each path ends in
 * stopSelf.
 */
package com.weldenia.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract.Contacts;

import com.weldenia.receiver.BackupReceiver;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ContactBackupSDCardService extends Service {
	/**
	 * Held from onCreate to onDestroy so the device stays awake, screen dimmed, while the backup
	 * runs.
	 */
	PowerManager.WakeLock wakeLock;
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time; if this fails it is only
			// logged, and onDestroy copes with a null lock.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakeLock");
			wakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				// Cleared so a repeated onDestroy does not release the lock twice.
				wakeLock = null;
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}


	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		// If the process dies before stopSelf, the system restarts the service with the same
		// intent, so the backup is retried.
		return START_REDELIVER_INTENT;
	}

	private void handleStart(Intent intent, int startId) {
		// A null intent starts no task.
		if (intent != null) {
			try {
				FunctionUtills.createDIR();
				CreateContactVCFTask objContactTask = new CreateContactVCFTask();
				// The thread pool lets this backup run alongside other AsyncTasks instead of
				// queuing behind them on the serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					objContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					objContactTask.execute();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	}

	private class CreateContactVCFTask extends AsyncTask<Void, Void, BasicResponse> {

		@Override
		protected BasicResponse doInBackground(Void... params) {
			BasicResponse bResp = new BasicResponse();
			try {
				// stopService parses the millisecond part back out of this name to judge a file's
				// age, so the name's format must stay as it is.
				String vfile = "contact_" + System.currentTimeMillis() + ".vcf";

				// One row per contact, numbers or not.
				Cursor phones = getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts.LOOKUP_KEY }, null,
						null, null);

				String path = Environment.getExternalStorageDirectory().toString() + File.separator + "AutoSMSBackup"
						+ File.separator + vfile;
				// false truncates any existing file rather than appending.
				FileOutputStream mFileOutputStream = new FileOutputStream(path, false);

				// With no contacts, an empty file is still written and the run counts as a
				// success.
				if (phones.moveToFirst()) {
					do {
						String lookupKey = phones.getString(0);
						Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
						AssetFileDescriptor fd;
						fd = getContentResolver().openAssetFileDescriptor(uri, "r");
						FileInputStream fis = fd.createInputStream();
						// The buffer is sized from the declared length and filled by a single
						// read; the vCards are appended back to back in one file.
						byte[] b = new byte[(int) fd.getDeclaredLength()];
						fis.read(b);
						mFileOutputStream.write(new String(b).getBytes());
					} while (phones.moveToNext());
				}
				mFileOutputStream.close();
				phones.close();
				// Runs before the success code is set, so an exception here marks the backup as
				// failed and leaves the last-backup time unchanged.
				onBackupWritten(new File(path));
				bResp.setCode(1);
				PreferenceSetting prefSetting = PreferenceSetting.getInstance(ContactBackupSDCardService.this);
				prefSetting.setLastContactBackup(System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
				// Code 0 reaches stopService as written=false, which blocks the contact wipe.
				bResp.setCode(0);
			}
			return bResp;
		}


		@Override
		protected void onPostExecute(BasicResponse result) {
			try {
				// If stopService throws, for example on a malformed repeat value, stopSelf still
				// runs here.
				stopService(result.getCode() == 1);

			} catch (Exception e) {
				e.printStackTrace();
				ContactBackupSDCardService.this.stopSelf();
			}
		}

	}

	/** Called on the worker thread once the backup file is written; ContactBackupService uploads it. */
	protected void onBackupWritten(File file) {
	}

	@SuppressWarnings("deprecation")
	private void stopService(boolean written) {

		boolean isSchedule;
		PreferenceSetting prefSetting = PreferenceSetting.getInstance(ContactBackupSDCardService.this);
		final String action = BackupReceiver.CONTACT_Action;

		isSchedule = prefSetting.getIsContactLogScheduleON();
		String repeatValue = prefSetting.getContactRepeat();

		// The next backup time is stored even when scheduling is off.
		prefSetting.setNextContactBackup(FunctionUtills.getNextTime(ContactBackupSDCardService.this, repeatValue));

		if (isSchedule) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Request code 0 with the same action gives the same PendingIntent, so this alarm
			// replaces any earlier one.
			PendingIntent pi = PendingIntent.getBroadcast(ContactBackupSDCardService.this, 0, new Intent(action), 0);

			alarmManager.set(AlarmManager.RTC_WAKEUP, FunctionUtills.getNextTime(ContactBackupSDCardService.this,
					repeatValue), pi);
			// DELETION AREA - FOR FILE
			// repeat[2]: age in days of backup files to delete (-1 deletes all),
			// repeat[3]: -1 deletes the contacts from the device
			String[] repeat = repeatValue.split("#");
			// A repeat value with fewer than four '#' fields throws here; onPostExecute then stops
			// the service.
			int deldays = Integer.parseInt(repeat[2]);
			int delDaysForInbox = Integer.parseInt(repeat[3]);
			if (deldays > 0) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis()); // Set time now
				// Example: deldays 7 run at noon on the 30th gives a cutoff of noon on the 23rd,
				// and older files are deleted.
				c.add(Calendar.DATE, -deldays); // Returns a Date exactly deldays
				// days ago
				long minimumTime = c.getTimeInMillis();

				File dir = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/");
				if (dir.isDirectory()) {
					String[] files = dir.list();
					for (int i = 0; i < files.length; i++) {
						if (files[i].contains("vcf")) {
							// Relies on the backup's name format: "contact_1712345678901.vcf"
							// minus ".vcf", split on "_", gives the millisecond timestamp at index
							// 1.
							long fileTime = Long.parseLong(files[i].substring(0, files[i].length() - 4).split("_")[1]);
							if (fileTime < minimumTime) {
								new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/" + files[i])
										.delete();
							}
						}
					}
				}

			} else if (deldays == -1) {
				// This also deletes the file written in this run.
				File dir = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/");
				if (dir.isDirectory()) {
					String[] files = dir.list();
					for (int i = 0; i < files.length; i++) {
						if (files[i].contains("vcf")) {
							new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/" + files[i]).delete();
						}
					}
				}
			}
			// stopSelf is deferred to the deletion task, so the service and its wake lock outlive
			// the wipe. Contacts are wiped only after a backup was written.
			if (written && delDaysForInbox == -1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)

					new DeleteContactLogFromDevice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new DeleteContactLogFromDevice().execute();
			} else {
				ContactBackupSDCardService.this.stopSelf();
			}
		} else {
			ContactBackupSDCardService.this.stopSelf();
		}
	}

	/**
	 * Deletes every contact through its lookup URI and then stops the service.
	 */
	class DeleteContactLogFromDevice extends AsyncTask<Void, Void, String> {
		String success = "0";

		@Override
		protected String doInBackground(Void... params) {
			try {
				ContentResolver contentResolver = getContentResolver();
				Cursor cursor = contentResolver.query(Contacts.CONTENT_URI, new String[] { Contacts.LOOKUP_KEY }, null,
						null, null);
				// Counted before deleting: "2" means there were no contacts, "1" means they were
				// deleted and "0" means an exception occurred. onPostExecute ignores this value.
				long total = cursor.getCount();

				while (cursor.moveToNext()) {
					String lookupKey = cursor.getString(0);
					Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
					contentResolver.delete(uri, null, null);
				}
				cursor.close();
				if (total == 0)
					return "2";
				return "1";

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				ContactBackupSDCardService.this.stopSelf();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

	}

}
