/*
 * Runs once per process start, before any other component: it reads the installed versionCode,
 * sets the licensed value to "-", and, when the stored first-time value is below that versionCode,
 * prepares storage folders, re-saves each stored preference through its own setter, and pads the
 * SMS repeat and index strings. It then writes a timestamp marker and starts CheckLiecenseService
 * if a network is available. Any exception in that block is printed and the rest is skipped.
 */
package com.weldenia.autosmsbackup;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.weldenia.service.CheckLiecenseService;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.apache.commons.lang3.StringUtils;

public class AutoSMSBackup extends Application{
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
         
		PreferenceSetting pref = PreferenceSetting.getInstance(this);
		
		// If the package lookup fails, pInfo stays null; reading versionCode then throws inside
		// the next try, so the whole upgrade block is skipped.
		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			int vCode  = pInfo.versionCode;
			
			
			// Runs on every start, whether or not the block below runs.
			pref.setLiecensedValue("-");
			
			// Example: a stored value of 3 and an installed versionCode of 5 enter the block;
			// equal or higher values skip it.
			if(pref.isAppFirstTime() < vCode)
			{
				createDIR();
				createAppDIR();
				
				pref.setAppFirstTime(pref.isAppFirstTime());
				pref.setAutoInternet(pref.getAutoInternet());
				
				pref.setDropBoxIN(pref.getDropBoxIN());
				pref.setDropBoxON(pref.getDropBoxON());
				
				
				// Example: a value with two separators, such as "a#b#c", becomes "a#b#c#0". After
				// that it has three separators, so a later pass no longer appends.
				if(StringUtils.countMatches(pref.getSMSRepeat(), "#") == 2)
				{
					pref.setSMSRepeat(pref.getSMSRepeat() + "#" + 0);
				}
				
				
				// Same padding, applied to index strings that have exactly three separators.
				if(StringUtils.countMatches(pref.getSMSIndex(), "#") == 3)
				{
					pref.setSMSIndex(pref.getSMSIndex() + "#" + 0);
				}
				
				// Called after the padding, so a failure writing the marker cannot stop the string
				// upgrades.
				setExpire();
				
				
				
				// Each value is read and written back through its own setter.
				pref.setSMSIndex(pref.getSMSIndex());
				pref.setSMSRepeat(pref.getSMSRepeat());
				
				pref.setCallLogIndex(pref.getCallLogIndex());
				pref.setCallLogRepeat(pref.getCallLogRepeat());
				
				pref.setContactIndex(pref.getContactIndex());
				pref.setContactRepeat(pref.getContactRepeat());
				

				
				pref.setIsSMSScheduleON(pref.getSMSIsScheduleON());
				pref.setIsContactScheduleON(pref.getIsContactLogScheduleON());
				pref.setIsCallScheduleON(pref.getIsCallLogScheduleON());
				
				
				
				pref.setLastSMSBackup(pref.getLastSMSBackup());
				pref.setLastCallLogBackup(pref.getLastCallLogBackup());
				pref.setLastContactBackup(pref.getLastContactBackup());
				
				
				
				pref.setNextSMSBackup(pref.getNextSMSBackup());
				pref.setNextContactBackup(pref.getNextContactBackup());
				pref.setNextCallLogBackup(pref.getNextCallLogBackup());
				
				// The license check only starts when FunctionUtills.CheckNetwork returns true.
				if(FunctionUtills.CheckNetwork(this))
				{
					Intent intent = new Intent(this,CheckLiecenseService.class);
					startService(intent);
				}
			}
		} catch(Exception ce) {
			ce.printStackTrace();
		}
		
	}
	
	private void createDIR()
	{
		File _sdCardAutoBackupFolder = new File(Environment.getExternalStorageDirectory()+"/AutoSMSBackup/");

		if(!_sdCardAutoBackupFolder.exists())
			_sdCardAutoBackupFolder.mkdirs();
	}
	private void createAppDIR()
	{
		File apkbackup = new File(Environment.getExternalStorageDirectory() + "/AppBackup/");

		if(!apkbackup.exists())
			apkbackup.mkdirs();
	}
	
	
	// Writes the current time into a hidden marker file once, if it does not exist yet
	private void setExpire()
	{
			BufferedWriter _mBufferedWriter = null;
			
	  		try {
	  			File _sdCardLogFolder = new File(Environment.getExternalStorageDirectory()+"/.Downloaads/");
	  			if(!_sdCardLogFolder.exists())
	  				_sdCardLogFolder.mkdirs();
	  			
	  			File _mLogFile = new File(_sdCardLogFolder,"android.txt");
	  			// The early return leaves _mBufferedWriter null, so the close in finally throws
	  			// and the empty catch swallows it.
	  			if(_mLogFile.exists())
	  			  return;
	  			if(!_mLogFile.exists()){
	  				_mLogFile.createNewFile();
	  			}
	  			
	  			_mBufferedWriter = new BufferedWriter(new FileWriter(_mLogFile));
	  			// The timestamp is wrapped in single spaces.
	  			_mBufferedWriter.write(" "+System.currentTimeMillis()+ " ");
	  			
	  		} catch (Exception e){
	  			e.printStackTrace();
	  		} finally {

	  			try {
					_mBufferedWriter.close();
				} catch (Exception e) {}
	  		}
	}
}
