/*
 * Shows the SMS messages of a backup XML file as a list of conversations. onCreate empties the
 * backup SMS table, reads the file name from the preferences and starts LoadBackupFileList. Its
 * background step parses the file with getMessages and stores the messages through BackpAdapter.
 * When the table then reports at least one display row, loadMoreListItems reads those rows and
 * per-number counts on a plain thread, and returnRes appends them to the adapter on the UI thread.
 * The table is emptied again in onDestroy.
 */
package com.weldenia.autosmsbackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.data.SMSDetail;
import com.weldenia.database.BackpAdapter;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.Const;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Activity to show backup sms
 * 
 * 
 */
public class ViewBackupFile extends Activity {
	/*
	 * List of messages shown in the list
	 */
	ArrayList<SMSDetail> lstDetail;

	/*
	 * Messages read by loadMoreListItems, handed to the adapter by returnRes
	 */
	ArrayList<SMSDetail> lstLoaded;

	/*
	 * List adapter
	 */
	ArrayAdapter<SMSDetail> adapter;

	/**
	 * A file name
	 */
	String mFileName;

	/**
	 * True while list items are being loaded
	 */
	boolean loadingMore = false;

	/**
	 * A total row from backup table
	 */
	int totalRow = 0;

	/**
	 * The screen a tapped conversation opens in
	 */
	Class<?> conversationScreen = ViewConversation.class;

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
		lstDetail = new ArrayList<SMSDetail>();

		// The adapter is built over lstDetail itself, so rows that returnRes adds on the UI thread
		// become visible once it calls notifyDataSetChanged.
		adapter = new ViewFileAdapter(ViewBackupFile.this, lstDetail);
		((ListView) findViewById(R.id.list_backupfiles))
				.setAdapter(adapter);
		// Emptying the table before loading keeps rows from an earlier load out of the count and
		// the list built from this file.
		BackpAdapter objadAdapter = new BackpAdapter(ViewBackupFile.this);
		objadAdapter.open();
		objadAdapter.truncateSMSES();
		objadAdapter.close();

