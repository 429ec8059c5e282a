/*
 * A started service copies the device's entire call log to a timestamped XML file in the
 * AutoSMSBackup folder on external storage, then reschedules itself and prunes old backups and
 * calls. onStartCommand passes a non-null intent to handleStart, which runs CreateCallLogTask.
 * That task reads the log with GetAllCallLog, writes the file, calls onBackupWritten and records
 * the backup time. onPostExecute then calls stopService, which stores the next run time, sets an
 * alarm and deletes according to the repeat setting, and calls stopSelf. A wake lock taken in
 * onCreate keeps the device awake until onDestroy.
 */
package com.weldenia.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.CallLog;

import com.weldenia.data.CallLogData;
import com.weldenia.receiver.BackupReceiver;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CallLogBackupSDCardService extends Service {

	/**
	 * Acquired in onCreate and released in onDestroy, so the device stays awake, with a dim
	 * screen, until the service is stopped.
	 */
	PowerManager.WakeLock wakeLock;
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakeLock");
			wakeLock.acquire();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// The lock stays null if creating it failed in onCreate; isHeld avoids releasing a
			// lock that is not held.
			if (wakeLock != null) {
				if (wakeLock.isHeld())
					wakeLock.release();
				wakeLock = null;
			}
		}catch (Exception ce){
			ce.printStackTrace();
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		// If the process dies before stopSelf, the system restarts the service with the same
		// intent, so the backup runs again.
		return START_REDELIVER_INTENT;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void handleStart(Intent intent, int startId) {

		if (intent != null) {
			try{

				FunctionUtills.createDIR();
				CreateCallLogTask objCallLogTask = new CreateCallLogTask();
				// From Honeycomb on, plain execute queues tasks on one serial executor shared by
				// the process; the thread pool lets this backup start without waiting behind other
				// tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					objCallLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					objCallLogTask.execute();
			}catch (Exception ce){
				ce.printStackTrace();
			}
		}
	}
	// *********  Backup Call Log  *******************//
	private ArrayList<CallLogData> GetAllCallLog()
	{
		ArrayList<CallLogData> objCallLogList=new ArrayList<CallLogData>();
		// The getString indexes below follow this order: 0 number, 1 type, 2 date, 3 duration.
		String CALL_LOG_SELECT_COL_NAMES[] = { CallLog.Calls.NUMBER,CallLog.Calls.TYPE,CallLog.Calls.DATE,CallLog.Calls.DURATION };
		Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI,CALL_LOG_SELECT_COL_NAMES,null, null, CallLog.Calls.DATE + " desc");
		// An empty call log yields an empty list, which is still turned into XML and written.
		if ( c.moveToFirst() == false )
		{
			c.close();
			return objCallLogList;
		}
		do
		{
			CallLogData objCallLog=new CallLogData();
			objCallLog.number=c.getString(0);
			objCallLog.displayname=FunctionUtills.getContactDisplayNameByNumber(objCallLog.number, CallLogBackupSDCardService.this);
			objCallLog.calltype=c.getString(1);
			objCallLog.datelong=c.getString(2);

			// The date column holds epoch milliseconds as text; it is parsed and formatted in the
			// default locale with a 12-hour clock and an AM/PM marker.
			Date callDayTime = new Date(Long.valueOf(objCallLog.datelong));
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE, d MMM yyyy hh:mm:ss aaa", Locale.getDefault());
			objCallLog.datetext=sdf.format(callDayTime);
			objCallLog.duration=c.getString(3);
			objCallLogList.add(objCallLog);
		} while ( c.moveToNext() );
		c.close();

		return objCallLogList;
	}
	private class CreateCallLogTask extends AsyncTask<Void,Void,BasicResponse>
	{
		File file=null;

		@Override
		protected BasicResponse doInBackground(Void... arg0)
		{
			BasicResponse bResp=new BasicResponse();
			try
			{
				String xmlString = FunctionUtills.createAllCallLogXML(GetAllCallLog(), CallLogBackupSDCardService.this);
				// The "calllog_<millis>.xml" name is parsed back in stopService to find old
				// backups, so the pattern must stay.
				file =  new File(Environment.getExternalStorageDirectory()+"/AutoSMSBackup/calllog_"+System.currentTimeMillis()+".xml");
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(xmlString.getBytes());
				} finally {
					fos.close();
				}
				// Reached only after the stream closes without error; any exception before
				// setCode(1) leaves code 0 and no last-backup time.
				onBackupWritten(file);
				bResp.setCode(1);

				PreferenceSetting prefSetting=PreferenceSetting.getInstance(CallLogBackupSDCardService.this);
				prefSetting.setLastCallLogBackup(System.currentTimeMillis());

			} catch (Exception e) {
				e.printStackTrace();
				bResp.setCode(0);
			}
			return bResp;
		}
		protected void onPostExecute(BasicResponse result)
		{
			try{
				// Code 1 allows the call deletion in stopService; if stopService throws, stopSelf
				// still stops the service.
				stopService(result.getCode()==1);
			}catch(Exception e){
				e.printStackTrace();
				stopSelf();
			}
		}
	}
	/** Called on the worker thread once the backup file is written; CallLogBackupService uploads it. */
	protected void onBackupWritten(File file) {
	}
	private void stopService(boolean written){

		PreferenceSetting prefSetting=PreferenceSetting.getInstance(CallLogBackupSDCardService.this);

		String action=BackupReceiver.CALLLOG_Action;
		boolean isSchedule=prefSetting.getIsCallLogScheduleON();
		String repeatValue=prefSetting.getCallLogRepeat();

		// The next backup time is stored even when scheduling is off; the alarm is set only when
		// it is on.
		prefSetting.setNextCallLogBackup(FunctionUtills.getNextTime(CallLogBackupSDCardService.this,repeatValue));
		if(isSchedule){
			AlarmManager alarmManager=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// The same action and request code 0 give the same PendingIntent, so set replaces an
			// earlier alarm instead of adding a second one.
			PendingIntent pi=PendingIntent.getBroadcast(CallLogBackupSDCardService.this, 0, new Intent(action),0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, FunctionUtills.getNextTime(CallLogBackupSDCardService.this,repeatValue), pi);

			// Field 2 is the number of days to keep backup files and field 3 the number of days to
			// keep calls; a positive value keeps that many days, -1 deletes all, and 0 deletes
			// nothing.
			String[] repeat=repeatValue.split("#");
			int deldays=Integer.parseInt(repeat[2]);
			int delDaysForInbox=Integer.parseInt(repeat[3]);
			if(deldays>0){
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				c.add(Calendar.DATE, -deldays);
				long minimumTime = c.getTimeInMillis();
				File dir =new File(Environment.getExternalStorageDirectory()+"/AutoSMSBackup/");
				if(dir.isDirectory()){
					String[] files=dir.list();
					for(int i=0;i<files.length;i++){
						if(files[i].startsWith("calllog_")){
							// backup file names carry their creation time after the "_"
							long filetime=Long.parseLong(files[i].substring(0,files[i].length()-4).split("_")[1]);
							// For "calllog_1700000000000.xml", dropping ".xml" and splitting on
							// "_" gives 1700000000000, which is deleted if it is earlier than now
							// minus deldays days.
							if(filetime<minimumTime){
								File file=new File(Environment.getExternalStorageDirectory()+"/AutoSMSBackup/"+files[i]);
								file.delete();
							}
						}
					}
				}
			}
			else if(deldays==-1){
				File dir =new File(Environment.getExternalStorageDirectory()+"/AutoSMSBackup/");
				if(dir.isDirectory()){
					String[] files=dir.list();
					for(int i=0;i<files.length;i++){
						if(files[i].startsWith("calllog_")){
							// This also removes the file just written.
							File file=new File(Environment.getExternalStorageDirectory()+"/AutoSMSBackup/"+files[i]);
							file.delete();
						}
					}
				}
			}

			// calls are deleted only after a backup was written
			if(written && delDaysForInbox>0){

				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				c.add(Calendar.DATE, -delDaysForInbox);
				long minimumTime = c.getTimeInMillis();
				// With delDaysForInbox 30, every call whose stored millisecond DATE is earlier
				// than now minus 30 days is removed.
				getApplicationContext().getContentResolver().delete(
						CallLog.Calls.CONTENT_URI,
						CallLog.Calls.DATE + " < ?", new String[] { String.valueOf(minimumTime) });
				stopSelf();
			}
			else if(written && delDaysForInbox==-1){
				// A null selection removes every entry in the call log.
				getApplicationContext().getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
				stopSelf();
			}
			else
				stopSelf();
		}
		else
			stopSelf();
	}
}
