/*
 * Lets the user search the messages of one backup file. On create, a database table is emptied, a
 * text watcher is hooked to the search box, and a background task parses the XML file named in
 * preferences into lstDetail. The task writes those messages to the database and reads them back
 * as body, number and time rows. On success the rows go into SMSSearchAdapter, whose filter
 * narrows the list as the user types, and tapping a row opens a dialog with share and copy
 * buttons. lstDetail is shared state that each step replaces, so parsing must finish before the
 * read-back and the adapter is built after both; the table is emptied again on destroy.
 */
package com.weldenia.autosmsbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenia.data.SMSDetail;
import com.weldenia.database.BackpAdapter;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SearchSMS extends Activity
{
	/**
	 * Backup file name read from PreferenceSetting in onCreate; getMessages resolves it under
	 * AutoSMSBackup on external storage.
	 */
	String mFileName;
	/**
	 * Holds first the parsed messages, then the database rows, then the adapter's unfiltered copy;
	 * each stage replaces the reference rather than editing the list, and the filter reads
	 * whichever list the field holds at that moment.
	 */
	ArrayList<SMSDetail> lstDetail;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchview);
		// Emptying the table first keeps rows from an earlier visit out of the results, because
		// the task adds this file's messages and then reads the whole table back.
		BackpAdapter objadAdapter = new BackpAdapter(SearchSMS.this);
		objadAdapter.open();
		objadAdapter.truncateSMSES();
		objadAdapter.close();
		
		lstDetail = new ArrayList<SMSDetail>();
		((EditText)findViewById(R.id.edit_search)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Until onPostExecute sets an adapter, getAdapter() returns null and this line
				// throws; the catch logs it, so typing early filters nothing, and on result code 0
				// it stays that way.
				try
				{
					((Filterable)((ListView)SearchSMS.this.findViewById(R.id.list_searchsms)).getAdapter()).getFilter().filter(s);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		PreferenceSetting preferenceSetting = PreferenceSetting.getInstance(SearchSMS.this); 
		mFileName = preferenceSetting.getFileName();
		// Parsing and database work run off the UI thread; the list itself is filled in
		// onPostExecute.
		new LoadBackupFileList().execute();
	
	}
	/**
	 * Replaces lstDetail with one SMSDetail per <message> element of the named file in
	 * AutoSMSBackup on external storage. Every attribute read below must be present. A missing
	 * one, or a non-numeric _id, date, locked or read, throws. The catch logs it and passes it
	 * on, and lstDetail keeps the messages read before that element.
	 */
	public void getMessages(String filename) throws Exception
	{
		try 
		{
			// A fresh list on each call, so a second call never mixes messages from two files.
			lstDetail = new ArrayList<SMSDetail>();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed backup file where the parser allows it
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException pce)
			{
				pce.printStackTrace();
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The path is built by string concatenation, so filename is taken as a name inside
			// AutoSMSBackup; a null name becomes a file literally called null.
			Document doc = db.parse(new File(Environment.getExternalStorageDirectory()+"/AutoSMSBackup/"+ filename ));
			// getElementsByTagName searches the whole tree in document order, so message elements
			// at any depth are read, in file order.
			NodeList nodeList = doc.getElementsByTagName("message");
			int size = nodeList.getLength();
			for (int x=0;x<size;x++) 
			{
				SMSDetail objSMSDetail = new SMSDetail();
				objSMSDetail._id = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("_id").getNodeValue());
				objSMSDetail.type = nodeList.item(x).getAttributes().getNamedItem("type").getNodeValue(); 
				objSMSDetail.readTime = nodeList.item(x).getAttributes().getNamedItem("readabletime").getNodeValue(); 
				objSMSDetail.address = nodeList.item(x).getAttributes().getNamedItem("address").getNodeValue();
				objSMSDetail.number = nodeList.item(x).getAttributes().getNamedItem("number").getNodeValue();
				// Bodies are URL-encoded in the file; decoding turns, for example, Hi%20there or
				// Hi+there into Hi there.
				objSMSDetail.body = URLDecoder.decode(nodeList.item(x).getAttributes().getNamedItem("body").getNodeValue(), "UTF-8");
				objSMSDetail.date = Long.parseLong(nodeList.item(x).getAttributes().getNamedItem("date").getNodeValue()); 
				objSMSDetail.locked = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("locked").getNodeValue());
				objSMSDetail.service_center = nodeList.item(x).getAttributes().getNamedItem("service_center").getNodeValue();
				objSMSDetail.subject = nodeList.item(x).getAttributes().getNamedItem("subject").getNodeValue();
				objSMSDetail.read = Integer.parseInt(nodeList.item(x).getAttributes().getNamedItem("read").getNodeValue()); 
				lstDetail.add(objSMSDetail);
			}
		} 
		catch (Exception ce)
		{
			ce.printStackTrace();
			throw ce;
		}
	}
	/**
	 * Runs getMessages and the database round trip behind a progress dialog; its BasicResponse
	 * code is 1 when every step succeeds and 0 if any step throws.
	 */
	private class LoadBackupFileList extends AsyncTask<Void, Void, BasicResponse>
	{
		private ProgressDialog dialog = new ProgressDialog(SearchSMS.this);
		
		@Override
		protected void onPreExecute() {
			try{
				this.dialog.setMessage("Please wait...");
				this.dialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected BasicResponse doInBackground(final Void... args) 
		{
			BasicResponse bResp = new BasicResponse();			
			try
			{
				// A parse failure throws here, skipping all database steps and leaving code 0.
				getMessages(mFileName);
				BackpAdapter objadAdapter = new BackpAdapter(SearchSMS.this);
				objadAdapter.open();
				// The parsed list is written to the table and queried back, so the rows shown come
				// from GetSearchDisplayEntries rather than straight from the file.
				objadAdapter.addSMSEntries(lstDetail);
				Cursor c = objadAdapter.GetSearchDisplayEntries();
				// Each row fills only body, number and readTime, from columns 0, 1 and 2; the
				// other SMSDetail fields keep their defaults, and the list and dialog read only
				// these three.
				lstDetail = new ArrayList<SMSDetail>();
				// An empty cursor leaves lstDetail empty with code still 1, so the list shows no
				// rows.
				if (c.moveToFirst()) 
				{
					do 
					{
						SMSDetail objDetail = new SMSDetail();
						objDetail.number = c.getString(1);
						objDetail.body = c.getString(0);
						objDetail.readTime = c.getString(2);
						lstDetail.add(objDetail);
					} while (c.moveToNext());
				}
				c.close();
				
				objadAdapter.close();
				bResp.setCode(1);	
			}
			
			catch(Exception ce)
			{
				ce.printStackTrace();
				bResp.setCode(0);
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(final BasicResponse result) {
			try
			{
				if (dialog != null)
				{
					dialog.dismiss();
				}
				// On code 0 the dialog is still dismissed, but the list is left without an
				// adapter and an error is shown.
				if(result.getCode() == 1)
				{
					((ListView)findViewById(R.id.list_searchsms)).setAdapter(new SMSSearchAdapter(SearchSMS.this, lstDetail));
				}
				else
				{
					Toast.makeText(SearchSMS.this, R.string.text_error_backup, Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception ce)
			{
				ce.printStackTrace();
			}
		}
	}
	/**
	 * Shows number and body rows from fitems and narrows them by body text through MessageFilter;
	 * tapping a row opens the full message.
	 */
	public class SMSSearchAdapter extends ArrayAdapter<SMSDetail>
	{
		private final Activity context;
		/**
		 * The rows currently shown; getView reads positions from it, and publishResults replaces
		 * it with each filter result.
		 */
		private ArrayList<SMSDetail> fitems;
		private Filter filter;
		
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		
		public SMSSearchAdapter(Activity context, ArrayList<SMSDetail> messageList)
		{
			// ArrayAdapter keeps messageList itself as its backing list, which publishResults
			// later clears and refills.
			super(context, R.layout.contact_item, messageList);
			this.context = context;
			// The copy gives the filter an unfiltered source that survives when publishResults
			// calls clear() on the backing list.
			lstDetail = new ArrayList<SMSDetail>(messageList);
			fitems = new ArrayList<SMSDetail>(messageList);
			filter = new MessageFilter();
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = null;
			try
			{
				// A recycled row already carries its ViewHolder tag, so inflation and font setup
				// happen only for new rows.
				if(convertView == null)
				{
					view = context.getLayoutInflater().inflate(R.layout.contact_item, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvRecipient = (TextView) view.findViewById(R.id.tv_recipient);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvRecipient, SearchSMS.this);
					viewHolder.tvMsg = (TextView) view.findViewById(R.id.tv_message);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvMsg, SearchSMS.this);
					view.setTag(viewHolder);
				}
				else 
				{
					view = convertView;
				}
				ViewHolder holder = (ViewHolder) view.getTag();		
				holder.tvMsg.setText(fitems.get(position).body);		
				holder.tvRecipient.setText(fitems.get(position).number);
				// A new listener is set on every bind because a recycled view must open the
				// message at its current position.
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						try
						{
							final Dialog dialog = new Dialog(SearchSMS.this);
							dialog.setTitle(fitems.get(position).number);
							dialog.setContentView(R.layout.search_view);
							((TextView)dialog.findViewById(R.id.tv_msg)).setText(fitems.get(position).body);
							((TextView)dialog.findViewById(R.id.tv_time)).setText(fitems.get(position).readTime);
							FunctionUtills.setTextViewRobotoFont((TextView)dialog.findViewById(R.id.tv_time), SearchSMS.this);
							FunctionUtills.setTextViewRobotoFont((TextView)dialog.findViewById(R.id.tv_msg), SearchSMS.this);
							FunctionUtills.setButtonRobotoFont((Button)dialog.findViewById(R.id.btn_share), SearchSMS.this);
							FunctionUtills.setButtonRobotoFont((Button)dialog.findViewById(R.id.btn_copy), SearchSMS.this);
							dialog.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) 
								{
									try
									{
										Intent shareIntent = new Intent(Intent.ACTION_SEND);
										shareIntent.setType("text/plain");
										shareIntent.putExtra(Intent.EXTRA_TEXT, fitems.get(position).body);
										startActivity(Intent.createChooser(shareIntent, "Share..."));
									}
									catch(Exception ce)
									{
										ce.printStackTrace();
									}
								}
							});
							dialog.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
								
								@SuppressLint("NewApi")
								@Override
								public void onClick(View v) {
									try
									{
										// Below API 11 only the older text ClipboardManager
										// exists; from API 11 on, the body goes in as a ClipData
										// primary clip.
										if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
										{
											android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
											clipboard.setText(fitems.get(position).body);
											Toast.makeText(SearchSMS.this, R.string.text_copied, Toast.LENGTH_LONG).show();
										}
										else 
										{
											android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
											android.content.ClipData clip = android.content.ClipData.newPlainText("text label", fitems.get(position).body);
											clipboard.setPrimaryClip(clip);
											Toast.makeText(SearchSMS.this, R.string.text_copied, Toast.LENGTH_LONG).show();
										}
										
									}
									catch(Exception ce)
									{
										ce.printStackTrace();
									}
								}
							});
							dialog.show();
						}
						catch(Exception ce)
						{
							ce.printStackTrace();
						}
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return view;
		}
		
		/**
		 * The constructor already sets filter, so this returns that same instance; the null check
		 * recreates it only if it is missing.
		 */
		public Filter getFilter() {
			if (filter == null) 
			{
				filter = new MessageFilter();
			}
			return filter;
		}
		private class MessageFilter extends Filter 
		{

			/**
			 * Filter runs this on a worker thread; it reads lstDetail into new lists and leaves
			 * the shown rows untouched until publishResults.
			 */
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				FilterResults results = new FilterResults();
				try
				{
					// We implement here the filter logic
					// This is a case-insensitive substring match on the body, not a prefix match.
					// For example, "lo" matches "Hello". An empty constraint returns a copy of
					// every message.
					String query = constraint.toString().toLowerCase();
					if (query == null || query.length() == 0) {
						ArrayList<SMSDetail> list = new ArrayList<SMSDetail>(lstDetail);
						results.values = list;
						results.count = list.size();
					} else {
						final ArrayList<SMSDetail> list = new ArrayList<SMSDetail>(lstDetail);
						final ArrayList<SMSDetail> nlist = new ArrayList<SMSDetail>();
						int count = list.size();

						for (int i = 0; i < count; i++) {
							SMSDetail message = list.get(i);
							String value = message.body.toLowerCase();
							if (value.contains(query)) {
								nlist.add(message);
							}
							// set the filtered result to return
							results.values = nlist;
							results.count = nlist.size();
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) 
			{
				try
				{
					if(results != null)
					{
						// The result becomes fitems and the backing list is rebuilt from it, so
						// getCount and getView stay in step.
						fitems = (ArrayList<SMSDetail>) results.values;
						notifyDataSetChanged();
						clear();
						if(fitems != null)
						{
							for (int i = 0, l = fitems.size(); i < l; i++)
							{
								add(fitems.get(i));
								notifyDataSetInvalidated();
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		/**
		 * Caches a row's views in its tag so getView does not look them up again on each bind.
		 */
		class ViewHolder 
		{
			protected TextView tvRecipient;
			protected TextView tvMsg;
			protected TextView tvDate;
		}
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		try
		{
			// Empties the table again so the messages written by the task do not stay in the
			// database after the screen closes.
			BackpAdapter objadAdapter = new BackpAdapter(SearchSMS.this);
			objadAdapter.open();
			objadAdapter.truncateSMSES();
			objadAdapter.close();
		}
		catch(Exception ce)
		{
			ce.printStackTrace();
		}
	}
}
