/*
 * Backs up SMS messages to external storage as a timestamped XML file, then runs the scheduled
 * follow-up. Each start launches an AsyncTask that reads inbox and sent messages, writes them as
 * XML and records the backup time. Its onPostExecute passes the outcome to stopService.
 * stopService stores the next backup time and, when scheduling is on, re-arms the alarm, prunes
 * old files and may delete old messages before stopping the service. A wake lock is held from
 * onCreate until onDestroy.
 */
package com.weldenia.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import com.weldenia.data.SMSDetail;
import com.weldenia.receiver.BackupReceiver;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class SMSBackupSDCardService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The lock is released only in onDestroy, so every path that ends the work must reach
			// stopSelf.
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
				wakeLock = null;
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// onStartCommand below does not call super, so a start reaches handleStart once, not
		// twice.
		handleStart(intent, startId);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		handleStart(intent, startId);
		// If the process is killed before stopSelf, the system restarts the service and redelivers
		// the last intent, which starts the backup again.
		return START_REDELIVER_INTENT;
	}

	PowerManager.WakeLock wakeLock;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void handleStart(final Intent intent, int startId) {
		if (intent != null) {
			try {
				FunctionUtills.createDIR();
				CreateAllMessageXMLTask objCreateXML = new CreateAllMessageXMLTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// On the thread pool, the task does not wait behind AsyncTasks queued on the
					// default serial executor.
					objCreateXML.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					objCreateXML.execute();
				}
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	}

	private class CreateAllMessageXMLTask extends AsyncTask<Void, Void, BasicResponse> {
		File file = null;

		@Override
		protected BasicResponse doInBackground(Void... arg0) {
			BasicResponse bResp = new BasicResponse();
			try {
				String xmlString = FunctionUtills.createAllMessageXML(GetAllMessage(), SMSBackupSDCardService.this);
				// The name holds the current milliseconds, which stopService later parses back out
				// to judge the file's age.
				file = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/sms_" + System.currentTimeMillis() + ".xml");
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(xmlString.getBytes());
				} finally {
					fos.close();
				}
				// The hook runs before the code is set. An exception from it counts the backup as
				// failed and leaves the last-backup time unchanged.
				onBackupWritten(file);
				bResp.setCode(1);
				PreferenceSetting prefSetting = PreferenceSetting.getInstance(SMSBackupSDCardService.this);
				prefSetting.setLastSMSBackup(System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
				bResp.setCode(0);
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			try {
				// A code of 1 allows stopService to delete old messages. If stopService throws,
				// stopSelf still ends the service.
				stopService(result.getCode() == 1);
			} catch (Exception e) {
				e.printStackTrace();
				stopSelf();
			}
		}
	}

	/** Called on the worker thread once the backup file is written; SMSBackupService uploads it. */
	protected void onBackupWritten(File file) {
	}

	/**
	 * Reads messages newest first, with ties ordered by address. It URL-encodes each body as UTF-8
	 * and fills date, time and contact names through FunctionUtills.
	 */
	private ArrayList<SMSDetail> GetAllMessage() throws UnsupportedEncodingException {
		ArrayList<SMSDetail> objSMSDetailList = new ArrayList<SMSDetail>();
		Cursor c = this.getContentResolver().query(Uri.parse("content://sms/"), new String[] { "type", "date", "body", "locked", "_id", "read", "service_center", "address" }, null, null, "date desc,address");
		if (c.moveToFirst()) {
			do {
				int type = c.getInt(0);
				// only inbox (1) and sent (2) messages are backed up
				if (type == 1 || type == 2) {
					SMSDetail objSMSDetail = new SMSDetail();
					long date = c.getLong(1);
					String mMessage = c.getString(2);
					objSMSDetail.type = "" + type;
					objSMSDetail.body = URLEncoder.encode(mMessage, "UTF-8");
					objSMSDetail.locked = c.getInt(3);
					objSMSDetail._id = c.getInt(4);
					objSMSDetail.date = date;
					objSMSDetail.odate = FunctionUtills.convertMillSecondsToOnlyDate(this, date);
					objSMSDetail.otime = FunctionUtills.convertMillSecondsToOnlyTime(this, date);
					objSMSDetail.read = c.getInt(5);
					objSMSDetail.service_center = c.getString(6);
					objSMSDetail.subject = "-";
					String ads = c.getString(7);
					if (ads != null) {
						// An address with a comma but no semicolon leaves number unset here.
						if (ads.contains(",") == false && ads.contains(";") == false) {
							objSMSDetail.number = FunctionUtills.getContactDisplayNameByNumber(ads, this);
						}

						if (ads.contains(";")) {
							String[] temp = ads.split(";");
							String displayName = "";
							for (int i = 0; i < temp.length; i++) {
								displayName += FunctionUtills.getContactDisplayNameByNumber(temp[i], this) + ",";
							}
							// For "111;222", each part is looked up and joined with commas, and
							// the substring drops the trailing comma.
							objSMSDetail.number = displayName.substring(0, displayName.length() - 1);
						}
						objSMSDetail.address = ads;

					} else {
						objSMSDetail.address = "Unknown";
						objSMSDetail.number = "Unknown";
					}

					objSMSDetail.date = date;
					objSMSDetailList.add(objSMSDetail);
				}

			} while (c.moveToNext());
		}
		c.close();

		return objSMSDetailList;
	}

	private void stopService(boolean written) {
		String action = BackupReceiver.SMS_Action;
		PreferenceSetting prefSetting = PreferenceSetting.getInstance(SMSBackupSDCardService.this);
		boolean isSchedule = prefSetting.getSMSIsScheduleON();
		String repeatValue = prefSetting.getSMSRepeat();
		// The next backup time is stored even when scheduling is off. Only the alarm and the
		// cleanup depend on the schedule flag.
		prefSetting.setNextSMSBackup(FunctionUtills.getNextTime(SMSBackupSDCardService.this, repeatValue));
		if (isSchedule) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Request code 0 and the same action give the same PendingIntent on each run, so set
			// replaces any earlier alarm instead of adding one.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(action), 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, FunctionUtills.getNextTime(this, repeatValue), pi);
			// repeat[2]: days to keep backup files, repeat[3]: days to keep messages; -1 deletes all
			String[] repeat = repeatValue.split("#");
			int deldays = Integer.parseInt(repeat[2]);
			int delDaysForInbox = Integer.parseInt(repeat[3]);
			if (deldays > 0) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				c.add(Calendar.DATE, -deldays);
				long minimumTime = c.getTimeInMillis();
				File dir = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/");
				if (dir.isDirectory()) {
					String[] files = dir.list();
					for (int i = 0; i < files.length; i++) {
						// file names are "sms_<timestamp>.xml"; an export's "sms_<date>.csv" is passed over
						if (files[i].contains("sms") && files[i].contains("xml")) {
							// For "sms_123.xml", dropping the last four characters gives
							// "sms_123", and the part after "_" is 123. That value is compared
							// with now minus deldays days, so with deldays 7, files older than
							// seven days are deleted.
							if (Long.parseLong(files[i].substring(0, files[i].length() - 4).split("_")[1]) < minimumTime) {
								new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/" + files[i]).delete();
							}
						}
					}
				}
			} else if (deldays == -1) {
				File dir = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/");
				if (dir.isDirectory()) {
					String[] files = dir.list();
					for (int i = 0; i < files.length; i++) {
						// This branch matches on "sms" alone, so non-XML files such as exports go
						// too.
						if (files[i].contains("sms")) {
							new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/" + files[i]).delete();
						}
					}
				}
			}
			// only after a backup was written, and only the inbox and sent messages it holds
			if (written && delDaysForInbox > 0) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				c.add(Calendar.DATE, -delDaysForInbox);
				long minimumTime = c.getTimeInMillis();
				// Only rows of type 1 or 2 dated before the cutoff are removed, matching what the
				// backup included.
				this.getApplicationContext().getContentResolver().delete(Uri.parse("content://sms/"), "type in (?, ?) and date < ?", new String[] { "1", "2", String.valueOf(minimumTime) });
				stopSelf();
			} else if (written && delDaysForInbox == -1) {
				this.getApplicationContext().getContentResolver().delete(Uri.parse("content://sms/"), "type in (?, ?)", new String[] { "1", "2" });
				stopSelf();
			} else {
				// Also reached when the backup failed, so messages are never deleted without a
				// fresh file.
				stopSelf();
			}
		} else {
			stopSelf();
		}
	}

}
