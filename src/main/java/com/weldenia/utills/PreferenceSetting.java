/*
 * Lazily created singleton over the app's default SharedPreferences, holding backup settings.
 * These are a first-run int, a licence string, two Dropbox flags, and last and next backup times
 * for SMS, call logs and contacts. They also cover '#'-separated repeat and index strings, three
 * schedule switches, a connectivity choice, a file name, HTML and CSV flags, and a default SMS
 * app. Each getter supplies a default when its key is absent. Each setter writes one key with
 * commit(), which writes synchronously and discards its boolean result.
 */
package com.weldenia.utills;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceSetting {
	/**
	 * These strings are the stored keys; changing any of them leaves values saved under the old
	 * key unreadable.
	 */
	private String PREF_IS_APP_FIRSTTIME = "is_app_first_time";
	private String PREF_AUTO_INTERNET = "auto_intertnet";
	private String PREF_NOTIFICATION = "auto_notification";
	private String PREF_SMS_REPEAT = "pref_repeat";
	private String PREF_SMS_INDEX = "pref_index";
	private String PREF_CALLLOG_REPEAT = "pref_calllog_repeat";
	private String PREF_CALLLOG_INDEX = "pref_calllog_index";
	private String PREF_CONTACT_REPEAT = "pref_contact_repeat";
	private String PREF_CONTACT_INDEX = "pref_contact_index";
	
	private String PREF_SMS_SCHEDULE_ONOFF = "pref_scheduleonoff";
	private String PREF_CONTACT_SCHEDULE_ONOFF = "pref_contact_scheduleonoff";
	private String PREF_CALLLOG_SCHEDULE_ONOFF = "pref_callog_scheduleonoff";
	
	private String PREF_DROPBOX_IN = "pref_dropboxin";
	private String PREF_DROPBOX_ON = "pref_dropboxon";
	private String PREF_LAST_SMS_BACKUP = "pref_lastbackup";
	private String PREF_NEXT_SMS_BACKUP ="pref_nextbackup";
	private String PREF_LAST_CONTACT_BACKUP ="pref_lastcontactbackup";
	private String PREF_NEXT_CONTACT_BACKUP ="pref_nextcontactbackup";
	private String PREF_LAST_CALLLOG_BACKUP ="pref_lastcalllogbackup";
	private String PREF_NEXT_CALLLOG_BACKUP ="pref_nextcalllogbackup";
	private String PREF_FILENAME ="pref_filename";
	private String PREF_DEFAULT_SMS ="default_sms";
	private String PREF_CSV ="pref_csv";
	private String PREF_IS_LIECENSED ="pref_liecenced";
	private String PREF_HTML ="pref_html";
	SharedPreferences pref;

	/**
	 * Only the Context passed on the first getInstance call is used; later contexts are ignored.
	 */
	private static PreferenceSetting store;

	private PreferenceSetting(Context context) {
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static PreferenceSetting getInstance(Context context) {
		if (store == null) {
			store = new PreferenceSetting(context);
		}
		return store;
	}

	public int isAppFirstTime() {
		// This returns 0 until setAppFirstTime stores a value; like every typed getter here, it
		// throws ClassCastException if the key holds another type.
		return pref.getInt(PREF_IS_APP_FIRSTTIME, 0);
	}
	public void setLiecensedValue(String isliecensed) {
		 pref.edit().putString(PREF_IS_LIECENSED,isliecensed).commit();
	}
	public String getLiecensedValue() {
		// Before any licence value is stored, the getter returns "-".
		return pref.getString(PREF_IS_LIECENSED,"-");
	}

	public void setAppFirstTime(int value) {
		 pref.edit().putInt(PREF_IS_APP_FIRSTTIME,value).commit();
	}

	public boolean getDropBoxIN() {
		return pref.getBoolean(PREF_DROPBOX_IN, false);
	}
	public void setDropBoxIN(boolean value) {
		 pref.edit().putBoolean(PREF_DROPBOX_IN,value).commit();
	}
	public boolean getDropBoxON() {
		return pref.getBoolean(PREF_DROPBOX_ON, false);
	}
	public void setDropBoxON(boolean value) {
		 pref.edit().putBoolean(PREF_DROPBOX_ON,value).commit();
	}
	
	/**
	 * A time of 0 means the value has not been set yet; this holds for every last and next backup
	 * getter here.
	 */
	public long getLastSMSBackup() {
		return pref.getLong(PREF_LAST_SMS_BACKUP, 0);
	}
	public void setLastSMSBackup(long value) {
		 pref.edit().putLong(PREF_LAST_SMS_BACKUP,value).commit();
	}
	public void setNextSMSBackup(long value) {
		 pref.edit().putLong(PREF_NEXT_SMS_BACKUP,value).commit();
	}
 public long getNextSMSBackup() {
		return pref.getLong(PREF_NEXT_SMS_BACKUP, 0);
	}
	public void setLastCallLogBackup(long value) {
		 pref.edit().putLong(PREF_LAST_CALLLOG_BACKUP,value).commit();
	}
	public long getLastCallLogBackup() {
		return pref.getLong(PREF_LAST_CALLLOG_BACKUP, 0);
	}
	public void setNextCallLogBackup(long value) {
		 pref.edit().putLong(PREF_NEXT_CALLLOG_BACKUP,value).commit();
	}
 public long getNextCallLogBackup() {
		return pref.getLong(PREF_NEXT_CALLLOG_BACKUP, 0);
	}

 public long getNextContactBackup() {
		return pref.getLong(PREF_NEXT_CONTACT_BACKUP, 0);
	}
	public void setNextContactBackup(long value) {
		 pref.edit().putLong(PREF_NEXT_CONTACT_BACKUP,value).commit();
	}
	public long getLastContactBackup() {
		return pref.getLong(PREF_LAST_CONTACT_BACKUP, 0);
	}
	public void setLastContactBackup(long value) {
		 pref.edit().putLong(PREF_LAST_CONTACT_BACKUP,value).commit();
	}
	public String getSMSRepeat() {
		// The default has four '#' fields. If passed to FunctionUtills.getNextTime it gives 0,
		// because its second field "0" names no unit.
		return pref.getString(PREF_SMS_REPEAT,"0#0#0#0");
	}
	public void setSMSRepeat(String value) {
		 pref.edit().putString(PREF_SMS_REPEAT,value).commit();
	}
	public String getCallLogRepeat() {
		return pref.getString(PREF_CALLLOG_REPEAT,"0#0#0#0");
	}
	public void setCallLogRepeat(String value) {
		 pref.edit().putString(PREF_CALLLOG_REPEAT,value).commit();
	}
	public String getContactRepeat() {
		return pref.getString(PREF_CONTACT_REPEAT,"0#0#0#0");
	}
	public void setContactRepeat(String value) {
		 pref.edit().putString(PREF_CONTACT_REPEAT,value).commit();
	}
	public String getSMSIndex() {
		// Index strings default to five '#'-separated zeros, one more field than the repeat
		// strings.
		return pref.getString(PREF_SMS_INDEX,"0#0#0#0#0");
	}
	public void setSMSIndex(String value) {
		 pref.edit().putString(PREF_SMS_INDEX,value).commit();
	}
	public String getCallLogIndex() {
		return pref.getString(PREF_CALLLOG_INDEX,"0#0#0#0#0");
	}
	public void setCallLogIndex(String value) {
		 pref.edit().putString(PREF_CALLLOG_INDEX,value).commit();
	}
	public String getContactIndex() {
		return pref.getString(PREF_CONTACT_INDEX,"0#0#0#0#0");
	}
	public void setContactIndex(String value) {
		 pref.edit().putString(PREF_CONTACT_INDEX,value).commit();
	}

	public boolean getSMSIsScheduleON() {
		return pref.getBoolean(PREF_SMS_SCHEDULE_ONOFF, false);
	}

	public void setIsSMSScheduleON(boolean value) {
		 pref.edit().putBoolean(PREF_SMS_SCHEDULE_ONOFF,value).commit();
	}
	public boolean getIsContactLogScheduleON() {
		return pref.getBoolean(PREF_CONTACT_SCHEDULE_ONOFF, false);
	}

	public void setIsContactScheduleON(boolean value) {
		 pref.edit().putBoolean(PREF_CONTACT_SCHEDULE_ONOFF,value).commit();
	}

	public boolean getIsCallLogScheduleON() {
		return pref.getBoolean(PREF_CALLLOG_SCHEDULE_ONOFF, false);
	}

	public void setIsCallScheduleON(boolean value) {
		 pref.edit().putBoolean(PREF_CALLLOG_SCHEDULE_ONOFF,value).commit();
	}

	public int getAutoInternet() {
		// An absent key yields Const.INTERNET_TYPE_MI, which is 3.
		return pref.getInt(PREF_AUTO_INTERNET, Const.INTERNET_TYPE_MI);
	}

	public void setAutoInternet(int value) {
		 pref.edit().putInt(PREF_AUTO_INTERNET,value).commit();
	}
	public String getFileName() {
		// Before any file name is stored, the getter returns "m.xml".
		return pref.getString(PREF_FILENAME, "m.xml");
	}

	public void setFileName(String value) {
		 pref.edit().putString(PREF_FILENAME,value).commit();
	}

	public boolean getIsHTML() {
		return pref.getBoolean(PREF_HTML, false);
	}

	public void setIsHTML(boolean value) {
		 pref.edit().putBoolean(PREF_HTML,value).commit();
	}
	
	public boolean getIsCSV() {
		return pref.getBoolean(PREF_CSV, false);
	}

	public void setIsCSV(boolean value) {
		 pref.edit().putBoolean(PREF_CSV,value).commit();
	}
		
	public String getDefaultSMSApp() {
		return pref.getString(PREF_DEFAULT_SMS, "");
	}

	public void setDefaultSMSApp(String value) {
		 pref.edit().putString(PREF_DEFAULT_SMS,value).commit();
	}
	

}
