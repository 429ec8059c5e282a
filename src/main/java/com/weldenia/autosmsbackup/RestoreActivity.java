/*
 * Restores text messages from an XML backup file on external storage into the phone's SMS store,
 * either every message or only those dated within a picked start and end day. onCreate wires the
 * date pickers, whose listeners set sDate and eDate, and the restore button, which checks the
 * range and, on KitKat and later, asks to become the default SMS app before starting
 * RestoreBackup. RestoreBackup parses the file on a background thread. A full restore inserts
 * messages straight from the parsed file, while a ranged restore first stages all of them in a
 * local table through BackpAdapter, queries the range, inserts those rows and empties the table.
 * Progress goes through the dialog that onCreateDialog builds for id 0, which the task shows
 * before its work and dismisses after it.
 */
package com.weldenia.autosmsbackup;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.data.SMSDetail;
import com.weldenia.database.BackpAdapter;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Holds the chosen file name and the picked range as shared state: the click handlers and date
 * listeners write sDate and eDate on the UI thread, and RestoreBackup reads them and fileName from
 * its background thread.
 */
public class RestoreActivity extends BaseActivity {
	/**
	 * Name of the backup file inside the AutoSMSBackup folder, read from preferences in onCreate;
	 * the header text and both restore paths depend on it.
	 */
	String fileName;
	/**
	 * Set by onCreateDialog for id 0 and used by the task to update progress and message; it stays
	 * null until the first showDialog(0).
	 */
	private ProgressDialog pDialog;
	/**
	 * Range bounds in milliseconds, where 0 means the day was not picked yet, which the restore
	 * button checks; sDate is the start of its day and eDate the last millisecond of its day.
	 */
	long sDate = 0, eDate = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore);
		PreferenceSetting preferenceSetting = PreferenceSetting
				.getInstance(RestoreActivity.this);
		fileName = preferenceSetting.getFileName();

		// The number shown is the part after the first underscore once the last four characters
		// are cut off: "sms_1400000000000.xml" gives "sms_1400000000000", whose second piece is
		// parsed as a long and shown under the file name. A name without an underscore or without
		// a number there throws here.
		String mTime = FunctionUtills.convertMillSecondsToDate(
				RestoreActivity.this,
				Long.parseLong(fileName.substring(0, fileName.length() - 4)
						.split("_")[1]));
		((TextView) findViewById(R.id.tv_filename)).setText(fileName + "\n"
				+ mTime);

		FunctionUtills.setTextViewRobotoFont((TextView) findViewById(R.id.tv_filename), RestoreActivity.this);		
		FunctionUtills.setTextViewRobotoFont((TextView) findViewById(R.id.tv_manageduplicate), RestoreActivity.this);
		FunctionUtills.setTextViewRobotoFont((TextView) findViewById(R.id.text_restore), RestoreActivity.this);
		
		// One calendar, starting at the current time, is shared by both pickers; each picker moves
		// it to its own date when one is set, so a picker with no date yet opens at whatever the
		// calendar last held.
		final Calendar c = Calendar.getInstance();
		FunctionUtills.setButtonRobotoFont((Button) findViewById(R.id.btn_edate),
				RestoreActivity.this);
		FunctionUtills.setButtonRobotoFont((Button) findViewById(R.id.btn_sdate),
				RestoreActivity.this);
		FunctionUtills.setButtonRobotoFont((Button) findViewById(R.id.btn_restore),
				RestoreActivity.this);
		FunctionUtills.setButtonRobotoFont((Button) findViewById(R.id.btn_restore_select),
				RestoreActivity.this);
		
		FunctionUtills.setToggleRobotoFont((ToggleButton) findViewById(R.id.togg_chksms),
				RestoreActivity.this);
		FunctionUtills.setToggleRobotoFont((ToggleButton) findViewById(R.id.togg_restore),
				RestoreActivity.this);
		
		findViewById(R.id.btn_edate).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (eDate != 0) {
							c.setTimeInMillis(eDate);
						}
						DatePickerDialog d = new DatePickerDialog(
								RestoreActivity.this, mDateSetListenerE,
								c.get(Calendar.YEAR), c.get(Calendar.MONTH),
								c.get(Calendar.DAY_OF_MONTH));
						d.show();
					}
				});
		findViewById(R.id.btn_sdate).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (sDate != 0) {
							c.setTimeInMillis(sDate);
						}
						DatePickerDialog d = new DatePickerDialog(
								RestoreActivity.this, mDateSetListenerS,
								c.get(Calendar.YEAR), c.get(Calendar.MONTH),
								c.get(Calendar.DAY_OF_MONTH));
						d.show();
					}
				});

		findViewById(R.id.btn_restore).setOnClickListener(
				new View.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.KITKAT)
					public void onClick(View v) {
						// Dates are checked only for a ranged restore; with togg_restore on, the
						// whole file is restored and the range is not used.
						if (!((ToggleButton) findViewById(R.id.togg_restore))
								.isChecked()) {
							if (sDate == 0) {
								Toast.makeText(RestoreActivity.this,
										R.string.text_select_starttime,
										Toast.LENGTH_LONG).show();
								return;
							} else if (eDate == 0) {
								Toast.makeText(RestoreActivity.this,
										R.string.text_select_endtime,
										Toast.LENGTH_LONG).show();
								return;
							} else if (sDate > eDate) {
								Toast.makeText(RestoreActivity.this,
										R.string.text_select_gre_endtime,
										Toast.LENGTH_LONG).show();
								return;
							}
						}
						// From KitKat on, only the default SMS app can write to the SMS provider,
						// so the restore runs only when this app already holds that role.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							String myPackageName = getPackageName();
							if (!Telephony.Sms.getDefaultSmsPackage(
									RestoreActivity.this).equals(myPackageName)) {
								// The current default app is stored in preferences before the
								// switch is requested.
								String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(RestoreActivity.this);
								PreferenceSetting preferenceSetting=PreferenceSetting.getInstance(RestoreActivity.this);
								preferenceSetting.setDefaultSMSApp(defaultSmsApp);
								AlertDialog.Builder ad = new AlertDialog.Builder(
										RestoreActivity.this);
								ad.setMessage(getResources().getString(
										R.string.text_restoreins));
								ad.setPositiveButton(
										getResources().getString(
												R.string.text_continue),
										new DialogInterface.OnClickListener() {
											@Override
											@TargetApi(Build.VERSION_CODES.KITKAT)
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// The system dialog asks the user to make this app
												// the default; the restore does not start here, so
												// the user taps restore again after accepting.
												Intent intent = new Intent(
														Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
												intent.putExtra(
														Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
														getApplicationContext()
																.getPackageName());
												startActivity(intent);

											}
										});
								ad.setNegativeButton(
										getResources().getString(
												R.string.text_Cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								ad.show();
								
							}
							else{
								// This app is already the default, so the restore can start right
								// away.
								new RestoreBackup().execute();
							}
						} else {
							// Before KitKat no role is needed to write messages.
							new RestoreBackup().execute();
						}

					}
				});
		// Opens RestoreMessage instead of restoring from this screen.
		findViewById(R.id.btn_restore_select).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(RestoreActivity.this,
								RestoreMessage.class));
					}
				});
		((ToggleButton) findViewById(R.id.togg_chksms))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only the look of the toggle changes here; its checked state is read by
						// RestoreBackup to decide whether each message goes through
						// checkisRestoreMessageExists before insertion.
						if (isChecked) {
							((ToggleButton) findViewById(R.id.togg_chksms))
									.setGravity(Gravity.LEFT
										|Gravity.CENTER_VERTICAL);
							((ToggleButton) findViewById(R.id.togg_chksms)).setPadding(15, 0, 0, 0);
						} else {
							((ToggleButton) findViewById(R.id.togg_chksms))
									.setGravity(Gravity.RIGHT
											|Gravity.CENTER_VERTICAL);
							((ToggleButton) findViewById(R.id.togg_chksms)).setPadding(15, 0, 15, 0);
						}
					}
				});
		((ToggleButton) findViewById(R.id.togg_restore))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Hiding lay_time matches the full restore, which does not use the dates.
						if (isChecked) {
							findViewById(R.id.lay_time).setVisibility(
									View.GONE);
							((ToggleButton) findViewById(R.id.togg_restore))
									.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
							((ToggleButton) findViewById(R.id.togg_restore)).setPadding(15, 0, 0, 0);
						} else {
							findViewById(R.id.lay_time)
									.setVisibility(View.VISIBLE);
							((ToggleButton) findViewById(R.id.togg_restore))
									.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
							((ToggleButton) findViewById(R.id.togg_restore)).setPadding(0, 0, 15, 0);
						}
					}
				});

	}

	private DatePickerDialog.OnDateSetListener mDateSetListenerS = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				// The month is zero-based as the picker delivers it; the calendar is at midnight
				// in the default time zone, so sDate is the first millisecond of the chosen day.
				GregorianCalendar c = new GregorianCalendar(year, monthOfYear,
						dayOfMonth);
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				sDate = c.getTimeInMillis();
				((Button) findViewById(R.id.btn_sdate)).setText(sdf.format(c
						.getTime()));
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	};

	private DatePickerDialog.OnDateSetListener mDateSetListenerE = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				GregorianCalendar c = new GregorianCalendar(year, monthOfYear,
						dayOfMonth);
				// The calendar is lenient, so dayOfMonth + 1 past a month's end rolls over: 31
				// January becomes 1 February at midnight, and one millisecond less is 31 January
				// 23:59:59.999, while the label still shows c, the chosen day.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				// The last millisecond of the chosen day, so that the whole end day is included.
				eDate = new GregorianCalendar(year, monthOfYear, dayOfMonth + 1).getTimeInMillis() - 1;
				((Button) findViewById(R.id.btn_edate)).setText(sdf.format(c
						.getTime()));
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 is built; showDialog gets each id from this method once and reuses that dialog
		// afterwards.
		switch (id) {
		case 0:
			pDialog = new ProgressDialog(RestoreActivity.this);
			pDialog.setMessage(getResources().getString(R.string.text_progress));
			pDialog.setIndeterminate(false);
			// The task publishes integer percentages, so 100 is a full bar.
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The user cannot dismiss it; only onPostExecute closes it.
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	/**
	 * Returns "1" when every step finished and "0" when any exception was caught, which is what
	 * onPostExecute branches on; progress values are percentages passed as strings.
	 */
	private class RestoreBackup extends AsyncTask<Void, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			showDialog(0);
		}

		/**
		 * Restoring messages from the backup file in background thread
		 * */
		@Override
		protected String doInBackground(Void... params) {
			String success;
			try {
				long count = 0;
				boolean isDuplicateCheck = false;
				// When togg_chksms is on, a message is inserted only if
				// checkisRestoreMessageExists returns 1 for it.
				if (((ToggleButton) findViewById(R.id.togg_chksms)).isChecked()) {
					isDuplicateCheck = true;
				}

				long total;
				// togg_restore on means a full restore of every message element in the file.
				if (((ToggleButton) findViewById(R.id.togg_restore))
						.isChecked()) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					// The file is read from the AutoSMSBackup folder at the root of external
					// storage.
					Document document = db.parse(new File(Environment
							.getExternalStorageDirectory()
							+ "/AutoSMSBackup/"
							+ fileName));
					// Each message element carries its fields as attributes; a missing attribute
					// makes getNamedItem return null and the chain throws, which ends the whole
					// task with "0" while messages already inserted stay.
					NodeList nodeList = document
							.getElementsByTagName("message");
					total = nodeList.getLength();
					for (int x = 0, size = nodeList.getLength(); x < size; x++) {
						count++;
						SMSDetail objSMSDetail = new SMSDetail();
						objSMSDetail.type = nodeList.item(x).getAttributes()
								.getNamedItem("type").getNodeValue();
						objSMSDetail._id = Integer.parseInt(nodeList.item(x)
								.getAttributes().getNamedItem("_id")
								.getNodeValue());
						objSMSDetail.address = nodeList.item(x)
								.getAttributes().getNamedItem("address")
								.getNodeValue();
						// Bodies are URL-encoded in the file and decoded as UTF-8 here.
						objSMSDetail.body = URLDecoder.decode(nodeList.item(x)
								.getAttributes().getNamedItem("body")
								.getNodeValue(), "UTF-8");
						objSMSDetail.date = Long.parseLong(nodeList.item(x)
								.getAttributes().getNamedItem("date")
								.getNodeValue());
						objSMSDetail.service_center = nodeList.item(x)
								.getAttributes()
								.getNamedItem("service_center").getNodeValue();

						objSMSDetail.subject = nodeList.item(x).getAttributes()
								.getNamedItem("subject").getNodeValue();
						objSMSDetail.read = Integer.parseInt(nodeList.item(x)
								.getAttributes().getNamedItem("read")
								.getNodeValue());
						objSMSDetail.locked = Integer.parseInt(nodeList.item(x)
								.getAttributes().getNamedItem("locked")
								.getNodeValue());
						
						if (isDuplicateCheck) {
							if (FunctionUtills.checkisRestoreMessageExists(
									objSMSDetail, RestoreActivity.this) == 1) {

								ContentValues values = new ContentValues();

								// Commas in the address list become semicolons before insertion:
								// "a,b" gives "a;b".
								values.put("address", FunctionUtills.join(
										objSMSDetail.address.split(","), ";"));
								values.put("service_center",
										objSMSDetail.service_center);
								values.put("subject", objSMSDetail.subject);
								values.put("body", objSMSDetail.body);
								values.put("locked", objSMSDetail.locked);
								values.put("read", objSMSDetail.read);
								values.put("date", objSMSDetail.date);
								// Type "1" goes to the inbox; every other type value goes to the
								// sent box.
								if (objSMSDetail.type.equals("1")) {
									getContentResolver().insert(
											Uri.parse("content://sms/inbox"),
											values);
								} else {
									getContentResolver().insert(
											Uri.parse("content://sms/sent"),
											values);
								}
							}
						} else {
							ContentValues values = new ContentValues();

							values.put("address", FunctionUtills.join(
									objSMSDetail.address.split(","), ";"));
							values.put("service_center",
									objSMSDetail.service_center);
							values.put("subject", objSMSDetail.subject);
							values.put("body", objSMSDetail.body);
							values.put("locked", objSMSDetail.locked);
							values.put("read", objSMSDetail.read);
							values.put("date", objSMSDetail.date);
							if (objSMSDetail.type.equals("1")) {
								getContentResolver().insert(
										Uri.parse("content://sms/inbox"),
										values);
							} else {
								getContentResolver().insert(
										Uri.parse("content://sms/sent"), values);
							}
						}

						// Integer percent of elements handled: after 3 of 7, 300 / 7 gives 42. An
						// empty file skips the loop, so a total of 0 is never divided by.
						publishProgress("" + (int) ((count * 100) / total));
					}

				} else {
					// Ranged restore: every message is parsed and staged first, then filtered by
					// date through the local database.
					ArrayList<SMSDetail> lstDetail = new ArrayList<SMSDetail>();
					SMSDetail objSMSDetail;
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.parse(new File(Environment
							.getExternalStorageDirectory()
							+ "/AutoSMSBackup/"
							+ fileName));
					NodeList nodeList = document
							.getElementsByTagName("message");
					total = nodeList.getLength();
					for (int x = 0, size = nodeList.getLength(); x < size; x++) {
						count++;
						objSMSDetail = new SMSDetail();
						objSMSDetail.type = nodeList.item(x).getAttributes()
								.getNamedItem("type").getNodeValue();
						objSMSDetail._id = Integer.parseInt(nodeList.item(x)
								.getAttributes().getNamedItem("_id")
								.getNodeValue());
						objSMSDetail.address = nodeList.item(x)
								.getAttributes().getNamedItem("address")
								.getNodeValue();
						// This branch also needs number and readabletime attributes, which the
						// full restore does not read, so a file lacking them fails only here.
						objSMSDetail.number = nodeList.item(x).getAttributes()
								.getNamedItem("number").getNodeValue();
						objSMSDetail.body = URLDecoder.decode(nodeList.item(x)
								.getAttributes().getNamedItem("body")
								.getNodeValue(), "UTF-8");
						objSMSDetail.date = Long.parseLong(nodeList.item(x)
								.getAttributes().getNamedItem("date")
								.getNodeValue());
						objSMSDetail.readTime = nodeList.item(x).getAttributes()
								.getNamedItem("readabletime").getNodeValue();
						objSMSDetail.locked = Integer.parseInt(nodeList.item(x)
								.getAttributes().getNamedItem("locked")
								.getNodeValue());
						objSMSDetail.service_center = nodeList.item(x)
								.getAttributes()
								.getNamedItem("service_center").getNodeValue();

						objSMSDetail.subject = nodeList.item(x).getAttributes()
								.getNamedItem("subject").getNodeValue();
						objSMSDetail.read = Integer.parseInt(nodeList.item(x)
								.getAttributes().getNamedItem("read")
								.getNodeValue());
						lstDetail.add(objSMSDetail);
						// During parsing the bar counts up to 100 over the whole file, then
						// restarts for the insert phase below.
						publishProgress("" + (int) ((count * 100) / total));
					}
					BackpAdapter adapter = new BackpAdapter(
							RestoreActivity.this);
					adapter.open();
					adapter.addSMSEntries(lstDetail);
					// The staged rows are queried with sDate and eDate as bounds; only the
					// returned rows are inserted.
					Cursor c = adapter.GetBackupDisplayEntriesByTimeStamp(
							sDate, eDate);
					try {
					// count and total are reset so the bar restarts from 0 for the rows in range.
					count = 0;
					// The dialog may be changed only on the UI thread; pDialog is set by then
					// because onPreExecute showed it before this work began.
					RestoreActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							pDialog.setMessage(getResources().getString(
									R.string.text_sms_restoring));
						}
					});
					total = c.getCount();
					// An empty result skips the loop, so the division by a total of 0 below never
					// runs.
					if (c.moveToFirst()) {
						do {
							count++;
							if (isDuplicateCheck) {
								// build the detail of the current row for the duplicate check
								objSMSDetail = new SMSDetail();
								// The row's fields are copied into an SMSDetail so that the same
								// check as in the full restore can be applied.
								objSMSDetail.type = c.getString(c.getColumnIndex("type"));
								objSMSDetail._id = c.getInt(c.getColumnIndex("_id"));
								objSMSDetail.address = c.getString(c.getColumnIndex("address"));
								objSMSDetail.body = c.getString(c.getColumnIndex("body"));
								objSMSDetail.date = c.getLong(c.getColumnIndex("date"));
								objSMSDetail.service_center = c.getString(c.getColumnIndex("service_center"));
								objSMSDetail.subject = c.getString(c.getColumnIndex("subject"));
								objSMSDetail.read = c.getInt(c.getColumnIndex("read"));
								objSMSDetail.locked = c.getInt(c.getColumnIndex("locked"));
								if (FunctionUtills.checkisRestoreMessageExists(
										objSMSDetail, RestoreActivity.this) == 1) {

									ContentValues values = new ContentValues();

									values.put(
											"address",
											FunctionUtills.join(
													c.getString(
															c.getColumnIndex("address"))
															.split(","), ";"));
									values.put(
											"service_center",
											c.getString(c
													.getColumnIndex("service_center")));
									values.put("subject", c.getString(c
											.getColumnIndex("subject")));
									values.put("body", c.getString(c
											.getColumnIndex("body")));
									values.put("read", c.getInt(c
											.getColumnIndex("read")));
									values.put("date", c.getString(c
											.getColumnIndex("date")));
									values.put("locked", c.getString(c
											.getColumnIndex("locked")));
									// On this path the backup's _id is always sent along with the
									// row.
									values.put("_id", c.getString(c
											.getColumnIndex("_id")));
									if (objSMSDetail.type.equals("1")) {
										getContentResolver()
												.insert(Uri
														.parse("content://sms/inbox"),
														values);
									} else {
										getContentResolver().insert(
												Uri.parse("content://sms/sent"),
												values);
									}
								}

							} else {

								ContentValues values = new ContentValues();

								values.put(
										"address",
										FunctionUtills.join(
												c.getString(
														c.getColumnIndex("address"))
														.split(","), ";"));
								values.put("service_center", c.getString(c
										.getColumnIndex("service_center")));
								values.put("subject", c.getString(c
										.getColumnIndex("subject")));
								values.put("body", c.getString(c
										.getColumnIndex("body")));
								values.put("read",
										c.getInt(c.getColumnIndex("read")));
								// The date is read as a string from the cursor and stored as
								// given.
								values.put("date", c.getString(c
										.getColumnIndex("date")));
								values.put("locked", c.getString(c
										.getColumnIndex("locked")));
								// The backup's id is kept only while no message on the phone
								// holds it: an insert with a taken id fails.
								objSMSDetail = new SMSDetail();
								objSMSDetail._id = c.getInt(c.getColumnIndex("_id"));
								if (FunctionUtills.checkisRestoreMessageExists(
										objSMSDetail, RestoreActivity.this) == 1)
									values.put("_id", c.getString(c
											.getColumnIndex("_id")));
								// The type column picks the box as in the full restore: "1" to the
								// inbox, anything else to the sent box.
								if (c.getString(c.getColumnIndex("type"))
										.equals("1")) {
									getContentResolver()
											.insert(Uri
													.parse("content://sms/inbox"),
													values);
								} else {
									getContentResolver().insert(
											Uri.parse("content://sms/sent"),
											values);
								}
							}

							// Percent of rows in range inserted so far, computed like the parsing
							// progress.
							publishProgress("" + (int) ((count * 100) / total));
						} while (c.moveToNext());
					}
					} finally {
						// The staging table is emptied also when a row fails.
						c.close();
						adapter.truncateSMSES();
						adapter.close();
					}
				}
				success = "1";
			} catch (Exception ce) {
				success = "0";
				ce.printStackTrace();
			}
			return success;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			// dismiss the dialog after the messages were restored
			try {
				// Closes the dialog shown in onPreExecute; any exception from these calls is only
				// printed.
				dismissDialog(0);
				// "0" comes from the catch in doInBackground, so any failure at parse or insert
				// time shows the error message.
				if (result.equals("0")) {
					Toast.makeText(RestoreActivity.this,
							getString(R.string.text_error_backup),
							Toast.LENGTH_LONG).show();

				} else {
					Toast.makeText(RestoreActivity.this,
							getString(R.string.alert_sms_restored),
							Toast.LENGTH_LONG).show();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
