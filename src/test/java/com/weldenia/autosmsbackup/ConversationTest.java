/*
 * Drives the SMS backup screens end to end under Robolectric. Each test seeds the phone through
 * Backups and runs the SMS backup service so that one backup file exists. It then opens the backup
 * list and taps row 0's menu to reach the conversation viewer, the search screen or the restore
 * screen. Results are checked in the views, the clipboard, the chooser intents, the toasts and the
 * phone's own SMS table, which phoneMessages reads back. The backup is written before the list
 * opens so that the list has a row 0 to tap.
 */
package com.weldenia.autosmsbackup;

import static com.weldenia.autosmsbackup.Backups.backup;
import static com.weldenia.autosmsbackup.Backups.open;
import static com.weldenia.autosmsbackup.Backups.openList;
import static com.weldenia.autosmsbackup.Backups.openMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldenia.AppTestBase;
import com.weldenia.data.SMSDetail;
import com.weldenia.service.SMSBackupSDCardService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

public class ConversationTest extends AppTestBase {

    /**
     * Returns the text of the TextView with the given id inside one list row; the row must already
     * be laid out.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Calls the list's long-click listener directly instead of simulating a touch, passing the
     * position as the row id as well; the tests use a long press to mark a bubble before choosing
     * a copy, share, delete or restore menu entry.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    /**
     * Waits until the adapter is set, reports exactly count rows, and the list has laid out count
     * child views, so getChildAt works for every index below count. The conversation list and the
     * chat bubbles share the R.id.list_backupfiles id, so this one helper serves both.
     */
    private static ListView loaded(android.app.Activity screen, final int count) throws Exception {
        final ListView list = (ListView) screen.findViewById(R.id.list_backupfiles);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getChildCount() == count);
        return list;
    }

    @Test
    public void conversationsBubblesSelectionCopyShareAndDelete() throws Exception {
        Backups.addMessagesCallsAndContacts();
        File file = backup(SMSBackupSDCardService.class);
        BackupFileList screen = openList(R.id.togg_sms);
        ViewBackupFile conversations = open(screen, openMenu(screen, 0), R.id.btn_view, ViewBackupFile.class);
        // The rows are read in the background; until the UI thread takes them the list must not change.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Sleeps in 20 ms steps, at most 500 times (about ten seconds), while the main looper has
        // nothing queued. It stops once the background read posts its result, and the assertion
        // below then runs before that posted task does.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(20);
        ListView list = (ListView) conversations.findViewById(R.id.list_backupfiles);
        // ListView keeps its own item count from the last layout, so a mismatch with the adapter
        // means the adapter's data changed without passing through the UI thread.
        assertEquals("rows changed off the UI thread", list.getCount(), list.getAdapter().getCount());
        list = loaded(conversations, 2);
        // The first conversation holds two received messages and one sent reply; the draft stored
        // for 5559876 is not counted, so the second row reads (1).
        assertEquals("Ann Lee (3)", text(list.getChildAt(0), R.id.tv_recipient) + text(list.getChildAt(0), R.id.tv_count));
        assertEquals("Bob Ray (1)", text(list.getChildAt(1), R.id.tv_recipient) + text(list.getChildAt(1), R.id.tv_count));

        // Tapping a conversation only records the start of the chat screen; the test builds that
        // activity itself from the recorded intent.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(conversations).getNextStartedActivity();
        ActivityController<ViewConversation> controller = Robolectric.buildActivity(ViewConversation.class, intent).setup();
        ViewConversation chat = controller.get();
        // These are the first conversation's three messages in date order: two days before noon,
        // one day before noon, and one minute after that.
        ListView bubbles = loaded(chat, 3);
        assertTrue(text(bubbles.getChildAt(0), R.id.tv_message).startsWith("1+1=2\n\n"));
        // Bubble 1 starts a new day and shows its date row; bubble 2 comes one minute later on the
        // same day and hides it.
        assertEquals(View.VISIBLE, bubbles.getChildAt(1).findViewById(R.id.lay_datetime).getVisibility());
        assertEquals(View.GONE, bubbles.getChildAt(2).findViewById(R.id.lay_datetime).getVisibility());
        // Received messages get the ic_receive background and sent ones get ic_sent, checked
        // through the resource each drawable was built from.
        assertEquals(R.drawable.ic_receive, shadowOf(bubbles.getChildAt(1).findViewById(R.id.tv_message).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_sent, shadowOf(bubbles.getChildAt(2).findViewById(R.id.tv_message).getBackground()).getCreatedFromResId());

        // The long press marks bubble 1, and Copy puts its body on the clipboard with a trailing
        // newline.
        longPress(bubbles, 1);
        chat.getWindow().getDecorView().findViewById(R.id.menu_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("50% off today\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Only bubble 0's text reaches the share chooser, inside its EXTRA_INTENT, so the mark set
        // before the copy no longer counts.
        longPress(bubbles, 0);
        chat.getWindow().getDecorView().findViewById(R.id.menu_share).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals("1+1=2\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Deleting the sent reply removes it from the shown list at once; the backup file is
        // checked only after the chat screen is paused, stopped and destroyed.
        longPress(bubbles, 2);
        chat.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        loaded(chat, 2);
        controller.pause().stop().destroy();
        final List<SMSDetail> left = new ArrayList<SMSDetail>();
        // The file is read again until it yields three messages; a read that throws is treated as
        // a file still being rewritten and is retried.
        waitFor(() -> {
            left.clear();
            try {
                left.addAll(conversations.getMessages(file.getName()));
            } catch (Exception beingRewritten) {
                return false;
            }
            return left.size() == 3;
        });
        List<String> bodies = new ArrayList<String>();
        for (SMSDetail message : left)
            bodies.add(message.body);
        // The three left are the first conversation's two received messages and the second
        // conversation's one message; their order is not checked.
        assertTrue(bodies.toString(), bodies.contains("1+1=2") && bodies.contains("50% off today")
                && bodies.contains("Pizza tonight?"));
    }

    @Test
    public void searchFiltersByBodyAndTheTappedMessageOffersShareAndCopy() throws Exception {
        Backups.addMessagesCallsAndContacts();
        backup(SMSBackupSDCardService.class);
        BackupFileList screen = openList(R.id.togg_sms);
        SearchSMS search = open(screen, openMenu(screen, 0), R.id.btn_search, SearchSMS.class);
        final ListView list = (ListView) search.findViewById(R.id.list_searchsms);
        // All four backed-up messages are listed before filtering, and the draft is not among
        // them.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        ((EditText) search.findViewById(R.id.edit_search)).setText("PIZZA");
        // The upper-case query still matches "Pizza tonight?", so the filter ignores case; waiting
        // on the child count as well makes getChildAt(0) return the filtered row.
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertEquals("Pizza tonight?", text(list.getChildAt(0), R.id.tv_message));

        // Tapping a result opens a dialog with the full body and with Share and Copy buttons.
        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pizza tonight?", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        dialog.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(search).getNextStartedActivity();
        assertEquals("Pizza tonight?", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        dialog.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Pizza tonight?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Lists every SMS row on the phone, oldest first, as "type:body"; by the Telephony constants,
     * type 1 is inbox, 2 is sent and 3 is draft.
     */
    private static List<String> phoneMessages() {
        Cursor c = Backups.app().getContentResolver().query(Uri.parse("content://sms"), new String[] { "body", "type" },
                null, null, "date");
        List<String> messages = new ArrayList<String>();
        while (c.moveToNext())
            messages.add(c.getString(1) + ":" + c.getString(0));
        c.close();
        return messages;
    }

    /**
     * Opens the date picker behind the given button, sets it to the calendar day of time,
     * confirms, and runs the queued main-thread work so the screen has taken the date before the
     * next step. Only the day is used; the hour of time plays no part.
     */
    private static void pickDate(RestoreActivity restore, int button, long time) {
        restore.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses Restore and waits for a toast with exactly this text. Only the latest toast is
     * compared, so callers reset the toasts before expecting the same text twice; otherwise the
     * wait would pass at once on the old toast.
     */
    private static void restoreAndExpect(RestoreActivity restore, final String toast) throws Exception {
        restore.findViewById(R.id.btn_restore).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void restoreADateRangeOrAllWithTheDuplicateCheckOnceTheDefaultSmsApp() throws Exception {
        Backups.addMessagesCallsAndContacts();
        backup(SMSBackupSDCardService.class);
        // The phone is emptied after the backup, so phoneMessages shows only what the restore
        // writes.
        app.getContentResolver().delete(Uri.parse("content://sms"), null, null);
        // Another app is the default SMS app, so the first restore must ask for the switch before
        // it writes anything.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        BackupFileList screen = openList(R.id.togg_sms);
        RestoreActivity restore = open(screen, openMenu(screen, 0), R.id.btn_restore, RestoreActivity.class);

        restoreAndExpect(restore, "Choose a start date");
        pickDate(restore, R.id.btn_sdate, Backups.NOON - 2 * Backups.DAY);
        restoreAndExpect(restore, "Choose an end date");
        // An end date one day before the start date is refused.
        pickDate(restore, R.id.btn_edate, Backups.NOON - 3 * Backups.DAY);
        restoreAndExpect(restore, "The end date must come after the start date");
        pickDate(restore, R.id.btn_edate, Backups.NOON - Backups.DAY);

        // Confirming while another app is the default starts the system request to make this app
        // the default and stores the previous default in the preferences; no message is written
        // yet.
        restore.findViewById(R.id.btn_restore).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_restoreins), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = shadowOf(restore).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals(app.getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertEquals("com.android.messaging", pref().getDefaultSMSApp());
        assertEquals(0, phoneMessages().size());

        // With this app now the default, the range from two days before noon to one day before
        // noon restores three messages. The reply sent one minute after noon on the end day is
        // included, so the end day counts in full, and the message from three days before is left
        // out.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        restoreAndExpect(restore, "Messages restored");
        assertEquals("[1:1+1=2, 1:50% off today, 2:See you at noon]", phoneMessages().toString());

        // Restore-all hides the date fields. With the duplicate check on, only the one message not
        // yet on the phone is added, and it sorts first because it is the oldest.
        ShadowToast.reset();
        ((ToggleButton) restore.findViewById(R.id.togg_restore)).setChecked(true);
        ((ToggleButton) restore.findViewById(R.id.togg_chksms)).setChecked(true);
        assertEquals(View.GONE, restore.findViewById(R.id.lay_time).getVisibility());
        restoreAndExpect(restore, "Messages restored");
        assertEquals("[1:Pizza tonight?, 1:1+1=2, 1:50% off today, 2:See you at noon]", phoneMessages().toString());

        app.getContentResolver().delete(Uri.parse("content://sms"), null, null);
        ShadowToast.reset();
        ((ToggleButton) restore.findViewById(R.id.togg_restore)).setChecked(false);
        // Moving the start to the end's day makes a one-day range, and both buttons then show the
        // same day.
        pickDate(restore, R.id.btn_sdate, Backups.NOON - Backups.DAY);
        assertEquals(((Button) restore.findViewById(R.id.btn_sdate)).getText().toString(),
                ((Button) restore.findViewById(R.id.btn_edate)).getText().toString());
        // A one-day range is accepted and restores only that day's two messages.
        restoreAndExpect(restore, "Messages restored");
        assertEquals("[1:50% off today, 2:See you at noon]", phoneMessages().toString());
    }

    @Test
    public void rangeRestoreWithoutTheDuplicateCheckAddsMessagesThePhoneStillHolds() throws Exception {
        Backups.addMessagesCallsAndContacts();
        backup(SMSBackupSDCardService.class);
        // This app is already the default, so restoring writes at once without a confirmation
        // step.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        BackupFileList screen = openList(R.id.togg_sms);
        RestoreActivity restore = open(screen, openMenu(screen, 0), R.id.btn_restore, RestoreActivity.class);
        pickDate(restore, R.id.btn_sdate, Backups.NOON - Backups.DAY);
        pickDate(restore, R.id.btn_edate, Backups.NOON - Backups.DAY);
        restoreAndExpect(restore, "Messages restored");
        // Without the duplicate check, that day's received message and sent reply both appear
        // twice; the draft stays on the phone from the seed.
        assertEquals("[1:Pizza tonight?, 1:1+1=2, 1:50% off today, 1:50% off today, 2:See you at noon,"
                + " 2:See you at noon, 3:unsent draft]", phoneMessages().toString());
    }

    @Test
    public void selectedMessagesOfOneConversationAreRestoredAlone() throws Exception {
        Backups.addMessagesCallsAndContacts();
        backup(SMSBackupSDCardService.class);
        app.getContentResolver().delete(Uri.parse("content://sms"), null, null);
        // The phone is emptied, this app is the default, and the preferences name another app as
        // the earlier default to hand back to afterwards.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        pref().setDefaultSMSApp("com.android.messaging");
        BackupFileList screen = openList(R.id.togg_sms);
        RestoreActivity restore = open(screen, openMenu(screen, 0), R.id.btn_restore, RestoreActivity.class);
        // Restore-selected opens a conversation list; the test builds each following screen from
        // the intent it recorded.
        restore.findViewById(R.id.btn_restore_select).performClick();
        RestoreMessage conversations = Robolectric.buildActivity(RestoreMessage.class,
                shadowOf(restore).getNextStartedActivity()).setup().get();
        ListView list = loaded(conversations, 2);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(conversations).getNextStartedActivity();
        assertEquals(RestoreConversation.class.getName(), intent.getComponent().getClassName());
        RestoreConversation chat = Robolectric.buildActivity(RestoreConversation.class, intent).setup().get();
        ListView bubbles = loaded(chat, 3);
        // Bubbles 1 and 2 are the second received message and the sent reply, and only these two
        // are written.
        longPress(bubbles, 1);
        longPress(bubbles, 2);
        chat.getWindow().getDecorView().findViewById(R.id.menu_restore).performClick();

        assertEquals("[1:50% off today, 2:See you at noon]", phoneMessages().toString());
        // After restoring, the screen asks to give the default SMS role back to the app stored in
        // the preferences.
        Intent back = shadowOf(chat).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, back.getAction());
        assertEquals("com.android.messaging", back.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }
}
