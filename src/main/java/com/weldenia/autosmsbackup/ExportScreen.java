/*
 * Lets the user pick CSV and HTML export formats, saved through PreferenceSetting, and then shares
 * the current backup file through an ACTION_SEND_MULTIPLE intent. With only HTML chosen, the XSL
 * stylesheet is copied out of the assets and sent with the XML backup at once. With CSV chosen,
 * ExportCSV converts the XML backup to a CSV file off the UI thread and then shares it, adding the
 * stylesheet and XML when HTML is also on. Whether the backup holds messages or call logs is
 * decided by "sms" appearing in its file name. The time field links the steps: the converters set
 * it, the share builds the CSV path from it, and onDestroy deletes that CSV.
 */
package com.weldenia.autosmsbackup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import au.com.bytecode.opencsv.CSVWriter;

import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ExportScreen extends BaseActivity {

	PreferenceSetting preferenceSetting;
	int type = 0;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		try {
			setContentView(R.layout.select_export);
			// Holds both format flags and the name of the backup file under AutoSMSBackup that
			// every export path reads.
			preferenceSetting = PreferenceSetting.getInstance(ExportScreen.this);
			((ToggleButton) findViewById(R.id.togg_csv))
					.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// A checked toggle shows its text on the left with 15 px left padding,
							// and an unchecked one on the right with 15 px right padding. The
							// choice is saved at once, so it is restored on the next visit.
							if (isChecked) {
								((ToggleButton) findViewById(R.id.togg_csv)).setGravity(Gravity.LEFT
										| Gravity.CENTER_VERTICAL);
								((ToggleButton) findViewById(R.id.togg_csv)).setPadding(15, 0, 0, 0);
							} else {
								((ToggleButton) findViewById(R.id.togg_csv)).setGravity(Gravity.RIGHT
										| Gravity.CENTER_VERTICAL);
								((ToggleButton) findViewById(R.id.togg_csv)).setPadding(0, 0, 15, 0);
							}
							preferenceSetting.setIsCSV(isChecked);

						}
					});

			((ToggleButton) findViewById(R.id.togg_html))
					.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								((ToggleButton) findViewById(R.id.togg_html)).setGravity(Gravity.LEFT
										| Gravity.CENTER_VERTICAL);
								((ToggleButton) findViewById(R.id.togg_html)).setPadding(15, 0, 0, 0);
							} else {
								((ToggleButton) findViewById(R.id.togg_html)).setGravity(Gravity.RIGHT
										| Gravity.CENTER_VERTICAL);
								((ToggleButton) findViewById(R.id.togg_html)).setPadding(0, 0, 15, 0);
							}
							preferenceSetting.setIsHTML(isChecked);

						}
					});

			((ToggleButton) findViewById(R.id.togg_csv)).setChecked(preferenceSetting.getIsCSV());
			((ToggleButton) findViewById(R.id.togg_html)).setChecked(preferenceSetting.getIsHTML());

			findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The four branches cover every on/off combination of the two toggles, and the
					// case with both off only shows a warning.
					if (!((ToggleButton) findViewById(R.id.togg_csv)).isChecked()
							&& !((ToggleButton) findViewById(R.id.togg_html)).isChecked()) {
						Toast.makeText(ExportScreen.this, R.string.alert_select_one_format, Toast.LENGTH_LONG).show();

					} else if (!((ToggleButton) findViewById(R.id.togg_csv)).isChecked()
							&& ((ToggleButton) findViewById(R.id.togg_html)).isChecked()) {
						// The HTML-only path builds no CSV. It shares the stylesheet and the raw
						// XML backup straight away, on the UI thread.
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND_MULTIPLE);
						intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
						intent.setType("text/plain");
						ArrayList<Uri> files = new ArrayList<Uri>();

						File file;
						// The stylesheet is copied to the external AutoSMSBackup folder before
						// sharing. If the copy throws, the error is only printed and the share
						// still uses the expected path.
						if (preferenceSetting.getFileName().contains("sms")) {
							try {
								FunctionUtills.createXSLFile(getAssets().open("messages.xsl"),
										"dont_delete_messages.xsl");
							} catch (Exception ce) {
								ce.printStackTrace();
							}
							file = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/dont_delete_messages.xsl");

						} else {
							try {
								FunctionUtills
										.createXSLFile(getAssets().open("calllogs.xsl"), "dont_delete_calllogs.xsl");
							} catch (Exception ce) {
								ce.printStackTrace();
							}
							file = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/dont_delete_calllogs.xsl");

						}

						Uri uri = Uri.fromFile(file);
						files.add(uri);
						File file1 = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/"
								+ preferenceSetting.getFileName());
						uri = Uri.fromFile(file1);
						files.add(uri);
						// Two file Uris go out, stylesheet first and then the backup.
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
						startActivity(intent);

					} else if (((ToggleButton) findViewById(R.id.togg_csv)).isChecked()
							&& ((ToggleButton) findViewById(R.id.togg_html)).isChecked()) {
						// The argument 1 makes onPostExecute attach the stylesheet and XML backup
						// after the CSV. With 0, only the CSV is sent.
						new ExportCSV(1).execute();
					} else if (((ToggleButton) findViewById(R.id.togg_csv)).isChecked()
							&& !((ToggleButton) findViewById(R.id.togg_html)).isChecked()) {
						new ExportCSV(0).execute();

					}
				}
			});
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	/**
	 * Builds the call log CSV from the XML backup. Any failure is printed and rethrown so
	 * doInBackground reports code 0, and the finally block closes the writer either way.
	 */
	public void makeCallLogCSV(String filename) throws Exception {
		CSVWriter writer = null;
		try {
			// One array serves as the header row and is then overwritten for each record before
			// being written.
			String msg[] = { "CallType", "Time", "Number", "Duration" };
			// The timestamp is the part after the first underscore once the last four characters
			// are dropped. For example, "call_1400000000000.xml" gives 1400000000000, which is
			// formatted into the shared time field.
			time = FunctionUtills.convertMillSecondsToDateForXMLUpload(ExportScreen.this,
					Long.parseLong(filename.substring(0, filename.length() - 4).split("_")[1]));
			writer = new CSVWriter(new FileWriter(Environment.getExternalStorageDirectory()
					+ "/AutoSMSBackup/call_" + time + ".csv"), ',');
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/" + filename));
			NodeList nodeList = doc.getElementsByTagName("calllog");
			writer.writeNext(msg);
			for (int x = 0, size = nodeList.getLength(); x < size; x++) {
				// A type of "1" maps to Received and "2" to Dialled. Any other value is written as
				// Missed.
				if (nodeList.item(x).getAttributes().getNamedItem("type").getNodeValue().equals("1")) {
					msg[0] = "Received";
				} else if (nodeList.item(x).getAttributes().getNamedItem("type").getNodeValue().equals("2")) {
					msg[0] = "Dialled";
				} else {
					msg[0] = "Missed";
				}
				msg[1] = nodeList.item(x).getAttributes().getNamedItem("datetext").getNodeValue();
				msg[2] = nodeList.item(x).getAttributes().getNamedItem("displayname").getNodeValue() + ";";
				msg[3] = nodeList.item(x).getAttributes().getNamedItem("durationtext").getNodeValue();
				writer.writeNext(msg);
			}

		} catch (Exception ce) {
			ce.printStackTrace();
			throw ce;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Set by whichever converter ran last. It stays empty until a CSV export starts, and
	 * onPostExecute and onDestroy both use it to rebuild the CSV path.
	 */
	String time = "";

	/**
	 * Builds the message CSV in the same way as makeCallLogCSV, with one row per message element
	 * and the same timestamp parsing and exception handling.
	 */
	public void makeCSV(String filename) throws Exception {
		CSVWriter writer = null;
		try {
			String msg[] = { "Type", "Time", "Number", "Contact", "Message" };
			time = FunctionUtills.convertMillSecondsToDateForXMLUpload(ExportScreen.this,
					Long.parseLong(filename.substring(0, filename.length() - 4).split("_")[1]));
			writer = new CSVWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/sms_"
					+ time + ".csv"), ',');

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/" + filename));
			NodeList nodeList = doc.getElementsByTagName("message");
			writer.writeNext(msg);
			for (int x = 0, size = nodeList.getLength(); x < size; x++) {
				// Only "1" counts as Received. Every other type value becomes Sent.
				if (nodeList.item(x).getAttributes().getNamedItem("type").getNodeValue().equals("1")) {
					msg[0] = "Received";
				} else {
					msg[0] = "Sent";
				}
				if (nodeList.item(x).getAttributes().getNamedItem("address").getNodeValue() != null) {
					msg[2] = nodeList.item(x).getAttributes().getNamedItem("address").getNodeValue();
				} else {
					msg[2] = "Unknown";
				}
				// A contact lookup runs for every message, using the address chosen just above.
				msg[3] = FunctionUtills.getContactDisplayNameByNumber(msg[2], ExportScreen.this);
				msg[1] = nodeList.item(x).getAttributes().getNamedItem("readabletime").getNodeValue();
				// The body is stored URL-encoded. escapeJava turns line breaks and quotes into
				// backslash escapes, so each message body stays on one CSV line.
				msg[4] = StringEscapeUtils.escapeJava(URLDecoder.decode(nodeList.item(x).getAttributes()
						.getNamedItem("body").getNodeValue(), "UTF-8"));
				writer.writeNext(msg);
			}

		} catch (Exception ce) {
			ce.printStackTrace();
			throw ce;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// An empty time means no CSV was ever started, so nothing is deleted. Both prefixes
			// are tried because only the one matching the backup type was written.
			if (time.length() > 0) {
				// Remove the exported CSV, written with an "sms_" or "call_" prefix
				File file = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/sms_" + time + ".csv");
				if (file.exists()) {
					file.delete();
				}
				file = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/call_" + time + ".csv");
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	/**
	 * Shows a progress dialog and runs the matching converter in the background. Back on the UI
	 * thread, it shares the result or reports an error.
	 */
	private class ExportCSV extends AsyncTask<Void, Void, BasicResponse> {
		BasicResponse bResp;
		ProgressDialog pd;
		/**
		 * Copied from the constructor; 1 also attaches the stylesheet and XML backup, and 0 sends
		 * only the CSV.
		 */
		int type;

		public ExportCSV(int mType) {
			type = mType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ExportScreen.this);
			pd.setMessage(getResources().getString(R.string.text_progress));
			pd.show();
		}

		@Override
		protected BasicResponse doInBackground(Void... params) {
			// Code 1 marks a finished conversion and 0 marks an exception thrown by either
			// converter.
			bResp = new BasicResponse();
			try {
				if (preferenceSetting.getFileName().contains("sms")) {
					makeCSV(preferenceSetting.getFileName());
				} else {
					makeCallLogCSV(preferenceSetting.getFileName());
				}
				bResp.setCode(1);
			} catch (Exception ce) {
				bResp.setCode(0);
				ce.printStackTrace();
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			super.onPostExecute(result);

			try {

				if (pd != null) {
					pd.dismiss();
				}

				// Any code other than 1 shows the backup error toast instead of sharing.
				if (result.getCode() == 1) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putExtra(Intent.EXTRA_SUBJECT, "Exports files");
					intent.setType("text/plain");
					ArrayList<Uri> files = new ArrayList<Uri>();
					// The same "sms" test used in doInBackground picks the prefix, so the path
					// matches the file the converter just wrote.
					String prefix = preferenceSetting.getFileName().contains("sms") ? "sms_" : "call_";
					File file = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/" + prefix + time
							+ ".csv");
					Uri uri = Uri.fromFile(file);
					files.add(uri);
					// The shared list order becomes CSV, stylesheet, then XML backup.
					if (type == 1) {
						if (preferenceSetting.getFileName().contains("sms")) {
							FunctionUtills.createXSLFile(getAssets().open("messages.xsl"), "dont_delete_messages.xsl");
							file = new File(Environment.getExternalStorageDirectory()
									+ "/AutoSMSBackup/dont_delete_messages.xsl");
						} else {
							FunctionUtills.createXSLFile(getAssets().open("calllogs.xsl"), "dont_delete_calllogs.xsl");
							file = new File(Environment.getExternalStorageDirectory()
									+ "/AutoSMSBackup/dont_delete_calllogs.xsl");
						}
						uri = Uri.fromFile(file);
						files.add(uri);
						file = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/"
								+ preferenceSetting.getFileName());
						uri = Uri.fromFile(file);
						files.add(uri);
					}

					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
					startActivity(intent);

				} else {
					Toast.makeText(ExportScreen.this, R.string.text_error_backup, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ce) {
				// A failure to copy the stylesheet or to start the share is only printed. By then
				// the progress dialog has already been dismissed.
				ce.printStackTrace();
			}
		}
	}

}
