/*
 * Lets the user set, separately for SMS, contacts and call logs, whether a scheduled backup is on,
 * along with its starting hour, repeat, category and delete options, and then arms a one-shot
 * alarm for the next run. Three toggles work as a radio group that sets backupType, the shared
 * field that picks which preference keys every other step reads and writes.
 * loadUIOnBackupTypeChange restores the spinners from that kind's stored "#"-joined positions and
 * enables or disables them. The on/off toggle saves its state and reloads. The done button turns
 * the selections into a start time and stored strings, then sets an alarm that broadcasts the
 * kind's receiver action.
 */
package com.weldenia.autosmsbackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.receiver.BackupReceiver;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.util.Calendar;

/**
 * Spinner choices are read straight from the views when done is pressed; apart from the preference
 * store, the handlers share only backupType, mDeleteArray, nextTime and repeat.
 */
public class ScheduleBackup extends BaseActivity {

	PreferenceSetting preferenceSetting;
	String[] mCategoryArray;
	String[] mStartHourArray;
	String[] mDeleteArray;
	/**
	 * One adapter field is reused for every spinner, but each setAdapter call keeps its own
	 * instance, so reassigning this field later does not affect spinners already set up.
	 */
	ArrayAdapter<String> adapter;
	String[] mRepeatValueArray;
	/**
	 * Holds the numeric delete values; both delete spinners index it by position, so it needs at
	 * least as many entries as the longest list either spinner shows.
	 */
	String[] mDeleteValueArray;
	// 1 = SMS, 2 = contacts, 3 = call logs
	int backupType = 1;
	int type = 0;
	/**
	 * Start time of the next backup in epoch milliseconds; set on done and reused for both the
	 * toast and the alarm.
	 */
	long nextTime;
	/**
	 * Holds "repeatHours#category#deleteValue#inboxDeleteValue", built on done and saved under the
	 * current kind.
	 */
	String repeat = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedulebackup);
		FunctionUtills
				.setTextViewRobotoFont((TextView) findViewById(R.id.tv_nextupdate),
						this);
		FunctionUtills.setTextViewRobotoFont(
				(TextView) findViewById(R.id.tv_backup_delete_summery), this);
		FunctionUtills.setTextViewRobotoFont(
				(TextView) findViewById(R.id.tv_backup_delete_title), this);
		FunctionUtills.setTextViewRobotoFont(
				(TextView) findViewById(R.id.tv_backup_repeat_summery), this);
		FunctionUtills.setTextViewRobotoFont(
				(TextView) findViewById(R.id.tv_backup_repeat_title), this);
		FunctionUtills
				.setTextViewRobotoFont(
						(TextView) findViewById(R.id.tv_schedulebackup), this);
		FunctionUtills.setTextViewRobotoFont(
				(TextView) findViewById(R.id.tv_backup_start_summary), this);
		FunctionUtills.setTextViewRobotoFont(
				(TextView) findViewById(R.id.tv_backup_start_title), this);
		FunctionUtills.setTextViewRobotoFont(
				(TextView) findViewById(R.id.tv_inbox_delete_title), this);
		FunctionUtills.setButtonRobotoFont(
				(Button) findViewById(R.id.btn_done), this);
		FunctionUtills
				.setToggleRobotoFont(
						(ToggleButton) findViewById(R.id.togg_scheduleonoff),
						this);
		preferenceSetting = PreferenceSetting.getInstance(this);
		mCategoryArray = getResources().getStringArray(R.array.category);
		mStartHourArray = getResources().getStringArray(R.array.starthours);
		mDeleteArray = getResources().getStringArray(R.array.deletedays);
		mRepeatValueArray = getResources().getStringArray(R.array.repeatvalues);
		mDeleteValueArray = getResources().getStringArray(R.array.deletevalues);
		// Each spinner gets its display array with the same item and dropdown layouts;
		// spin_inboxdelete is rebuilt in loadUIOnBackupTypeChange because contacts use a different
		// delete list.
		adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item,
				mCategoryArray);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		((Spinner) findViewById(R.id.spin_select_category))
				.setAdapter(adapter);
		adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item,
				mDeleteArray);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		((Spinner) findViewById(R.id.spin_delete)).setAdapter(adapter);
		adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item,
				mStartHourArray);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		((Spinner) findViewById(R.id.spin_starting_hours))
				.setAdapter(adapter);
		adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item,
				mRepeatValueArray);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		((Spinner) findViewById(R.id.spin_repeat)).setAdapter(adapter);
		adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item,
				mDeleteArray);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		((Spinner) findViewById(R.id.spin_inboxdelete)).setAdapter(adapter);
		((ToggleButton) findViewById(R.id.togg_scheduleonoff))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					// Gravity and padding (in pixels) move the toggle's label to the left when on
					// and to the right when off.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							((ToggleButton) findViewById(R.id.togg_scheduleonoff))
									.setGravity(Gravity.CENTER_VERTICAL
											| Gravity.LEFT);
							((ToggleButton) findViewById(R.id.togg_scheduleonoff))
									.setPadding(15, 0, 0, 0);
						} else {
							((ToggleButton) findViewById(R.id.togg_scheduleonoff))
									.setGravity(Gravity.CENTER_VERTICAL
											| Gravity.RIGHT);
							((ToggleButton) findViewById(R.id.togg_scheduleonoff))
									.setPadding(0, 0, 15, 0);
						}
						// The flag is written under the key of the kind in backupType, so
						// backupType must already be set when this toggle changes, which the three
						// kind toggles ensure.
						if (backupType == 1)
							preferenceSetting.setIsSMSScheduleON(isChecked);
						else if (backupType == 2)
							preferenceSetting.setIsContactScheduleON(isChecked);
						else if (backupType == 3)
							preferenceSetting.setIsCallScheduleON(isChecked);
						// The reload reads the flag just written, so the controls are enabled or
						// disabled and the next-backup line appears or clears at once.
						loadUIOnBackupTypeChange();
					}
				});
		((ToggleButton) findViewById(R.id.togg_scheduleonoff))
				.setChecked(preferenceSetting.getSMSIsScheduleON());
		// setChecked calls the listener only on a change, so the first load is done here.
		loadUIOnBackupTypeChange();
		// Each image tap opens the matching spinner's dropdown; loadUIOnBackupTypeChange disables
		// the images together with the spinners, so both routes are blocked when the schedule is
		// off.
		findViewById(R.id.img_category).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						((Spinner) findViewById(R.id.spin_select_category))
								.performClick();
					}
				});
		findViewById(R.id.img_repeat).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						((Spinner) findViewById(R.id.spin_repeat))
								.performClick();
					}
				});
		findViewById(R.id.img_starthours).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						((Spinner) findViewById(R.id.spin_starting_hours))
								.performClick();
					}
				});
		findViewById(R.id.img_delete).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						((Spinner) findViewById(R.id.spin_delete))
								.performClick();
					}
				});

		findViewById(R.id.img_inbox_delete).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						((Spinner) findViewById(R.id.spin_inboxdelete))
								.performClick();
					}
				});
		// With the schedule off, done just closes; the off state was already saved by the toggle
		// listener, and no alarm is touched here.
		findViewById(R.id.btn_done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((ToggleButton) findViewById(R.id.togg_scheduleonoff))
						.isChecked()) {
					// The SMS action is the default; kinds 3 and 2 replace it with the call log or
					// contact action.
					String action = BackupReceiver.SMS_Action;
					if (backupType == 3) {
						action = BackupReceiver.CALLLOG_Action;
					} else if (backupType == 2)
						action = BackupReceiver.CONTACT_Action;
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					// At 14:30 with position 9, 14 − 9 = 5 ≥ 0, so the date moves to tomorrow at
					// 09:00:00. With position 20, 14 − 20 < 0, so today at 20:00:00 is used.
					// Position 14 also gives tomorrow, since the difference is 0.
					int hour = c.get(Calendar.HOUR_OF_DAY);
					// start tomorrow if the chosen hour has already begun today
					if (hour
							- (((Spinner) findViewById(R.id.spin_starting_hours))
									.getSelectedItemPosition()) >= 0) {
						c.add(Calendar.DATE, 1);
					}
					// The starting-hours position is used directly as the hour of day, so the
					// starthours array has to list hours in order starting from 0.
					c.set(Calendar.HOUR_OF_DAY,
							((Spinner) findViewById(R.id.spin_starting_hours))
									.getSelectedItemPosition());
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					nextTime = c.getTimeInMillis();
					// Repeat hours are parsed from the shown text rather than looked up by
					// position, so each repeatvalues entry must be a plain integer string, or
					// parseInt throws NumberFormatException.
					int repHoursValue = Integer
							.parseInt(((Spinner) findViewById(R.id.spin_repeat))
									.getSelectedItem().toString());
					String categoryValue = ((Spinner) findViewById(R.id.spin_select_category))
							.getSelectedItem().toString();
					// Delete values are looked up by position in mDeleteValueArray for both the
					// delete and inbox-delete spinners, whichever list the inbox spinner is
					// showing.
					int delValue = Integer
							.parseInt(mDeleteValueArray[((Spinner) findViewById(R.id.spin_delete))
									.getSelectedItemPosition()]);
					int delInboxValue = Integer
							.parseInt(mDeleteValueArray[((Spinner) findViewById(R.id.spin_inboxdelete))
									.getSelectedItemPosition()]);
					// For example, repeat 24, a category shown as Inbox, delete value 7 and inbox
					// value 30 give "24#Inbox#7#30". The category is stored by its display text,
					// while the other parts are numbers.
					repeat = repHoursValue + "#" + categoryValue + "#"
							+ delValue + "#" + delInboxValue;
					// Each kind writes its own next time, repeat string and index string. The
					// index holds five spinner positions in the order loadUIOnBackupTypeChange
					// reads them back.
					if (backupType == 1) {
						preferenceSetting.setNextSMSBackup(nextTime);
						preferenceSetting.setSMSRepeat(repeat);
						preferenceSetting
								.setSMSIndex(((Spinner) findViewById(R.id.spin_starting_hours))
										.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_repeat))
												.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_select_category))
												.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_delete))
												.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_inboxdelete))
												.getSelectedItemPosition());
					} else if (backupType == 2) {
						preferenceSetting.setNextContactBackup(nextTime);
						preferenceSetting.setContactRepeat(repeat);
						preferenceSetting
								.setContactIndex(((Spinner) findViewById(R.id.spin_starting_hours))
										.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_repeat))
												.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_select_category))
												.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_delete))
												.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_inboxdelete))
												.getSelectedItemPosition());
					} else if (backupType == 3) {
						preferenceSetting.setNextCallLogBackup(nextTime);
						preferenceSetting.setCallLogRepeat(repeat);
						preferenceSetting
								.setCallLogIndex(((Spinner) findViewById(R.id.spin_starting_hours))
										.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_repeat))
												.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_select_category))
												.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_delete))
												.getSelectedItemPosition()
										+ "#"
										+ ((Spinner) findViewById(R.id.spin_inboxdelete))
												.getSelectedItemPosition());
					}
					// finish only requests closing the activity; the toast and the alarm below
					// still run within this click.
					finish();
					Toast.makeText(
							ScheduleBackup.this,
							getResources().getString(
									R.string.text_nextbackup)
									+ FunctionUtills
											.convertMillSecondsToDate(
													ScheduleBackup.this,
													nextTime), Toast.LENGTH_LONG).show();
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// The intent carries only the action. With request code 0 and no flags,
					// getBroadcast returns the same pending intent for the same action, so
					// AlarmManager.set replaces any alarm already set for this kind, while the
					// other kinds keep theirs.
					Intent intent = new Intent(action);
					PendingIntent pi = PendingIntent.getBroadcast(
							ScheduleBackup.this, 0, intent, 0);
					// RTC_WAKEUP fires at wall-clock time nextTime and wakes the device; set fires
					// once.
					am.set(AlarmManager.RTC_WAKEUP, nextTime, pi);
				} else
					finish();
			}
		});
		((ToggleButton) findViewById(R.id.togg_sms))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					// Checking this toggle sets backupType and unchecks the other two kind
					// toggles, whose listeners ignore the unchecked event. The on/off toggle is
					// then set from this kind's stored flag. If its state changes, its listener
					// writes the same value back and reloads; the explicit reload below covers the
					// case where the state stays the same.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							backupType = 1;
							((ToggleButton) findViewById(R.id.togg_callhistory))
									.setChecked(false);
							((ToggleButton) findViewById(R.id.togg_contacts))
									.setChecked(false);
							((ToggleButton) findViewById(R.id.togg_scheduleonoff))
									.setChecked(preferenceSetting
											.getSMSIsScheduleON());
							loadUIOnBackupTypeChange();
						}
					}
				});
		((ToggleButton) findViewById(R.id.togg_callhistory))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					// Same radio-group step as the SMS toggle, for kind 3 and its call-log flag.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							backupType = 3;
							((ToggleButton) findViewById(R.id.togg_sms))
									.setChecked(false);
							((ToggleButton) findViewById(R.id.togg_contacts))
									.setChecked(false);
							((ToggleButton) findViewById(R.id.togg_scheduleonoff))
									.setChecked(preferenceSetting
											.getIsCallLogScheduleON());
							loadUIOnBackupTypeChange();
						}
					}
				});
		((ToggleButton) findViewById(R.id.togg_contacts))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					// Same radio-group step as the SMS toggle, for kind 2 and its contact flag.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							backupType = 2;
							((ToggleButton) findViewById(R.id.togg_sms))
									.setChecked(false);
							((ToggleButton) findViewById(R.id.togg_callhistory))
									.setChecked(false);
							((ToggleButton) findViewById(R.id.togg_scheduleonoff))
									.setChecked(preferenceSetting
											.getIsContactLogScheduleON());
							loadUIOnBackupTypeChange();
						}
					}
				});
	}

	/**
	 * Brings every control in line with the stored settings of the kind in backupType. It runs
	 * after any change of kind or on/off state.
	 */
	private void loadUIOnBackupTypeChange() {
		boolean isSchedule = false;
		String index = "";
		if (backupType == 1) {
			isSchedule = preferenceSetting.getSMSIsScheduleON();
			index = preferenceSetting.getSMSIndex();
			// SMS and call logs fill the inbox-delete spinner from deletedays, contacts from
			// contactsdeletedays, and the title names the current kind.
			mDeleteArray = getResources().getStringArray(R.array.deletedays);
			((TextView) findViewById(R.id.tv_inbox_delete_title))
					.setText(getResources().getString(R.string.btn_delete)
							+ " "
							+ getResources().getString(R.string.text_sms));
		} else if (backupType == 2) {
			isSchedule = preferenceSetting.getIsContactLogScheduleON();
			index = preferenceSetting.getContactIndex();
			mDeleteArray = getResources().getStringArray(
					R.array.contactsdeletedays);
			((TextView) findViewById(R.id.tv_inbox_delete_title))
					.setText(getResources().getString(R.string.btn_delete)
							+ " "
							+ getResources().getString(R.string.text_contacts));
		} else if (backupType == 3) {
			isSchedule = preferenceSetting.getIsCallLogScheduleON();
			index = preferenceSetting.getCallLogIndex();
			mDeleteArray = getResources().getStringArray(R.array.deletedays);
			((TextView) findViewById(R.id.tv_inbox_delete_title))
					.setText(getResources().getString(R.string.btn_delete)
							+ " "
							+ getResources().getString(R.string.text_callhistory));
		}
		// The inbox-delete adapter is replaced before the stored positions are applied, so pos[4]
		// selects from the current kind's list. The stored index must split into at least five
		// integers, or the array access or parseInt throws.
		adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item,
				mDeleteArray);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		((Spinner) findViewById(R.id.spin_inboxdelete)).setAdapter(adapter);
		// stored as "startHour#repeat#category#delete#inboxDelete" spinner positions
		String pos[] = index.split("#");
		((Spinner) findViewById(R.id.spin_starting_hours))
				.setSelection(Integer.parseInt(pos[0]));
		((Spinner) findViewById(R.id.spin_repeat)).setSelection(Integer
				.parseInt(pos[1]));
		((Spinner) findViewById(R.id.spin_select_category)).setSelection(Integer
				.parseInt(pos[2]));
		((Spinner) findViewById(R.id.spin_delete)).setSelection(Integer
				.parseInt(pos[3]));
		((Spinner) findViewById(R.id.spin_inboxdelete)).setSelection(Integer
				.parseInt(pos[4]));
		// With the schedule off, spinners and images are disabled but keep the restored
		// selections, so turning the schedule on shows the saved choices.
		if (!isSchedule) {
			findViewById(R.id.spin_delete).setEnabled(false);
			findViewById(R.id.spin_starting_hours).setEnabled(false);
			findViewById(R.id.spin_repeat).setEnabled(false);
			findViewById(R.id.spin_select_category).setEnabled(false);
			findViewById(R.id.spin_inboxdelete).setEnabled(false);
			findViewById(R.id.img_category).setEnabled(false);
			findViewById(R.id.img_repeat).setEnabled(false);
			findViewById(R.id.img_starthours).setEnabled(false);
			findViewById(R.id.img_delete).setEnabled(false);
			findViewById(R.id.img_inbox_delete).setEnabled(false);
		} else {
			findViewById(R.id.spin_delete).setEnabled(true);
			findViewById(R.id.spin_starting_hours).setEnabled(true);
			findViewById(R.id.spin_repeat).setEnabled(true);
			findViewById(R.id.spin_select_category).setEnabled(true);
			findViewById(R.id.spin_inboxdelete).setEnabled(true);
			findViewById(R.id.img_category).setEnabled(true);
			findViewById(R.id.img_repeat).setEnabled(true);
			findViewById(R.id.img_starthours).setEnabled(true);
			findViewById(R.id.img_delete).setEnabled(true);
			findViewById(R.id.img_inbox_delete).setEnabled(true);
		}

		// The next-backup line shows only when a nonzero time is stored and this kind's schedule
		// is on; otherwise it is cleared, so a stored time is hidden once the schedule is switched
		// off.
		if (backupType == 1) {
			if (preferenceSetting.getNextSMSBackup() != 0
					&& preferenceSetting.getSMSIsScheduleON())
				((TextView) findViewById(R.id.tv_nextupdate))
						.setText(getResources().getString(R.string.text_sms)
								+ "=> "
								+ getResources().getString(
										R.string.text_nextbackup)
								+ FunctionUtills.convertMillSecondsToDate(
										getApplicationContext(),
										preferenceSetting.getNextSMSBackup()));
			else
				((TextView) findViewById(R.id.tv_nextupdate)).setText("");
		} else if (backupType == 2) {
			// Same rule for contacts, using the contact next time and flag.
			if (preferenceSetting.getNextContactBackup() != 0
					&& preferenceSetting.getIsContactLogScheduleON())
				((TextView) findViewById(R.id.tv_nextupdate))
						.setText(getResources().getString(
								R.string.text_contacts)
								+ "=> "
								+ getResources().getString(
										R.string.text_nextbackup)
								+ FunctionUtills.convertMillSecondsToDate(
										getApplicationContext(),
										preferenceSetting
												.getNextContactBackup()));
			else
				((TextView) findViewById(R.id.tv_nextupdate)).setText("");
		} else if (backupType == 3) {
			// Same rule for call logs, using the call-log next time and flag.
			if (preferenceSetting.getNextCallLogBackup() != 0
					&& preferenceSetting.getIsCallLogScheduleON())
				((TextView) findViewById(R.id.tv_nextupdate))
						.setText(getResources().getString(
								R.string.text_callhistory)
								+ "=> "
								+ getResources().getString(
										R.string.text_nextbackup)
								+ FunctionUtills.convertMillSecondsToDate(
										getApplicationContext(),
										preferenceSetting
												.getNextCallLogBackup()));
			else
				((TextView) findViewById(R.id.tv_nextupdate)).setText("");
		}
	}
}
