/*
 * Shows one recipient's backed-up SMS conversation as chat bubbles and lets the user select
 * messages to delete, share or copy. onCreate reads the recipient from the intent and starts
 * LoadConversation, which fills lstDetail off the UI thread and then attaches ChatListAdapter and
 * the scroll, click and long-click listeners. A long press starts an action mode, and
 * ActionModeCallback acts on the positions that the adapter's SparseBooleanArray marks as
 * selected. If any rows were deleted, onDestroy starts CreateAllMessageXMLTask, which reads every
 * stored message through GetAllMessage, serializes it with createAllMessageXML and overwrites the
 * backup file named in preferences.
 */
package com.weldenia.autosmsbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseBooleanArray;
import android.util.Xml;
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
import com.actionbarsherlock.view.MenuItem;
import com.weldenia.data.SMSDetail;
import com.weldenia.database.BackpAdapter;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.Const;
import com.weldenia.utills.PreferenceSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class ViewConversation extends BaseFragmentActivity implements AdapterView.OnItemClickListener {
    /**
     * Position of the first visible row. onScroll updates it and onScrollStateChanged reads it to
     * choose which date goes in the title.
     */
    int fIndex;
    /**
     * Date string last written by the scroll listener or by getView; it is only used to build the
     * title while scrolling.
     */
    String cDisplaydate;
    ListView conversationListView;
    String mRecipient;
    ChatListAdapter conversationAdapter;
    ArrayList<SMSDetail> lstDetail;
    /**
     * Set only after a delete has reached the database, so onDestroy rewrites the backup file only
     * when its contents changed.
     */
    boolean isDelete = false;
    /**
     * Name of the backup file under the AutoSMSBackup folder of external storage;
     * CreateAllMessageXMLTask overwrites this file.
     */
    String mFilename;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fIndex = 0;
        setContentView(R.layout.viewconversation);
        TextView tvInstruction = (TextView) findViewById(R.id.tv_inst);
        tvInstruction.setText(getResources().getString(R.string.text_chat_longlick));

        // The activity expects the recipient extra; with no extras at all, getExtras returns null
        // and this line throws.
        Bundle bun = getIntent().getExtras();
        mRecipient = bun.getString(Const.INTENT_EXTRA_RECIPIENT);

        conversationListView = (ListView) findViewById(R.id.list_backupfiles);
        lstDetail = new ArrayList<SMSDetail>();

        PreferenceSetting preferenceSetting = PreferenceSetting.getInstance(this);
        // Read once here, so a file name changed in preferences while this screen is open is not
        // picked up by the export in onDestroy.
        mFilename = preferenceSetting.getFileName();

        setTitle(mRecipient);

        // Loading runs on a background thread; the list stays without an adapter until
        // onPostExecute attaches one.
        new LoadConversation().execute();
    }

    /**
     * Loads the recipient's messages into lstDetail in the background and wires up the list on the
     * UI thread. BasicResponse code 1 means the load succeeded and 0 means it failed, and only
     * code 1 builds the adapter.
     */
    private class LoadConversation extends AsyncTask<Void, Void, BasicResponse> {

        private ProgressDialog dialog = new ProgressDialog(ViewConversation.this);

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            // Showing the dialog can throw if the activity window is gone; the exception is only
            // logged and loading still goes on.
            try {
                dialog.setMessage("Please wait...");
                dialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected BasicResponse doInBackground(Void... arg0) {

            BasicResponse bResp = new BasicResponse();
            try {
                BackpAdapter objadAdapter = new BackpAdapter(ViewConversation.this);
                objadAdapter.open();

                // The cursor is read by column position, not by name: 0 body, 1 number, 2 type, 3
                // otime, 4 odate, 5 _id. Changing the column order of GetChatConversation's query
                // breaks this mapping.
                Cursor c = objadAdapter.GetChatConversation(mRecipient);
                // A new list is assigned here rather than filling the one made in onCreate; the
                // adapter built later wraps this instance.
                lstDetail = new ArrayList<SMSDetail>();
                // An empty cursor skips the loop and still counts as success, which gives an empty
                // list with code 1.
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
                // On code 0 no adapter is set, so the list stays empty and none of the listeners
                // below are attached.
                if (result.getCode() == 1) {
                    conversationAdapter = new ChatListAdapter(ViewConversation.this, R.layout.chatitem, lstDetail);
                    conversationListView.setAdapter(conversationAdapter);
                    // Single choice mode only affects the ListView's own checked state;
                    // multi-selection is kept separately in the adapter's SparseBooleanArray.
                    conversationListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    conversationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            // While scrolling, show the date of the first visible message under the recipient
                            cDisplaydate = lstDetail.get(fIndex).odate;

                            // Title text is the recipient, a newline, then the date, for example
                            // "Ann\n12 Mar". The span covers only the part after the newline.
                            Spannable span = Spannable.Factory.getInstance().newSpannable(mRecipient + '\n' + cDisplaydate);

                            // The date starts at mRecipient.length() + 1, just past the newline,
                            // and is shown at 80% of the title's text size.
                            span.setSpan(new RelativeSizeSpan(0.8f), mRecipient.length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // Flinging and touch-scrolling show recipient plus date; idle restores the
                            // plain recipient title.
                            if (scrollState == SCROLL_STATE_FLING) {

                                setTitle(span);
                            } else if (scrollState == SCROLL_STATE_IDLE) {
                                setTitle(mRecipient);
                            } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                                setTitle(span);
                            }

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // The scroll listener depends on this being refreshed on every scroll
                            // so the title shows the date of the row currently at the top.
                            fIndex = firstVisibleItem;
                        }
                    });

                    // Plain taps only matter while an action mode is active; see onItemClick.
                    conversationListView.setOnItemClickListener(ViewConversation.this);
                    conversationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            // Returning true consumes the long press, so it does not also count as
                            // an item click.
                            onListItemSelect(position);
                            return true;
                        }
                    });

                    // Jumps to the last row so the conversation opens at its newest end; an empty
                    // list is skipped because position -1 is not valid.
                    if (lstDetail.size() > 0)
                        ((ListView) findViewById(R.id.list_backupfiles)).setSelection(lstDetail.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears lstDetail, then exports the whole database to XML only if a delete happened during
     * this visit. The export task reads from the database, not from lstDetail.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            lstDetail = null;
            if (isDelete) {

                new CreateAllMessageXMLTask().execute();
            }

        } catch (Exception ce) {
            ce.printStackTrace();
        }

    }

    /**
     * Adapter that draws each SMSDetail as a left or right bubble with a date header, and tracks
     * multi-selection in a SparseBooleanArray keyed by list position.
     */
    public class ChatListAdapter extends ArrayAdapter<SMSDetail> {

        Activity context;
        List<SMSDetail> messages;

        /**
         * Holds only selected positions with value true; selectView deletes unselected keys, so
         * size() equals the number of selected rows.
         */
        private SparseBooleanArray mSelectedItemsIds;

        public ChatListAdapter(Activity context, int resource, List<SMSDetail> messages) {
            super(context, resource, messages);
            mSelectedItemsIds = new SparseBooleanArray();
            this.context = context;
            this.messages = messages;
        }

        /**
         * Caches the child views of a recycled row so findViewById runs only once for each
         * inflated row.
         */
        private class ViewHolder {
            protected TextView tvMsg, tvDate;
            protected LinearLayout layDate;
        }

        /**
         * Reuses convertView when the list passes one in; otherwise it inflates chatitem and
         * stores a ViewHolder in its tag. Row data is read from the outer lstDetail by position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflator = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflator.inflate(R.layout.chatitem, null);
                viewHolder = new ViewHolder();
                viewHolder.tvMsg = (TextView) convertView.findViewById(R.id.tv_message);
                viewHolder.layDate = (LinearLayout) convertView.findViewById(R.id.lay_datetime);
                viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tv_datetime);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // New layout params are built on every call so a recycled row never keeps the gravity
            // of the message it showed before.
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.weight = 1.0f;

            // Type "1" is drawn as a received message: left-aligned with the receive background.
            // Any other type is drawn as sent: right-aligned with the sent background.
            if (lstDetail.get(position).type.equals("1")) {

                lparams.gravity = Gravity.LEFT;
                viewHolder.tvMsg.setBackgroundResource(R.drawable.ic_receive);
                viewHolder.tvMsg.setLayoutParams(lparams);

            } else {
                lparams.gravity = Gravity.RIGHT;
                viewHolder.tvMsg.setBackgroundResource(R.drawable.ic_sent);
                viewHolder.tvMsg.setLayoutParams(lparams);

            }
            // A date header is shown on the first row and on every row whose odate differs from
            // the row above, so each day's run of messages gets one header. The first row's header
            // is upper-cased; later headers are shown as stored.
            if (position == 0) {
                viewHolder.layDate.setVisibility(View.VISIBLE);
                viewHolder.tvDate.setText(lstDetail.get(position).odate.toUpperCase());
                cDisplaydate = lstDetail.get(position).odate.toUpperCase();

            } else {
                // For example, dates A, A, B show a header on rows 0 and 2 and hide it on row 1. A
                // recycled row must set GONE here, or an old header would stay visible.
                if (lstDetail.get(position - 1).odate.equals(lstDetail.get(position).odate))
                    viewHolder.layDate.setVisibility(View.GONE);
                else {
                    viewHolder.layDate.setVisibility(View.VISIBLE);
                    viewHolder.tvDate.setText(lstDetail.get(position).odate);
                    cDisplaydate = lstDetail.get(position).odate.toUpperCase();

                }
            }

            viewHolder.tvMsg.setText(lstDetail.get(position).body + "\n\n" + lstDetail.get(position).otime);
            // Bubble text is the body, two newlines, then the time, for example "Hi\n\n10:05".
            // With the body length 2, the body spans 0 to 2 and the time section spans 3 to the
            // end.
            Spannable span = Spannable.Factory.getInstance().newSpannable(
                    lstDetail.get(position).body + "\n\n" + lstDetail.get(position).otime);

            // Body text is white and aligned normally; the styling stops at the body's length, so
            // the newlines and the time are styled separately below.
            span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, lstDetail.get(position).body.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lstDetail.get(position).body.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The time section starts at body.length() + 1, which takes in the second newline.
            // Received messages get normal alignment in dark green; sent ones get opposite
            // alignment in dark blue.
            if (lstDetail.get(position).type.equals("1")) {
                span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), lstDetail.get(position).body.length() + 1,
                        span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.metro_green_dark)), lstDetail.get(position).body
                        .length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), lstDetail.get(position).body.length() + 1,
                        span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.metro_blue_dark)), lstDetail.get(position).body
                        .length() + 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The time section is drawn at 60% of the body's text size.
            span.setSpan(new RelativeSizeSpan(0.6f), lstDetail.get(position).body.length() + 1, span.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.tvMsg.setText(span);

            // Selected rows get a tinted background and all others are set to transparent, so a
            // recycled row does not keep an old highlight.
            convertView.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4 : Color.TRANSPARENT);

            return convertView;
        }

        /**
         * Appends to the same list the adapter wraps, refreshes the list and shows the list's text
         * in a toast.
         */
        @Override
        public void add(SMSDetail objChat) {
            messages.add(objChat);
            notifyDataSetChanged();
            Toast.makeText(context, messages.toString(), Toast.LENGTH_LONG).show();
        }

        /**
         * Removes by object and not by position; the list redraws at once, so the positions of
         * later rows shift down by one.
         */
        @Override
        public void remove(SMSDetail object) {
            messages.remove(object);
            notifyDataSetChanged();
        }

        public List<SMSDetail> getMessages() {
            return messages;
        }

        /***
         * Methods required for do selections, remove selections, etc.
         */

        // Toggle selection methods
        public void toggleSelection(int position) {
            // SparseBooleanArray.get returns false for a missing key, so an unselected position
            // becomes selected and a selected one is cleared.
            selectView(position, !mSelectedItemsIds.get(position));
        }

        // Remove selected selections
        public void removeSelection() {
            // A new empty array replaces the old one, so any reference that getSelectedIds handed
            // out before keeps the old selection.
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        // Put or delete selected position into SparseBooleanArray
        public void selectView(int position, boolean value) {
            // Unselected positions are removed rather than stored as false, which keeps
            // getSelectedCount equal to the number of highlighted rows.
            if (value)
                mSelectedItemsIds.put(position, value);
            else
                mSelectedItemsIds.delete(position);

            notifyDataSetChanged();
        }

        // Get number of selected selection
        public int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        // Get total selected selection
        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }

    }

    /**
     * Ignores taps until a long press has started selection mode; after that, each tap toggles
     * that row.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (mActionMode != null) {
            onListItemSelect(position);
        }

    }

    private ActionMode mActionMode;

    /**
     * Toggles one row, then keeps the action mode in step with the selection: it starts on the
     * first selected row and ends when the last row is cleared. When the mode stays open, its
     * title shows the count, for example "2 selected".
     */
    private void onListItemSelect(int position) {
        conversationAdapter.toggleSelection(position);
        boolean hasCheckedItems = conversationAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = startActionMode(new ActionModeCallback());
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(conversationAdapter.getSelectedCount()) + " selected");
    }

    /**
     * Handles the contextual menu shown while rows are selected. Each action reads the adapter's
     * selected positions, then finishes the mode, which clears the selection through
     * onDestroyActionMode.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate contextual menu
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // nothing to do
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // retrieve selected items
            SparseBooleanArray selected = conversationAdapter.getSelectedIds();
            switch (item.getItemId()) {
            case R.id.menu_delete:
                try {
                    SMSDetail selecteditem;
                    String strIds = "";
                    // SparseBooleanArray keeps keys in ascending order, so looping from the end
                    // removes the highest position first. Removing a lower row first would shift
                    // the rows above it and make the later keys point at the wrong messages.
                    for (int i = (selected.size() - 1); i >= 0; i--) {
                        if (selected.valueAt(i)) {
                            selecteditem = conversationAdapter.getItem(selected.keyAt(i));
                            conversationAdapter.remove(selecteditem);
                            // Collects database ids in removal order. For example, positions 2 and
                            // 5 with ids 7 and 12 give "12,7," here.
                            strIds += selecteditem._id + ",";
                        }
                    }
                    // The trailing comma is trimmed and the ids wrapped, giving "(12,7)" for
                    // deleteSMSEntries. If nothing was collected, no database call is made and
                    // isDelete is left unchanged.
                    if (strIds.length() > 0) {
                        strIds = strIds.substring(0, strIds.length() - 1);
                        strIds = "(" + strIds + ")";
                        BackpAdapter objAdapter = new BackpAdapter(ViewConversation.this);
                        objAdapter.open();
                        objAdapter.deleteSMSEntries(strIds);
                        objAdapter.close();
                        isDelete = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Finishing the mode clears the selection, so the now-stale position keys are not
                // reused after the rows have shifted.
                mode.finish(); // Action picked, so destroy the menu
                return true;

            case R.id.menu_share:
                try {
                    SMSDetail selecteditem;
                    String strSMS = "";
                    // Joins the selected bodies with one newline after each. Because the loop runs
                    // from the highest position down, the shared text lists the later messages
                    // first.
                    for (int i = (selected.size() - 1); i >= 0; i--) {
                        if (selected.valueAt(i)) {
                            selecteditem = conversationAdapter.getItem(selected.keyAt(i));
                            strSMS += selecteditem.body + "\n";

                        }
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, strSMS);
                    // Opens a system chooser so the user picks the app that receives the
                    // plain-text ACTION_SEND intent.
                    startActivity(Intent.createChooser(sendIntent, "Share..."));
                    mode.finish(); // Action picked, so destroy the menu
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            case R.id.menu_copy:
                try {
                    SMSDetail selecteditem;
                    String strSMS = "";
                    // Builds the copied text in the same highest-position-first order as share.
                    for (int i = (selected.size() - 1); i >= 0; i--) {
                        if (selected.valueAt(i)) {
                            selecteditem = conversationAdapter.getItem(selected.keyAt(i));
                            strSMS += selecteditem.body + "\n";

                        }
                    }
                    int sdk = Build.VERSION.SDK_INT;
                    // Before Honeycomb only the android.text ClipboardManager exists; from
                    // Honeycomb on, the android.content one is used with a plain-text ClipData.
                    if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(strSMS);
                        Toast.makeText(ViewConversation.this, R.string.text_copied, Toast.LENGTH_LONG).show();
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("text label", strSMS);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(ViewConversation.this, R.string.text_copied, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Unlike share, the mode is finished even when copying threw.
                mode.finish(); // Action picked, so destroy the menu
                return true;
            default:
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the highlight and nulls the field so the next long press can start a new
            // action mode.
            conversationAdapter.removeSelection();
            mActionMode = null;
        }
    }

    /**
     * Reads every stored SMS through GetAllSMS and keeps only rows whose type is 1 or 2, copying
     * each column by name into a new SMSDetail. An empty table gives an empty list.
     */
    private ArrayList<SMSDetail> GetAllMessage() {
        ArrayList<SMSDetail> objSMSDetailList = new ArrayList<SMSDetail>();

        BackpAdapter objadAdapter = new BackpAdapter(this);
        objadAdapter.open();

        SMSDetail objSMSDetail;
        Cursor c = objadAdapter.GetAllSMS();

        if (c.moveToFirst()) {
            do {
                // Rows with any other type value are skipped and do not appear in the exported
                // file.
                if (c.getInt(c.getColumnIndex("type")) == 1 || c.getInt(c.getColumnIndex("type")) == 2) {
                    objSMSDetail = new SMSDetail();
                    long smsDateInMillis = c.getLong(c.getColumnIndex("date"));

                    String mMessage = c.getString(c.getColumnIndex("body"));
                    int type = c.getInt(c.getColumnIndex("type"));

                    objSMSDetail.type = type + "";
                    objSMSDetail.body = mMessage;
                    objSMSDetail.odate = c.getString(c.getColumnIndex("odate"));
                    objSMSDetail.otime = c.getString(c.getColumnIndex("otime"));
                    objSMSDetail.readTime = c.getString(c.getColumnIndex("readabletime"));
                    objSMSDetail.locked = c.getInt(c.getColumnIndex("locked"));
                    objSMSDetail._id = c.getInt(c.getColumnIndex("_id"));
                    objSMSDetail.read = c.getInt(c.getColumnIndex("read"));
                    objSMSDetail.service_center = c.getString(c.getColumnIndex("service_center"));
                    objSMSDetail.subject = c.getString(c.getColumnIndex("subject"));
                    objSMSDetail.address = c.getString(c.getColumnIndex("address"));
                    objSMSDetail.number = c.getString(c.getColumnIndex("number"));
                    objSMSDetail.date = smsDateInMillis;
                    objSMSDetailList.add(objSMSDetail);

                }
            } while (c.moveToNext());
        }
        c.close();
        objadAdapter.close();

        return objSMSDetailList;

    }

    /**
     * Writes one message element per SMSDetail inside a messages root element, with every field
     * stored as an attribute. Any serializer error is logged and the method returns an empty
     * string.
     */
    private String createAllMessageXML(final List<SMSDetail> messages) {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // The stylesheet instruction is written as escaped text; the replace calls in the
            // return statement turn it back into markup.
            serializer.text("<?xml-stylesheet type=\"text/xsl\" href=\"dont_delete_messages.xsl\" ?>");
            serializer.startTag("", "messages");
            for (SMSDetail msg : messages) {
                serializer.startTag("", "message");
                serializer.attribute("", "type", msg.type);
                serializer.attribute("", "readabletime", msg.readTime);
                serializer.attribute("", "address", msg.address);
                serializer.attribute("", "number", msg.number);
                // Stored URL-encoded, as the backup service stores it, so every reader decodes it
                // back; the encoded body holds no angle brackets for the unescape step below.
                serializer.attribute("", "body", URLEncoder.encode(msg.body, "UTF-8"));
                // Fields joined with "" turn into strings, so a null subject or service_center is
                // written as the text "null".
                serializer.attribute("", "date", msg.date + "");
                serializer.attribute("", "otime", msg.otime + "");
                serializer.attribute("", "odate", msg.odate + "");
                serializer.attribute("", "_id", msg._id + "");
                serializer.attribute("", "read", msg.read + "");
                serializer.attribute("", "subject", msg.subject + "");
                serializer.attribute("", "service_center", msg.service_center + "");
                serializer.attribute("", "locked", msg.locked + "");
                serializer.endTag("", "message");
            }
            serializer.endTag("", "messages");
            serializer.endDocument();

            // The serializer escapes the angle brackets of the stylesheet instruction written as
            // text above, so they are turned back here to make it a real processing instruction.
            // A "<" that came from an attribute stays escaped.
            return writer.toString().replace("&lt;?xml-stylesheet", "<?xml-stylesheet").replace("&gt;", ">");
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Rewrites the backup file from the database after deletions. BasicResponse code 1 means the
     * file was written, 2 means there were no messages, and 0 means an error.
     */
    private class CreateAllMessageXMLTask extends AsyncTask<Void, Void, BasicResponse> {
        File file = null;

        @Override
        protected BasicResponse doInBackground(Void... arg0) {

            BasicResponse bResp = new BasicResponse();
            try {

                bResp.setCode(0);

                // If there are no messages to export, the existing file is left as it is and only
                // code 2 is reported.
                if (GetAllMessage().size() == 0) {
                    bResp.setCode(2);
                } else {
                    // GetAllMessage opens and queries the database a second time here, separate
                    // from the size check above.
                    String xmlString = createAllMessageXML(GetAllMessage());
                    file = new File(Environment.getExternalStorageDirectory() + "/AutoSMSBackup/" + mFilename);
                    // The old file is removed before the new content is written. If writing then
                    // fails, the file may be gone or left partly written, and the code falls to 0.
                    file.delete();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // String.getBytes() encodes with the platform's default charset, while the
                        // XML header declares UTF-8.
                        fos.write(xmlString.getBytes());
                    } finally {
                        fos.close();
                    }
                    bResp.setCode(1);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                bResp.setCode(0);
            }

            return bResp;
        }

        /**
         * The result code is not shown to the user, because this task starts only from onDestroy.
         */
        @Override
        protected void onPostExecute(BasicResponse result) {
        }
    }
}
