/*
 * Lists backup files from the AutoSMSBackup folder on external storage and offers actions on each
 * one. Three mutually exclusive toggles set backuptype (1 SMS, 2 contacts, 3 call log), and each
 * toggle starts LoadBackupFileList. That task scans the folder on a background thread and hands
 * its matching names to FileListAdapter. Tapping a row opens OpenBackupTypeOption, which stores
 * the chosen file in mFilename and PreferenceSetting and then acts on it. Contacts and call logs
 * are restored in this activity by RestorContactFromVCFFile and GetCallLogFromFile, which share
 * the progress dialog from onCreateDialog(0); the other actions start separate activities.
 */
package com.weldenia.autosmsbackup;

import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.data.CallLogData;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.BetterPopupWindow;
import com.weldenia.utills.ContactStruct;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BackupFileList extends BaseActivity {

	/**
	 * Names shown in the list. The loader replaces this list on each load, and delete removes
	 * entries in place, so a row position is always a direct index into it.
	 */
	ArrayList<String> mFileNames;
	/**
	 * The popup's inflated menu. onClick finds out which button was pressed by comparing the
	 * clicked view with its children, so the popup's onCreate must set it before any click
	 * arrives.
	 */
	ViewGroup root;
	/**
	 * The file picked in the latest popup. GetCallLogFromFile reads it in its background thread,
	 * so picking another file while a restore runs changes which file that restore reads.
	 */
	String mFilename;
	/**
	 * Horizontal progress dialog built by onCreateDialog(0); both restore tasks show it with
	 * showDialog(0) and set its message and percentage.
	 */
	private ProgressDialog pDialog;
	SharedPreferences sharedPreferences;
	/**
	 * 1 = SMS, 2 = contacts, 3 = call log. It decides which files are listed and which popup
	 * options are shown and acted on; the default 1 makes the first load list SMS backups.
	 */
	int backuptype=1;
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		try {

			setContentView(R.layout.viewbackup);
			TextView tvInst=(TextView)this.findViewById(R.id.tv_inst);
			tvInst.setVisibility(View.GONE);
			 ToggleButton togg_calllog=(ToggleButton)this.findViewById(R.id.togg_callhistory);
			 
			 // Checking one toggle sets the type, unchecks the other two and reloads. Unchecking
			 // is ignored, which is also why the setChecked(false) calls on the other toggles do
			 // not trigger further reloads, and backuptype keeps the last checked type.
			 togg_calllog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                if(isChecked){
		                	backuptype=3;
		                	 ToggleButton togg_sms=(ToggleButton)BackupFileList.this.findViewById(R.id.togg_sms);
		                	 togg_sms.setChecked(false);
		                	 ToggleButton togg_contacts=(ToggleButton)BackupFileList.this.findViewById(R.id.togg_contacts);
		                	 togg_contacts.setChecked(false);
		                	 new LoadBackupFileList().execute();
		                }
		               
		            }
		        });
			 
			 ToggleButton togg_sms=(ToggleButton)this.findViewById(R.id.togg_sms);
			 
			 togg_sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                if(isChecked){
		                	backuptype=1;
		                	 ToggleButton togg_calllog=(ToggleButton)BackupFileList.this.findViewById(R.id.togg_callhistory);
		                	 togg_calllog.setChecked(false);
		                	 ToggleButton togg_contacts=(ToggleButton)BackupFileList.this.findViewById(R.id.togg_contacts);
		                	 togg_contacts.setChecked(false);
		                	 new LoadBackupFileList().execute();
		                }
		            }
		        });
			 
			 ToggleButton togg_contacts=(ToggleButton)this.findViewById(R.id.togg_contacts);
			 
			 togg_contacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                if(isChecked){
		                	backuptype=2;
		                	 ToggleButton togg_sms=(ToggleButton)BackupFileList.this.findViewById(R.id.togg_sms);
		                	 togg_sms.setChecked(false);
		                	 ToggleButton togg_calllog=(ToggleButton)BackupFileList.this.findViewById(R.id.togg_callhistory);
		                	 togg_calllog.setChecked(false);
		                	 new LoadBackupFileList().execute();
		                }
		               
		            }
		        });
			 
			 FunctionUtills.createDIR();
						
		} catch (Exception ce) {

			ce.printStackTrace();
		}
		// This call sits outside the try block, so the first listing (SMS, since backuptype starts
		// at 1) still runs if the toggle setup threw.
		new LoadBackupFileList().execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the only dialog this activity builds; any other id yields null. Max 100 matches
		// the whole-number percentages the restore tasks publish, and the dialog is not
		// cancelable, so it stays up until the task dismisses it.
		switch (id) {
		case 0:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getResources().getString(R.string.text_progress));
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	/**
	 * Each run makes a new task with an empty lstFiles, so a reload replaces the shown list
	 * instead of adding to it. It uses its own spinner dialog, not pDialog.
	 */
	private class LoadBackupFileList extends
			AsyncTask<Void, Void, BasicResponse> {
		private ProgressDialog dialog = new ProgressDialog(BackupFileList.this);
		/** the new list, built in the background and handed to the adapter in onPostExecute */
		private ArrayList<String> lstFiles = new ArrayList<String>();

		/** progress dialog to show user that the backup is processing. */

		protected void onPreExecute() {
			try {

				dialog.setMessage(getResources().getString(
						R.string.text_progress));
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		protected BasicResponse doInBackground(final Void... args) {
			BasicResponse bResp = new BasicResponse();

			try {
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/AutoSMSBackup/");

				// Getting a list of all files inside the AutoSMSBackup folder
				if (file.isDirectory()) {
					// file.list() returns bare names, not paths, so each name is joined back onto
					// the folder before its length is checked.
					String children[] = file.list();
					int i = 0;
					File tempFile = null;
					for (i = 0; i < children.length; i++) {
							tempFile = new File(file, children[i]);
							// Zero-length files are never listed, whatever their name.
							if (tempFile.length() != 0) {
								// Matching is by substring anywhere in the name. For example,
								// "sms_1400000000000.xml" is listed under type 1 because it
								// contains both "sms" and "xml", and type 2 needs "contact" and
								// "vcf".
								if(backuptype==1){
								if(children[i].contains("sms")&&children[i].contains("xml"))
									lstFiles.add(children[i]);
								}
								else if(backuptype==2){
									if(children[i].contains("contact")&&children[i].contains("vcf"))
										lstFiles.add(children[i]);
								}
								else if(backuptype==3){
									if(children[i].contains("call")&&children[i].contains("xml"))
										lstFiles.add(children[i]);
								}
							}
						
					}
				}

							
				// Code 1 is also returned when the folder does not exist; the list is then simply
				// empty.
				bResp.setCode(1);
			} catch (Exception e) {
				e.printStackTrace();
				bResp.setCode(0);
			}

			return bResp;
		}

		protected void onPostExecute(final BasicResponse result) {
			try {

				Log.d(String.valueOf(System.currentTimeMillis()),
						"onPostExecute receives result " + result.getCode()
								+ "-" + result.getDescription());

				if (dialog != null) {
					dialog.dismiss();
				}

				if (result.getCode() == 1) {

					// The adapter reads mFileNames directly, so it must be assigned before the
					// adapter is created and set.
					mFileNames = lstFiles;
					// Show the backup files; tapping one opens its option menu
					FileListAdapter adapter = new FileListAdapter(
							BackupFileList.this);
					((ListView) findViewById(R.id.list_backupfiles))
							.setAdapter(adapter);
					((ListView) findViewById(R.id.list_backupfiles))
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								// Marks the row and both of its images as selected, then opens the
								// option popup anchored on the row's menu image. The vertical
								// offset is -30 dp converted to pixels for this screen.
								public void onItemClick(
										AdapterView<?> parentView,
										View clickedView, int position, long id) {
									clickedView.setSelected(true);
									View childView = clickedView
											.findViewById(R.id.img_menu);
									childView.setSelected(true);
									childView = clickedView
											.findViewById(R.id.img_backupicon);
									childView.setSelected(true);
									OpenBackupTypeOption objDisplayMenuOption = new OpenBackupTypeOption(
											clickedView.findViewById(R.id.img_menu),
											mFileNames.get(position), position);
									objDisplayMenuOption.showLikePopDownMenu(0,
											Math.round(FunctionUtills
													.convertDpToPixel(-30,
															BackupFileList.this)));

								}
							});

				}

				if (result.getCode() == 0) {

					Toast.makeText(getBaseContext(),
							"Error: " + result.getDescription(),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

	}
	/**
	 * Reads mFileNames on every call instead of keeping a copy, so in-place removals are seen once
	 * a new adapter is set. getItem returns the position, not the file name.
	 */
	public class FileListAdapter extends BaseAdapter {

		private final Activity context;

		public FileListAdapter(Activity context) {
			this.context = context;

		}

		@Override
		public int getCount() {
			return mFileNames.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			try {
				// A row view is inflated only when there is no view to recycle. Its child lookups
				// are cached in a ViewHolder stored as the tag, so recycled rows skip
				// findViewById.
				if (convertView == null) {

					rowView = context.getLayoutInflater().inflate(
							R.layout.backupitem, null);
					// configure view holder
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.imgMenu = (ImageView) rowView
							.findViewById(R.id.img_menu);
					viewHolder.imgIcon = (ImageView) rowView
							.findViewById(R.id.img_backupicon);
					viewHolder.tvTime = (TextView) rowView
							.findViewById(R.id.text_time);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvTime,
							BackupFileList.this);
					rowView.setTag(viewHolder);
				}
				// fill data
				final ViewHolder holder = (ViewHolder) rowView.getTag();
				// The time is taken from the file name by dropping the last four characters and
				// taking the part after the first underscore. For example, "sms_1400000000000.xml"
				// becomes "sms_1400000000000", then "1400000000000", which is parsed as
				// milliseconds. A name in any other shape throws; the error is only logged, and
				// the row keeps whatever text it already had.
				holder.tvTime
						.setText(FunctionUtills.convertMillSecondsToDate(
								BackupFileList.this,
								Long.parseLong(mFileNames.get(position)
										.substring(
												0,
												mFileNames.get(position)
														.length() - 4)
										.split("_")[1])));

			} catch (Exception e) {

				e.printStackTrace();
			}

			return rowView;
		}

		class ViewHolder {
			protected ImageView imgIcon;
			protected ImageView imgMenu;
			protected TextView tvTime;
		}
	}

	/**
	 * The constructor writes the outer mFilename, so the most recently opened popup decides which
	 * file every later action and restore uses. mPosition is kept for removing the row after a
	 * delete.
	 */
	class OpenBackupTypeOption extends BetterPopupWindow implements
			View.OnClickListener {
		int mPosition;

		public OpenBackupTypeOption(View anchor, String filename,
				int ListPosition) {
			super(anchor);
			mFilename = filename;
			mPosition = ListPosition;

		}

		/**
		 * Inflate the option menu of the popup window and hide the options
		 * that don't apply to the selected backup type.
		 */
		@Override
		protected void onCreate() {
			try{
			// Builds the menu into the outer root field. For contacts, view and search are hidden;
			// for call logs, only search is hidden. Every button shares this object as its
			// listener.
			LayoutInflater inflater = (LayoutInflater) this.anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = (ViewGroup) inflater.inflate(R.layout.backupmenuoption,
					null);
			root.findViewById(R.id.btn_view).setOnClickListener(this);
			root.findViewById(R.id.btn_delete).setOnClickListener(this);
			root.findViewById(R.id.btn_search).setOnClickListener(this);
			root.findViewById(R.id.btn_restore).setOnClickListener(this);
			root.findViewById(R.id.btn_export).setOnClickListener(this);
			if(backuptype==2){
				root.findViewById(R.id.btn_view).setVisibility(View.GONE);
				root.findViewById(R.id.btn_search).setVisibility(View.GONE);
			}
			if(backuptype==3){
				root.findViewById(R.id.btn_search).setVisibility(View.GONE);
			}

			setContentView(root);
			}
			catch(Exception e){
				e.printStackTrace();
			}

		}

		/**
		 * Handle the selected menu option (view, delete, restore, export or
		 * search) for the chosen backup file.
		 */
		public void onClick(View v) {
			try{
			File objFile = new File(Environment.getExternalStorageDirectory()
					+ "/AutoSMSBackup/" + mFilename);
			// The chosen name is saved before any branch runs, so it is stored even for delete and
			// export.
			PreferenceSetting preferenceSetting = PreferenceSetting.getInstance(BackupFileList.this);
			preferenceSetting.setFileName(mFilename);
			// Buttons are told apart by identity against root's children; the final else therefore
			// handles btn_search.
			if (v == root.findViewById(R.id.btn_view)) {
				// Type 2 has no view branch, which matches its hidden view button.
				if(backuptype==1)
				startActivity(new Intent(BackupFileList.this,
						ViewBackupFile.class));
				else if(backuptype==3)
					startActivity(new Intent(BackupFileList.this,
							ViewCallLog.class));
			} else if (v == root.findViewById(R.id.btn_delete)) {
				// The row is removed and a new adapter is set only when the file was actually
				// deleted; otherwise a toast is shown and the list is left as it is.
				if (objFile.delete()) {
					mFileNames.remove(mPosition);
					FileListAdapter adapter = new FileListAdapter(
							BackupFileList.this);
					((ListView) findViewById(R.id.list_backupfiles))
							.setAdapter(adapter);
				} else
					Toast.makeText(BackupFileList.this,
							R.string.text_error_backup, Toast.LENGTH_LONG)
							.show();
			} else if (v == root.findViewById(R.id.btn_restore)) {
				if(backuptype==1)
				startActivity(new Intent(BackupFileList.this,
						RestoreActivity.class));
				else if(backuptype==2){
					// The contact task gets the full path as an argument, while the call log task
					// reads mFilename itself while it runs.
					new RestorContactFromVCFFile().execute(Environment.getExternalStorageDirectory()
							+ "/AutoSMSBackup/" + mFilename);
				}
				else if(backuptype==3){
					new GetCallLogFromFile().execute();
				}
			} else if (v == root.findViewById(R.id.btn_export)) {
				if(backuptype==1 || backuptype==3){
					startActivity(new Intent(BackupFileList.this,
							ExportScreen.class));
				}
				else if(backuptype==2){
					 // Shares the single vCard file as a file Uri through ACTION_SEND_MULTIPLE.
					 Intent intent = new Intent();  
		                intent.setAction(Intent.ACTION_SEND_MULTIPLE);  
		                intent.putExtra(Intent.EXTRA_SUBJECT, "Exports files");  

		                intent.setType("text/plain");  
		                ArrayList<Uri> files = new ArrayList<Uri>();  

		                objFile = new File(Environment.getExternalStorageDirectory()
		            			+ "/AutoSMSBackup/" + mFilename);
		                Uri uri = Uri.fromFile(objFile);//Convert file path into Uri for sharing  
		                files.add(uri);  
		                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);  
		                startActivity(intent);

				}
			} else {
				if(backuptype==1 || backuptype==3)
				startActivity(new Intent(BackupFileList.this, SearchSMS.class));
			}
			// The popup is dismissed after every branch. An exception in any branch skips this
			// line and leaves the popup open.
			dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

	}
	/**
	 * Returns "1" when all entries are processed, "2" when the file has no calllog elements, and
	 * "0" when it fails. onPostExecute treats anything other than "1" as an error, so an empty
	 * file also gets the error toast.
	 */
	class GetCallLogFromFile extends AsyncTask<Void, String, String> {

		ArrayList<CallLogData> objCallLogList;
		String success = "0";

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// showDialog(0) builds pDialog through onCreateDialog on first use, and the activity
			// reuses it after that. pDialog therefore points at the shown dialog, and setMessage
			// relabels it for this task.
			showDialog(0);
			pDialog.setMessage(getResources().getString(R.string.text_callhistory_restoring));
		}

		/** Restoring call log entries from the backup file */

		protected String doInBackground(Void... params) {
			long count = 0;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db
						.parse(new File(Environment
								.getExternalStorageDirectory()
								+ "/AutoSMSBackup/" + mFilename));
				NodeList nodeList = document.getElementsByTagName("calllog");

				/** number of call log entries **/
				long total = nodeList.getLength();

				int x, size;
				for (x = 0, size = nodeList.getLength(); x < size; x++) {
					count++;
					CallLogData objCalllog = new CallLogData();

					// If any of the six attributes is missing, getNamedItem returns null and the
					// call throws. That ends the whole restore with "0", while rows inserted
					// before it stay in the call log.
					objCalllog.number = nodeList.item(x).getAttributes()
							.getNamedItem("number").getNodeValue();
					objCalllog.duration = nodeList.item(x).getAttributes()
							.getNamedItem("duration").getNodeValue();
					objCalllog.calltype = nodeList.item(x).getAttributes()
							.getNamedItem("type").getNodeValue();
					objCalllog.datetext = nodeList.item(x).getAttributes()
							.getNamedItem("datetext").getNodeValue();
					objCalllog.datelong = nodeList.item(x).getAttributes()
							.getNamedItem("date").getNodeValue();
					objCalllog.displayname = nodeList.item(x).getAttributes()
							.getNamedItem("displayname").getNodeValue();
					// Only entries for which FunctionUtills.checkisRestoreCallLogExists returns 0
					// are inserted. Every value is stored as the string read from the file, and
					// NEW is set to 1 on each restored row.
					if (FunctionUtills.checkisRestoreCallLogExists(objCalllog,
							BackupFileList.this) == 0) {
						ContentValues values = new ContentValues();

						values.put(CallLog.Calls.NEW, 1);
						values.put(CallLog.Calls.CACHED_NAME,
								objCalllog.displayname);
						values.put(CallLog.Calls.TYPE,
								objCalllog.calltype);
						values.put(CallLog.Calls.DATE,
								nodeList.item(x).getAttributes()
										.getNamedItem("date").getNodeValue());
						values.put(CallLog.Calls.DURATION,
								objCalllog.duration);
						values.put(CallLog.Calls.NUMBER,
								objCalllog.number);

						getContentResolver().insert(
								CallLog.Calls.CONTENT_URI,
								values);
					}
					// Long arithmetic before the cast gives a whole percentage; for example, entry
					// 3 of 8 gives 300 / 8 = 37. total is nonzero here because the loop only runs
					// when there are entries.
					publishProgress("" + (int) ((count * 100) / total));

				}
				// The empty case is checked after the loop, which cannot divide by zero because it
				// never runs when total is 0.
				if (total == 0) {
					return "2";
				}

				return "1";
			} catch (Exception e) {
				e.printStackTrace();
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
		 * After completing background task Dismiss the progress dialog **
		 * */
		@Override
		protected void onPostExecute(String result) {

			try {

				// Hides the shared dialog but keeps it for the next showDialog(0).
				dismissDialog(0);
				if (result.equals("1"))

					Toast.makeText(BackupFileList.this,
							R.string.alert_call_restored, Toast.LENGTH_LONG)
							.show();
				else

					Toast.makeText(BackupFileList.this,
							R.string.text_error_backup, Toast.LENGTH_LONG)
							.show();

			} catch (Exception ce) {

				ce.printStackTrace();
			}
		}

	}
	/**
	 * Parses the whole vCard file and inserts one raw contact per node, each in its own batch. A
	 * failed batch sets isFailed but the loop goes on, so the result is "0" if any contact failed,
	 * even though the others are saved.
	 */
	class RestorContactFromVCFFile extends AsyncTask<String, String, String> {

		String success = "0";
		File file;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(0);
			pDialog.setMessage(getResources().getString(R.string.text_contacts_reading));
		}

		/** Restoring contacts from the vCard file */

		protected String doInBackground(String... paths) {
			long count = 0;
			try {
				VCardParser parser = new VCardParser();
				VDataBuilder builder = new VDataBuilder();

				file = new File(paths[0]);
				// The whole file is read into memory as UTF-8 before parsing.
				String vcardString = FileUtils.readFileToString(file, "UTF-8");

				boolean parsed = parser.parse(vcardString, "UTF-8", builder);

				if (!parsed) {
					throw new VCardException("Could not parse vCard file: "
							+ paths[0]);
				}
				// doInBackground runs off the UI thread, so the dialog message is changed through
				// runOnUiThread.
				BackupFileList.this.runOnUiThread(new Runnable() {
					 public void run() {
						 pDialog.setMessage(getResources().getString(R.string.text_contacts_restoring));
					 }
				 });
				java.util.List<VNode> pimContacts = builder.vNodeList;

				long total = pimContacts.size();
				boolean isFailed = false;
				int i = 0, x = 0, size;
				for (x = 0, size = pimContacts.size(); x < size; x++) {
					count++;
					ContactStruct objContact = ContactStruct
							.constructContactFromVNode(pimContacts.get(x), 0);
					List<ContactStruct.ContactMethod> mEmailList = objContact.contactmethodList;
					List<ContactStruct.PhoneData> phoneList = objContact.phoneList;
					ArrayList<String> orgArrayList = new ArrayList<String>();
					ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();

					// op_list is new for each contact, so operation 0 is always this contact's
					// RawContacts insert with a null account. Every data row below uses back
					// reference 0 to take the raw contact id produced by that insert.
					op_list.add(ContentProviderOperation
							.newInsert(ContactsContract.RawContacts.CONTENT_URI)
							.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
							.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

					op_list.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
									0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
									objContact.name)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
									objContact.phoneticName).build());

					// A photo row is added only when the vCard carried photo bytes.
					if (objContact.photoBytes != null)
						op_list.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(
										ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
										0)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.Photo.PHOTO,
										objContact.photoBytes).build());

					// Each phone becomes its own data row, with isPrimary stored as 1 or 0.
					if (phoneList != null)
						for (i = 0; i < phoneList.size(); i++) {

							op_list.add(
									ContentProviderOperation
											.newInsert(
													ContactsContract.Data.CONTENT_URI)
											.withValueBackReference(
													ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
													0)
											.withValue(
													ContactsContract.Data.MIMETYPE,
													ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
											.withValue(
													ContactsContract.CommonDataKinds.Phone.NUMBER,
													phoneList.get(i).data)
											.withValue(
													ContactsContract.CommonDataKinds.Phone.TYPE,
													phoneList.get(i).type)
											.withValue(
													ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
													phoneList.get(i).isPrimary ? 1
															: 0).build());
						}

					if (mEmailList != null) {

						for (i = 0; i < mEmailList.size(); i++) {
							// contactmethodList can hold several kinds of entries; only KIND_EMAIL
							// entries become email rows, and the others are skipped.
							if (mEmailList.get(i).kind == ContactStruct.KIND_EMAIL)
								op_list.add(
										ContentProviderOperation
												.newInsert(
														ContactsContract.Data.CONTENT_URI)
												.withValueBackReference(
														ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
														0)
												.withValue(
														ContactsContract.Data.MIMETYPE,
														ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
												.withValue(
														ContactsContract.CommonDataKinds.Email.DATA,
														mEmailList.get(i).data)
												.withValue(
														ContactsContract.CommonDataKinds.Email.TYPE,
														mEmailList.get(i).type)
												.withValue(
														ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
														mEmailList.get(i).isPrimary ? 1
																: 0).build());

						}

					}

					// Each contact is applied as one batch, so contacts saved earlier stay even
					// when this one fails.
					try {
						getContentResolver().applyBatch(
								ContactsContract.AUTHORITY, op_list);

					} catch (Exception e) {
						isFailed = true;
						e.printStackTrace();
					}
					// Same percentage rule as the call log restore; for example, contact 1 of 3
					// reports 33.
					publishProgress("" + (int) ((count * 100) / total));
				}
				if (total == 0) {
					return "2";
				}

				return isFailed ? success : "1";
			} catch (Exception e1) {
				e1.printStackTrace();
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
		 * After completing background task Dismiss the progress dialog **
		 * */
		@Override
		protected void onPostExecute(String result) {

			try {

				dismissDialog(0);
				if (result.equals("1"))
					Toast.makeText(BackupFileList.this,
							R.string.alert_contact_restored, Toast.LENGTH_LONG)
							.show();
				else
					Toast.makeText(BackupFileList.this,
							R.string.text_error_backup, Toast.LENGTH_LONG)
							.show();

			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

	}
}
