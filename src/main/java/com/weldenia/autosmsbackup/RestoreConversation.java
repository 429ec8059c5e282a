/*
 * Shows one backed-up SMS conversation as chat bubbles and writes the messages the user picks back
 * into the phone's SMS store. onCreate starts LoadConversation, which fills lstDetail from the
 * backup database in the background and then builds ChatListAdapter and the list listeners. A long
 * press starts an ActionMode, and while it is open, taps toggle rows in the adapter's selection
 * map. The restore action passes the selected row ids to restoreSMS, which inserts them into the
 * inbox or sent folder. From KitKat on, the code first asks to become the default SMS app, saving
 * the previous default so it can be switched back after restoring.
 */
package com.weldenia.autosmsbackup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony.Sms;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weldenia.data.SMSDetail;
import com.weldenia.database.BackpAdapter;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.Const;
import com.weldenia.utills.FunctionUtills;
import com.weldenia.utills.PreferenceSetting;

import java.util.ArrayList;
import java.util.List;

public class RestoreConversation extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener {

	ListView conversationListView;
	String mRecipient, mFilename;
	/**
	 * Rows of the conversation, replaced by LoadConversation on its worker thread; getView reads
	 * this field directly rather than the adapter's own list reference.
	 */
	ArrayList<SMSDetail> lstDetail;
	/**
	 * Date text shared between getView and the scroll listener; the listener overwrites it with
	 * the date of the first visible row.
	 */
	String cDisplaydate;
	ChatListAdapter chatlistAdapter;
	boolean isDelete = false;
	/**
	 * Index of the first visible row, updated on every onScroll and read when the scroll state
	 * changes.
	 */
	int fIndex = 0;
	/**
	 * Non-null only while the selection ActionMode is open; onDestroyActionMode sets it back to
	 * null.
	 */
	private ActionMode mActionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewconversation);
		TextView tvIns = (TextView) this.findViewById(R.id.tv_inst);
		tvIns.setText(getResources().getString(R.string.text_restore_longclick));
		// Recipient
		mRecipient = getIntent().getExtras().getString(Const.INTENT_EXTRA_RECIPIENT);

		conversationListView = (ListView) this
				.findViewById(R.id.list_backupfiles);
		lstDetail = new ArrayList<SMSDetail>();
		PreferenceSetting preferenceSetting = PreferenceSetting
				.getInstance(RestoreConversation.this);
		mFilename = preferenceSetting.getFileName();
		this.setTitle(mRecipient);
		// The adapter and listeners are attached only when this task finishes, so chatlistAdapter
		// is null until then.
		new LoadConversation().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> vItem, View vItemView,
			int position, long id) {
		// Plain taps do nothing until a long press has opened the ActionMode.
		if (mActionMode != null) {
			onListItemSelect(position);
		}
	}

	/**
	 * Method to select or un select items into list and start ActionMode
	 * 
	 * @param position
	 *            item.
	 */
	private void onListItemSelect(int position) {
		chatlistAdapter.toggleSelection(position);
		// The selection map keeps only true entries, because unselecting deletes the key, so its
		// size is the number of selected rows.
		boolean hasCheckedItems = chatlistAdapter.getSelectedCount() > 0;

		// Selecting the first row opens the mode; unselecting the last one finishes it, which
		// clears the selection through onDestroyActionMode.
		if (hasCheckedItems && mActionMode == null)
			// there are some selected items, start the actionMode
			mActionMode = this
					.startActionMode(new ActionModeCallback());
		else if (!hasCheckedItems && mActionMode != null)
			// there no selected items, finish the actionMode
			mActionMode.finish();

		// For example, three selected rows give the title "3 selected".
		if (mActionMode != null)
			mActionMode.setTitle(String.valueOf(chatlistAdapter
					.getSelectedCount()) + " selected");
	}

	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.backup_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu needs no update after creation.
			return false;
		}

		@Override
		@SuppressLint("NewApi")
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = true;
			switch (item.getItemId()) {
			case R.id.menu_restore:
				try {
					// Before KitKat any app may write to the SMS provider, so restoring goes
					// straight ahead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						String myPackageName = getPackageName();
						// Any exception in this branch, including from this comparison, is caught
						// below and shown as the error toast.
						if (!Sms.getDefaultSmsPackage(RestoreConversation.this)
								.equals(myPackageName)) {

							String dSmsPkgName = Sms
									.getDefaultSmsPackage(RestoreConversation.this);
							PreferenceSetting objPreference = PreferenceSetting
									.getInstance(RestoreConversation.this);
							// The current default app is stored so restoreSMS can hand the role
							// back after writing.
							objPreference.setDefaultSMSApp(dSmsPkgName);
							AlertDialog.Builder ad = new AlertDialog.Builder(
									RestoreConversation.this);
							ad.setMessage(getResources().getString(
									R.string.text_restoreins));
							ad.setPositiveButton(getResources().getString(
									R.string.text_continue),
									new DialogInterface.OnClickListener() {

										@Override
										@TargetApi(Build.VERSION_CODES.KITKAT)
										public void onClick(
												DialogInterface dialog, int arg1) {
											dialog.dismiss();

											// This only asks the system to make this app the
											// default; nothing is restored on this path.
											Intent intent = new Intent(
													Sms.Intents.ACTION_CHANGE_DEFAULT);
											intent.putExtra(
													Sms.Intents.EXTRA_PACKAGE_NAME,
													getApplicationContext()
															.getPackageName());
											startActivity(intent);
										}
									});
							ad.setNegativeButton(
									getResources().getString(
											R.string.text_Cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int arg1) {
											dialog.dismiss();
										}
									});
							ad.show();
						} else {
							// This app is already the default SMS app, so it may write to the
							// provider now.
							restoreSMS();
						}
					} else {
						restoreSMS();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(RestoreConversation.this,
							R.string.text_error_backup, Toast.LENGTH_LONG)
							.show();
				}
				// Runs after restoreSMS on purpose, since finishing the mode clears the selection
				// that restoreSMS reads. On the dialog path the selection is lost, so the user
				// selects again after changing the default.
				mode.finish();
				break;
			default:
				result = false;
				break;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Replaces the selection map and redraws, removing every highlight.
			chatlistAdapter.removeSelection();
			mActionMode = null;
		}

	}

	/**
	 * Copies the selected rows from the backup database into the phone's SMS provider, using the
	 * ids stored in SMSDetail._id.
	 */
	public void restoreSMS() {
		SparseBooleanArray selected = chatlistAdapter.getSelectedIds();
		String strIds = "";

		// Collects the _id of each selected position into a comma list, walking the selection map
		// from its last key down.
		for (int i = (selected.size() - 1); i >= 0; i--) {
			if (selected.valueAt(i)) {
				SMSDetail selecteditem = chatlistAdapter.getItem(selected
						.keyAt(i));
				strIds = strIds + selecteditem._id + ",";

			}
		}
		if (strIds.length() > 0) {
			// Drops the trailing comma and wraps the list, so ids 9, 7 and 3 become "(9,7,3)" for
			// the query.
			strIds = strIds.substring(0, strIds.length() - 1);
			strIds = "(" + strIds + ")";
			BackpAdapter objadAdapter = new BackpAdapter(this);
			objadAdapter.open();
			Cursor c = objadAdapter.GetRestoreEntriesByIds(strIds);
			try {
			if (c.moveToFirst()) {
				do {
					ContentValues values = new ContentValues();
					// The backup stores several recipients separated by commas; they are joined
					// with ";" before being written, so "a,b" becomes "a;b".
					values.put(Sms.ADDRESS,
							FunctionUtills.join(c.getString(
									c.getColumnIndex(Sms.ADDRESS)).split(","),
									";"));
					values.put(Sms.SERVICE_CENTER,
							c.getString(c.getColumnIndex(Sms.SERVICE_CENTER)));
					values.put(Sms.SUBJECT,
							c.getString(c.getColumnIndex(Sms.SUBJECT)));
					values.put(Sms.BODY,
							c.getString(c.getColumnIndex(Sms.BODY)));
					values.put(Sms.READ,
							c.getInt(c.getColumnIndex(Sms.READ)));
					values.put(Sms.DATE,
							c.getString(c.getColumnIndex(Sms.DATE)));
					values.put(Sms.LOCKED,
							c.getString(c.getColumnIndex(Sms.LOCKED)));
					// A type of "1" marks a received message and goes to the inbox; every other
					// type is written to the sent folder.
					if (c.getString(c.getColumnIndex(Sms.TYPE)).equals("1")) {
						getContentResolver()
								.insert(Uri.parse("content://sms/inbox"),
										values);
					} else {
						getContentResolver()
								.insert(Uri.parse("content://sms/sent"), values);
					}
				} while (c.moveToNext());
			}
			} finally {
				// The cursor and database are closed even if an insert throws.
				c.close();
				objadAdapter.close();
			}
			Toast.makeText(this, R.string.alert_sms_restored, Toast.LENGTH_LONG)
					.show();
			
			// After writing, this asks the system to give the default SMS role back to the package
			// saved in onActionItemClicked.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				PreferenceSetting objPreference = PreferenceSetting
						.getInstance(RestoreConversation.this);
				Intent intent = new Intent(Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Sms.Intents.EXTRA_PACKAGE_NAME,
						objPreference.getDefaultSMSApp());
				startActivity(intent);
			}
			
		}
	}

	/**
	 * Draws each message as a left or right aligned bubble with a date header, and tracks which
	 * positions are selected.
	 */
	public class ChatListAdapter extends ArrayAdapter<SMSDetail> {

		Activity context;
		List<SMSDetail> messages;
		/**
		 * Holds only selected positions, with the value true; unselected positions are removed,
		 * not stored as false.
		 */
		private SparseBooleanArray mSelectedItemsIds;

		public ChatListAdapter(Activity context, int resource,
				List<SMSDetail> messages) {
			super(context, resource, messages);
			mSelectedItemsIds = new SparseBooleanArray();
			this.context = context;
			this.messages = messages;
		}

		private class ViewHolder {
			protected TextView tvMsg, tvDate;
			protected LinearLayout layDate;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// A recycled row already holds its ViewHolder in its tag, so the findViewById lookups
			// run once per inflated row.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.chatitem, null);
				viewHolder = new ViewHolder();
				viewHolder.tvMsg = (TextView) convertView
						.findViewById(R.id.tv_message);
				viewHolder.layDate = (LinearLayout) convertView
						.findViewById(R.id.lay_datetime);
				viewHolder.tvDate = (TextView) convertView
						.findViewById(R.id.tv_datetime);
				convertView.setTag(viewHolder);
			} else {
				// reuse the existing viewHolder
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// here we will generate the dynamic bubble view as per the data.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// this will define the weight of the bubble
			params.weight = 1.0f;

			// this will check, if i will get 1 its a received text and show the
			// bubble background accrodingly
			if (lstDetail.get(position).type.equals("1")) {
				// this will set the gravity of the bubble
				params.gravity = Gravity.LEFT;
				// Received messages get the incoming bubble and left gravity; all others get the
				// sent bubble on the right.
				viewHolder.tvMsg
						.setBackgroundResource(R.drawable.ic_receive);
				viewHolder.tvMsg.setLayoutParams(params);
			} else {
				// this will set the gravity of the bubble
				params.gravity = Gravity.RIGHT;
				// set the sent message bubble resource here
				viewHolder.tvMsg.setBackgroundResource(R.drawable.ic_sent);
				viewHolder.tvMsg.setLayoutParams(params);
			}

			 
			// A date header appears above the first row and wherever the date differs from the
			// previous row, so a run of same-day messages shares one header.
			if (position == 0) {
				viewHolder.layDate.setVisibility(View.VISIBLE);
				viewHolder.tvDate.setText(lstDetail.get(position).odate
						.toUpperCase());
				cDisplaydate = lstDetail.get(position).odate.toUpperCase();
			} else if (lstDetail.get(position - 1).odate
					.equals(lstDetail.get(position).odate)) {
				viewHolder.layDate.setVisibility(View.GONE); 
			} else {
				viewHolder.layDate.setVisibility(View.VISIBLE);
				viewHolder.tvDate.setText(lstDetail.get(position).odate);
				cDisplaydate = lstDetail.get(position).odate.toUpperCase();

			}
			// This plain text is replaced by the styled span a few lines below.
			viewHolder.tvMsg.setText(lstDetail.get(position).body
					+ "\n\n"
					+ lstDetail.get(position).otime);

			// The bubble text is the body, a blank line, then the time. For body "Hi" (length 2)
			// the text is "Hi\n\n10:00", and the time styling covers offsets 3 to the end.
			Spannable span = Spannable.Factory.getInstance().newSpannable(
					lstDetail.get(position).body + "\n\n"
							+ lstDetail.get(position).otime);
			// The body part, offsets 0 to body length, is drawn white with normal alignment.
			span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0,
					lstDetail.get(position).body.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
					lstDetail.get(position).body.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(lstDetail.get(position).type.equals("1")){
				span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
						lstDetail.get(position).body.length() + 1, span.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.metro_green_dark)),
						lstDetail.get(position).body.length() + 1, span.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}else{
				span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
						lstDetail.get(position).body.length() + 1, span.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.metro_blue_dark)),
						lstDetail.get(position).body.length() + 1, span.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// The time part is drawn at 60% of the body text size.
			span.setSpan(new RelativeSizeSpan(0.6f), lstDetail.get(position).body.length()+1,
					span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.tvMsg.setText(span);
			// Selected rows get a tinted background; the others stay transparent, which also
			// resets recycled rows.
			convertView
					.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4
							: Color.TRANSPARENT);

			return convertView;
		}

		/**
		 * Adds to the shared list and redraws, then shows the list's toString in a toast.
		 */
		@Override
		public void add(SMSDetail listItem) {
			messages.add(listItem);
			notifyDataSetChanged();
			Toast.makeText(context, messages.toString(), Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void remove(SMSDetail object) {
			messages.remove(object);
			notifyDataSetChanged();
		}

		public List<SMSDetail> getMessages() {
			return messages;
		}

		/**
		 * Flips one position: a selected position is removed from the map, an unselected one is
		 * added.
		 */
		public void toggleSelection(int position) {
			selectView(position, !mSelectedItemsIds.get(position));
		}

		public void removeSelection() {
			mSelectedItemsIds = new SparseBooleanArray();
			notifyDataSetChanged();
		}

		/**
		 * Every change redraws the list so getView can update the selection background.
		 */
		public void selectView(int position, boolean value) {
			if (value)
				mSelectedItemsIds.put(position, value);
			else
				mSelectedItemsIds.delete(position);
			notifyDataSetChanged();
		}

		/**
		 * This equals the number of selected rows only because selectView deletes keys instead of
		 * storing false.
		 */
		public int getSelectedCount() {
			return mSelectedItemsIds.size();
		}

		public SparseBooleanArray getSelectedIds() {
			return mSelectedItemsIds;
		}
	}

	/**
	 * Reads the conversation for mRecipient on a worker thread, then builds the list UI on the
	 * main thread.
	 */
	private class LoadConversation extends
			AsyncTask<Void, Void, BasicResponse> {
		private ProgressDialog dialog = new ProgressDialog(
				RestoreConversation.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage("Please wait...");
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected BasicResponse doInBackground(Void... params) {
			// A code of 1 means the read succeeded and 0 means an exception occurred;
			// onPostExecute builds the list only for 1.
			BasicResponse bResp = new BasicResponse();
			try {
				BackpAdapter objadAdapter = new BackpAdapter(
						RestoreConversation.this);
				objadAdapter.open();
				// Columns are read by position: body, number, type, time, date, then the row id
				// used later for restore.
				Cursor c = objadAdapter.GetChatConversation(mRecipient);
				lstDetail = new ArrayList<SMSDetail>();
				if (c.moveToFirst()) {
					do {
						SMSDetail objDetail = new SMSDetail();
						objDetail.number = c.getString(1);
						objDetail.body = c.getString(0);
						objDetail.type = c.getString(2);
						objDetail.odate = c.getString(4);
						objDetail.otime = c.getString(3);
						objDetail._id = c.getInt(5);
						lstDetail.add(objDetail);
					} while (c.moveToNext());
				}
				c.close();
				objadAdapter.close();
				// Reached only if every step above completed; an exception skips it and leaves
				// code 0.
				bResp.setCode(1);
			} catch (Exception e) {
				e.printStackTrace();
				bResp.setCode(0);
			}
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
				// On failure the dialog is dismissed and the list stays empty, with no adapter
				// set.
				if (result.getCode() == 1) {
					chatlistAdapter = new ChatListAdapter(
							RestoreConversation.this, R.layout.chatitem,
							lstDetail);
					conversationListView.setAdapter(chatlistAdapter);
					// Multiple selection is handled by the adapter's own map, not by the
					// ListView's choice mode.
					conversationListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					conversationListView
							.setOnScrollListener(new AbsListView.OnScrollListener() {

								@Override
								public void onScrollStateChanged(AbsListView vItem, int scrollstate) {
									// Uses the date of the first visible row, so the title can
									// show which day is on screen while scrolling.
									cDisplaydate = lstDetail.get(fIndex).odate;

									Spannable span = Spannable.Factory.getInstance()
											.newSpannable(
													mRecipient + "\n"
															+ cDisplaydate);
									span.setSpan(new RelativeSizeSpan(0.8f),
											mRecipient.length()+1, span.length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									// While touch-scrolling or flinging the title shows
									// recipient and date. When idle it shows only the
									// recipient.
									if(scrollstate == SCROLL_STATE_FLING){
										setTitle(span);
									}else if(scrollstate == SCROLL_STATE_IDLE){
										setTitle(mRecipient);
									}else if(scrollstate == SCROLL_STATE_TOUCH_SCROLL){
										setTitle(span);
									}
								}

								@Override
								public void onScroll(AbsListView vItem,
										int firstVisibleItem, int visibleItemCount,
										int totalItemCount) {
									// This only records the index; the title changes in
									// onScrollStateChanged.
									fIndex = firstVisibleItem;
								}
							});
					conversationListView.setOnItemClickListener(RestoreConversation.this);
					conversationListView
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Returning true consumes the long press, so it does not also
									// fire onItemClick for the same touch.
									onListItemSelect(position);
									return true;
								}
							});
					// Jumps to the last row once loading is done; an empty conversation skips
					// this.
					if (lstDetail.size() > 0) {
						ListView lv = (ListView) findViewById(R.id.list_backupfiles);
						lv.setSelection(lstDetail.size() - 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
