/*
 * Shows the call log entries of a backup XML file as a list. onCreate empties the backup SMS
 * table, reads the file name from the preferences and starts LoadBackupFileList. Its background
 * step parses the file's calllog elements into lstCallLog with getCallLogs. Only when parsing
 * succeeds does onPostExecute build the adapter over that list and attach it; a failed load
 * attaches no adapter and shows an error toast instead. Tapping a row closes this screen and opens
 * the conversation for that row's number.
 */
package com.weldenia.autosmsbackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.data.CallLogData;
import com.weldenia.database.BackpAdapter;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.Const;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Activity to show backup calllog
 * 
 * 
 */
public class ViewCallLog extends BaseActivity {

	/*
	 * List of call logs and its adapter
	 */
	ArrayList<CallLogData> lstCallLog;
	/**
	 * Stays null until a load succeeds, since onPostExecute creates it only then.
	 */
	ArrayAdapter<CallLogData> adapter;
	/**
	 * A file name
	 */
	String mFileName;

	/**
	 * True while list items are being loaded
	 */
	boolean loadingMore = false;

	int lastIndex = 0;

	/**
	 * A total row from backup table
	 */
	int totalRow = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewbackup);
		((TextView) findViewById(R.id.tv_inst)).setVisibility(View.GONE);
		findViewById(R.id.layout_tabmenu).setVisibility(View.GONE);
		lstCallLog = new ArrayList<CallLogData>();

		BackpAdapter objadAdapter = new BackpAdapter(ViewCallLog.this);
		objadAdapter.open();
		// The backup SMS table is emptied here even though the call logs are kept only in memory
		// in lstCallLog.
		objadAdapter.truncateSMSES();
		objadAdapter.close();

		PreferenceSetting preferenceSetting = PreferenceSetting
				.getInstance(ViewCallLog.this);
		mFileName = preferenceSetting.getFileName();
		// The task is started only after mFileName is set, since getCallLogs reads it.
		new LoadBackupFileList().execute();
	}

	/**
	 * Reads the call logs of the backup file into the list
	 */
	public void getCallLogs(String filename) throws Exception {
		// Entries are appended to lstCallLog in file order with no merging of duplicates. A
		// missing attribute throws, stops the loop and is logged and passed on, so the caller
		// reports the failure.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity expansion and external entities are turned off so the parser does not pull in
			// content from outside the backup file.
			dbf.setExpandEntityReferences(false);
			// A parser that rejects either feature throws here; the error is ignored and parsing
			// goes on.
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {
				// feature not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(new File(Environment
					.getExternalStorageDirectory() + "/AutoSMSBackup/"
					+ filename));

			// Only elements named calllog are read; other elements in the file are skipped.
			NodeList nodeList = document.getElementsByTagName("calllog");
			// Loop through node list and build call log entries
			int size = nodeList.getLength();
			for (int x = 0; x < size; x++) {
				CallLogData objCalllog = new CallLogData();
				// All six attributes are kept as strings; duration is first parsed to a number
				// when a row is drawn.
				objCalllog.number = nodeList.item(x).getAttributes()
						.getNamedItem("number").getNodeValue();
				objCalllog.duration = nodeList.item(x).getAttributes()
						.getNamedItem("duration").getNodeValue();
				objCalllog.calltype = nodeList.item(x).getAttributes()
						.getNamedItem("type").getNodeValue();
				objCalllog.datetext = nodeList.item(x).getAttributes()
						.getNamedItem("datetext").getNodeValue();
				// The date attribute is kept as text in datelong, while the readable datetext is
				// what the row shows.
				objCalllog.datelong = nodeList.item(x).getAttributes()
						.getNamedItem("date").getNodeValue();
				objCalllog.displayname = nodeList.item(x).getAttributes()
						.getNamedItem("displayname").getNodeValue();

				lstCallLog.add(objCalllog);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Async class to load backup file
	 * 
	 */
	private class LoadBackupFileList extends
			AsyncTask<Void, Void, BasicResponse> {
		// ProgressDialog
		private ProgressDialog dialog = new ProgressDialog(ViewCallLog.this);

		protected void onPreExecute() {
			try {
				dialog.setMessage("Please wait...");
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected BasicResponse doInBackground(Void... arg0) {
			BasicResponse bResp = new BasicResponse();
			try {
				// getCallLogs passes its errors on, so the code is 0 when the file cannot be
				// read.
				getCallLogs(mFileName);
				bResp.setCode(1);
			} catch (Exception e) {
				e.printStackTrace();
				bResp.setCode(0);
			}
			return bResp;
		}

		protected void onPostExecute(final BasicResponse result) {
			try {
				if (result.getCode() == 1) {
					// The adapter is built over lstCallLog itself, on the UI thread, only after a
					// successful parse.
					adapter = new ViewFileAdapter(ViewCallLog.this,
							lstCallLog);
					((ListView) findViewById(R.id.list_backupfiles))
							.setAdapter(adapter);
				} else {
					Toast.makeText(ViewCallLog.this, R.string.text_error_backup,
							Toast.LENGTH_LONG).show();
				}
				// Dismissed after the list is attached; setting it to null keeps a later pass from
				// dismissing it again.
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * class to handle adpter of listview
	 * 
	 */
	public class ViewFileAdapter extends ArrayAdapter<CallLogData> {
		private final Activity context;

		public ViewFileAdapter(Activity context,
				ArrayList<CallLogData> lstCallLogs) {
			super(context, R.layout.contact_item, lstCallLogs);
			this.context = context;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			try {
				if (convertView == null) {
					LayoutInflater inflater = context.getLayoutInflater();
					view = inflater.inflate(R.layout.contact_item, null);

					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvRecipient = (TextView) view
							.findViewById(R.id.tv_recipient);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvRecipient,
							ViewCallLog.this);
					// The message view of the shared row layout shows the call duration.
					viewHolder.tvDuration = (TextView) view
							.findViewById(R.id.tv_message);
					viewHolder.tvDate = (TextView) view
							.findViewById(R.id.tv_date);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvDate,
							ViewCallLog.this);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvDuration,
							ViewCallLog.this);
					viewHolder.tvCount = (TextView) view
							.findViewById(R.id.tv_count);
					// Call rows have no per-number count, so the count view is hidden.
					viewHolder.tvCount.setVisibility(View.GONE);
					viewHolder.imgCallType = (ImageView) view
							.findViewById(R.id.img_contact);

					view.setTag(viewHolder);
				} else {
					view = convertView;
				}
				final ViewHolder holder = (ViewHolder) view.getTag();
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// finish closes this screen, so leaving the conversation does not come
						// back to this list.
						finish();
						startActivity(new Intent(ViewCallLog.this,
								ViewConversation.class).putExtra(Const.INTENT_EXTRA_RECIPIENT,
								lstCallLog.get(position).number));

					}

				});

				// Type "1" shows the incoming icon, "2" outgoing and "3" missed; any other value
				// sets no icon in this bind.
				if (lstCallLog.get(position).calltype.equals("1")) {
					holder.imgCallType
							.setImageResource(android.R.drawable.sym_call_incoming);
				} else if (lstCallLog.get(position).calltype.equals("2")) {
					holder.imgCallType
							.setImageResource(android.R.drawable.sym_call_outgoing);
				} else if (lstCallLog.get(position).calltype.equals("3")) {
					holder.imgCallType
							.setImageResource(android.R.drawable.sym_call_missed);
				}

				// duration must be a whole number of seconds; e.g. "125" is passed as 125, while a
				// non-numeric value throws and the catch leaves the date and name unset for this
				// bind.
				holder.tvDuration
						.setText(FunctionUtills.convertSecondsToDuration(Long
								.parseLong(lstCallLog.get(position).duration)));
				holder.tvDate.setText(lstCallLog.get(position).datetext);
				// The display name, not the number, labels the row, followed by a space.
				holder.tvRecipient.setText(lstCallLog.get(position).displayname
						+ " ");

			} catch (Exception e) {
				// A failed bind is only logged; the row is returned with whatever it held.
				e.printStackTrace();
			}
			return view;
		}

		/**
		 * Class use as views holder
		 * 
		 */
		class ViewHolder {
			protected TextView tvDuration;
			protected TextView tvRecipient;
			protected TextView tvDate;
			protected TextView tvCount;
			protected ImageView imgCallType;
		}
	}
}