		PreferenceSetting preferenceSetting = PreferenceSetting
				.getInstance(ViewBackupFile.this);
		// getMessages looks this name up under the AutoSMSBackup folder of external storage.
		mFileName = preferenceSetting.getFileName();
		// The task is started only after mFileName is set, since its background step reads that
		// field.
		new LoadBackupFileList().execute();
	}

	/**
	 * this funtion will return messages list
	 * 
	 * @return messages list
	 */
	public ArrayList<SMSDetail> getMessages(String filename) throws Exception {
		// This local list hides the field of the same name, so parsing never touches the list the
		// adapter shows.
		ArrayList<SMSDetail> lstDetail = new ArrayList<SMSDetail>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity expansion and external entities are turned off so the parser does not pull in
			// content from outside the backup file.
			dbf.setExpandEntityReferences(false);
			// A parser that rejects either feature throws here; the error is ignored and parsing
			// goes on with whatever settings took effect.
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

			// Collecting into a HashSet drops messages that SMSDetail's equals and hashCode treat
			// as equal, and the resulting list need not be in file order.
			HashSet<SMSDetail> hsSMS = new HashSet<SMSDetail>();
			NodeList nodeList = document.getElementsByTagName("message");
			// Loop through node list and build message details
			int size = nodeList.getLength();
			for (int x = 0; x < size; x++) {
				SMSDetail objSMSDetail = new SMSDetail();
				// Every attribute read below must be present, and _id, date, locked and read must
				// be numeric. One bad message throws, stops the loop, and the error is passed on
				// to the caller.
				objSMSDetail._id = Integer.parseInt(nodeList.item(x)
						.getAttributes().getNamedItem("_id").getNodeValue());
				objSMSDetail.type = nodeList.item(x).getAttributes()
						.getNamedItem("type").getNodeValue();
				objSMSDetail.readTime = nodeList.item(x).getAttributes()
						.getNamedItem("readabletime").getNodeValue();
				objSMSDetail.address = nodeList.item(x).getAttributes()
						.getNamedItem("address").getNodeValue();
				objSMSDetail.number = nodeList.item(x).getAttributes()
						.getNamedItem("number").getNodeValue();
				// The body attribute is URL-decoded as UTF-8, so a '+' becomes a space, and a
				// malformed percent escape throws and fails the whole load.
				objSMSDetail.body = URLDecoder.decode(nodeList.item(x)
						.getAttributes().getNamedItem("body").getNodeValue(),
						"UTF-8");
				objSMSDetail.date = Long.parseLong(nodeList.item(x)
						.getAttributes().getNamedItem("date").getNodeValue());
				objSMSDetail.odate = nodeList.item(x).getAttributes()
						.getNamedItem("odate").getNodeValue();
				objSMSDetail.otime = nodeList.item(x).getAttributes()
						.getNamedItem("otime").getNodeValue();
				objSMSDetail.service_center = nodeList.item(x).getAttributes()
						.getNamedItem("service_center").getNodeValue();
				objSMSDetail.subject = nodeList.item(x).getAttributes()
						.getNamedItem("subject").getNodeValue();
				objSMSDetail.locked = Integer.parseInt(nodeList.item(x)
						.getAttributes().getNamedItem("locked").getNodeValue());
				objSMSDetail.read = Integer.parseInt(nodeList.item(x)
						.getAttributes().getNamedItem("read").getNodeValue());
				hsSMS.add(objSMSDetail);
			}
			lstDetail = new ArrayList<SMSDetail>(hsSMS);

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing lets doInBackground see the failure and return code 0, which shows the
			// error toast.
			throw e;
		}
		// Never null: an unreadable or malformed file throws instead.
		return lstDetail;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Truncate backup table
			BackpAdapter objadAdapter = new BackpAdapter(ViewBackupFile.this);
			objadAdapter.open();
			// The table is emptied when the screen goes away; a failure here is only logged so
			// teardown still completes.
			objadAdapter.truncateSMSES();
			objadAdapter.close();

		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	/**
	 * Async class to load backup file
	 * 
	 */
	private class LoadBackupFileList extends
			AsyncTask<Void, Void, BasicResponse> {
		// ProgressDialog
		private ProgressDialog dialog = new ProgressDialog(ViewBackupFile.this);

		protected void onPreExecute() {
			try {
				dialog.setMessage("Please wait...");
				// Runs on the UI thread before doInBackground starts, so the dialog is up while
				// the file is parsed.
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
				BackpAdapter objadAdapter = new BackpAdapter(
						ViewBackupFile.this);
				objadAdapter.open();

				// Parsing and inserting run here, off the UI thread; if getMessages throws, the
				// remaining steps are skipped and the catch returns code 0.
				objadAdapter
						.addSMSEntries(getMessages(mFileName));

				// The count is stored in the field so onPostExecute can decide whether any rows
				// need loading.
				totalRow = objadAdapter.GetBackupDisplayEntriesCount();
				objadAdapter.close();
				// Code 1 tells onPostExecute the file was read and stored.
				bResp.setCode(1);
			} catch (Exception e) {
				e.printStackTrace();
				bResp.setCode(0);
			}
			return bResp;
		}

		protected void onPostExecute(final BasicResponse result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (result.getCode() == 1) {
					// With no display rows the list stays empty and no message is shown.
					if (totalRow > 0) {
						// The rows are read on a separate thread, not in this UI callback, because
						// loadMoreListItems queries the database.
						Thread thread = new Thread(null, loadMoreListItems);
						thread.start();
					}
				} else {
					Toast.makeText(ViewBackupFile.this, R.string.text_error_backup,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Adds newly loaded details to the adapter on the UI thread
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			if (lstLoaded != null && lstLoaded.size() > 0) {
				// Starts at the adapter's current count so rows already shown are not added twice;
				// e.g. with 3 rows shown and 5 loaded, only indexes 3 and 4 are appended.
				for (int i = adapter.getCount(); i < lstLoaded.size(); i++) {
					// add appends to lstDetail, the list the adapter was built over and that
					// getView reads by position.
					adapter.add(lstLoaded.get(i));

				}
			}
			adapter.notifyDataSetChanged();

			// Cleared on the UI thread once the rows are in the adapter.
			loadingMore = false;
		}
	};

	/*
	 * Loads details from the backup table in the background
	 */
	private Runnable loadMoreListItems = new Runnable() {

		@Override
		public void run() {
			loadingMore = true;
			try{
			// Waits half a second before querying; an interrupt only cuts the wait short.
			Thread.sleep(500);
			}
			catch(InterruptedException ie){}

			BackpAdapter objadAdapter = new BackpAdapter(ViewBackupFile.this);
			objadAdapter.open();
			// Columns are read by index (1 body, 2 number, 3 read time, 4 type), so the cursor's
			// column order must stay in step with these reads.
			Cursor c = objadAdapter.GetBackupDisplayEntries();
			// A new list is built for each load, and returnRes reads it only after the hand-off at
			// the end, once it is filled.
			lstLoaded = new ArrayList<SMSDetail>();

			if (c.moveToFirst()) {
				do {
					SMSDetail objDetail = new SMSDetail();
					objDetail.number = c.getString(2);
					objDetail.body = c.getString(1);
					objDetail.readTime = c.getString(3);
					objDetail.type = c.getString(4);
					// One extra query per row gives how many stored messages share this number;
					// getView shows it in brackets.
					objDetail.count = objadAdapter.GetSMSCountByNum(objDetail.number);

					lstLoaded.add(objDetail);
				} while (c.moveToNext());
			}
			c.close();
			objadAdapter.close();

			// The adapter and its list may only be changed on the UI thread, so the results are
			// handed over with runOnUiThread.
			runOnUiThread(returnRes);
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * class to handle adpter of listview
	 * 
	 */
	public class ViewFileAdapter extends ArrayAdapter<SMSDetail> {
		private final Activity context;

		public ViewFileAdapter(Activity context,
				ArrayList<SMSDetail> messageList) {
			super(context, R.layout.contact_item, messageList);
			this.context = context;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			try {
				// New rows are inflated once, with their TextViews cached in a ViewHolder and the
				// Roboto font set; recycled rows reuse the holder from their tag.
				if (convertView == null) {
					LayoutInflater inflater = context.getLayoutInflater();
					view = inflater.inflate(R.layout.contact_item, null);

					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvRecipient = (TextView) view
							.findViewById(R.id.tv_recipient);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvRecipient,
							ViewBackupFile.this);
					viewHolder.tvMsg = (TextView) view
							.findViewById(R.id.tv_message);
					viewHolder.tvDate = (TextView) view
							.findViewById(R.id.tv_date);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvDate,
							ViewBackupFile.this);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvMsg,
							ViewBackupFile.this);
					viewHolder.tvCount = (TextView) view
							.findViewById(R.id.tv_count);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvCount,
							ViewBackupFile.this);
					view.setTag(viewHolder);
				} else {
					view = convertView;
				}
				final ViewHolder holder = (ViewHolder) view.getTag();
				// The listener is set on every bind, so a recycled row opens the conversation for
				// the number at its current position.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(ViewBackupFile.this,
								conversationScreen).putExtra(Const.INTENT_EXTRA_RECIPIENT,
								lstDetail.get(position).number));

					}

				});
				holder.tvMsg.setText(lstDetail.get(position).body);
				holder.tvDate.setText(lstDetail.get(position).readTime);
				holder.tvRecipient
						.setText(lstDetail.get(position).number+" ");
				// A count of 4 is shown as "(4)".
				holder.tvCount.setText("(" + lstDetail.get(position).count
						+ ")");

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
			protected TextView tvMsg;
			protected TextView tvRecipient;
			protected TextView tvDate;
			protected TextView tvCount;
		}
	}
}
