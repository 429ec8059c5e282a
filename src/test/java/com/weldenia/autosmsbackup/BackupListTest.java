/*
 * Robolectric tests of the backup list screen, BackupFileList, and the screens reached from its
 * per-file menu. Each test seeds messages, calls and contacts, then runs the SD-card backup
 * services through the Backups helpers to write real files. It then opens a tab and its menu and
 * checks what view, restore, delete and export do to the files, the providers and the started
 * intents. time reads a backup's timestamp back out of its file name, so listed times can be
 * compared.
 */
package com.weldenia.autosmsbackup;

import static com.weldenia.autosmsbackup.Backups.backup;
import static com.weldenia.autosmsbackup.Backups.dir;
import static com.weldenia.autosmsbackup.Backups.open;
import static com.weldenia.autosmsbackup.Backups.openList;
import static com.weldenia.autosmsbackup.Backups.openMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldenia.AppTestBase;
import com.weldenia.service.CallLogBackupSDCardService;
import com.weldenia.service.ContactBackupSDCardService;
import com.weldenia.service.SMSBackupSDCardService;
import com.weldenia.utills.FunctionUtills;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class BackupListTest extends AppTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * File names end in _<millis> plus a four-character extension; e.g. calllog_1000.xml loses
     * .xml to give calllog_1000, and the part after the underscore parses to 1000.
     */
    private static long time(File backup) {
        return Long.parseLong(backup.getName().substring(0, backup.getName().length() - 4).split("_")[1]);
    }

    @Test
    public void tabsListTheBackupsWithMenusThatFitTheKindAndDeleteRemovesOne() throws Exception {
        Backups.addMessagesCallsAndContacts();
        File sms = backup(SMSBackupSDCardService.class);
        File contacts = backup(ContactBackupSDCardService.class);
        backup(CallLogBackupSDCardService.class);

        BackupFileList screen = openList(R.id.togg_sms);
        ListView list = (ListView) screen.findViewById(R.id.list_backupfiles);
        assertEquals(1, list.getCount());
        // The row shows the file-name time, formatted by convertMillSecondsToDate for the app's
        // context.
        assertEquals(FunctionUtills.convertMillSecondsToDate(app, time(sms)), text(list.getChildAt(0), R.id.text_time));
        View menu = openMenu(screen, 0);
        // An SMS backup's menu offers all five entries.
        for (int entry : new int[] { R.id.btn_view, R.id.btn_delete, R.id.btn_search, R.id.btn_restore, R.id.btn_export })
            assertEquals(View.VISIBLE, menu.findViewById(entry).getVisibility());

        screen = openList(R.id.togg_contacts);
        assertEquals(FunctionUtills.convertMillSecondsToDate(app, time(contacts)),
                text(((ListView) screen.findViewById(R.id.list_backupfiles)).getChildAt(0), R.id.text_time));
        menu = openMenu(screen, 0);
        // A contacts backup can't be viewed or searched; a call-log backup can be viewed but not
        // searched.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_view).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_search).getVisibility());

        screen = openList(R.id.togg_callhistory);
        menu = openMenu(screen, 0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_view).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_search).getVisibility());

        screen = openList(R.id.togg_sms);
        // Deleting removes only that file and its row, so the contacts backup stays.
        openMenu(screen, 0).findViewById(R.id.btn_delete).performClick();
        assertFalse(sms.exists());
        assertEquals(0, ((ListView) screen.findViewById(R.id.list_backupfiles)).getCount());
        assertTrue(contacts.exists());
    }

    @Test
    public void anotherTabsFilesReachTheListOnlyOnTheUiThread() throws Exception {
        Backups.addMessagesCallsAndContacts();
        backup(SMSBackupSDCardService.class);
        BackupFileList screen = openList(R.id.togg_sms);
        ListView list = (ListView) screen.findViewById(R.id.list_backupfiles);
        List<Runnable> loads = new ArrayList<Runnable>();
        // Background loads are captured instead of run, so the contacts tab's load is driven by
        // hand.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ((ToggleButton) screen.findViewById(R.id.togg_contacts)).performClick();
        // Runs the contacts load on the test thread; its result waits on the main looper.
        loads.get(0).run();
        // The load is done but not yet handed over: the shown row must still be in the adapter.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the result is handed over, the list is empty, because the contacts tab has no
        // backups.
        assertEquals(0, list.getCount());
    }

    @Test
    public void callLogBackupShowsEachCallWithItsTypeDurationAndTime() throws Exception {
        Backups.addMessagesCallsAndContacts();
        backup(CallLogBackupSDCardService.class);
        BackupFileList screen = openList(R.id.togg_callhistory);
        ViewCallLog calls = open(screen, openMenu(screen, 0), R.id.btn_view, ViewCallLog.class);
        final ListView list = (ListView) calls.findViewById(R.id.list_backupfiles);
        // Waits for the adapter and for the three calls in the backup to be laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        View first = list.getChildAt(0);
        // Rows show the contact's name for the number, with a trailing space here, and the
        // duration text.
        assertEquals("Bob Ray ", text(first, R.id.tv_recipient));
        assertEquals("1:0", text(first, R.id.tv_message));
        // Icons are checked by the resource id each drawable was created from: outgoing, then
        // incoming, then missed.
        assertEquals(android.R.drawable.sym_call_outgoing,
                shadowOf(((android.widget.ImageView) first.findViewById(R.id.img_contact)).getDrawable()).getCreatedFromResId());
        assertEquals("2:5", text(list.getChildAt(1), R.id.tv_message));
        assertEquals(android.R.drawable.sym_call_incoming,
                shadowOf(((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.img_contact)).getDrawable()).getCreatedFromResId());
        assertEquals(android.R.drawable.sym_call_missed,
                shadowOf(((android.widget.ImageView) list.getChildAt(2).findViewById(R.id.img_contact)).getDrawable()).getCreatedFromResId());
        assertTrue(text(first, R.id.tv_date).length() > 0);
    }

    @Test
    public void contactsAreRestoredFromTheVcfWithNamesNumbersAndEmails() throws Exception {
        Backups.addMessagesCallsAndContacts();
        backup(ContactBackupSDCardService.class);
        // Both contacts are deleted by lookup keys 1 and 2, so the restore must recreate them from
        // the VCF.
        for (String key : new String[] { "1", "2" })
            app.getContentResolver().delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key), null, null);

        BackupFileList screen = openList(R.id.togg_contacts);
        openMenu(screen, 0).findViewById(R.id.btn_restore).performClick();
        // The toast marks the end of the restore, which runs in the background.
        waitFor(() -> "Contacts restored".equals(ShadowToast.getTextOfLatestToast()));
        Cursor phones = app.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.LOOKUP_KEY, Phone.TYPE }, null, null, Phone.NUMBER);
        assertEquals(2, phones.getCount());
        phones.moveToFirst();
        assertEquals("Ann Lee", phones.getString(0));
        assertEquals("5551234", phones.getString(1));
        assertEquals(Phone.TYPE_MOBILE, phones.getInt(3));
        // The e-mail is checked through the restored contact's vCard export, reached by its lookup
        // key.
        String vcard = IOUtils.toString(app.getContentResolver().openInputStream(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, phones.getString(2))), "UTF-8");
        assertTrue(vcard, vcard.contains("ann@example.com"));
        phones.moveToNext();
        assertEquals("Bob Ray", phones.getString(0));
        phones.close();
    }

    @Test
    public void aContactsPhotoIsRestored() throws Exception {
        Backups.addMessagesCallsAndContacts();
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.RAW_CONTACT_ID, 1);
        photo.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        // Four arbitrary bytes serve as the photo of raw contact 1 before the backup is made.
        photo.put(Photo.PHOTO, new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
        backup(ContactBackupSDCardService.class);
        // The contact under lookup key 1 is deleted, so it is recreated from the backup.
        app.getContentResolver().delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "1"), null, null);

        BackupFileList screen = openList(R.id.togg_contacts);
        openMenu(screen, 0).findViewById(R.id.btn_restore).performClick();
        waitFor(() -> "Contacts restored".equals(ShadowToast.getTextOfLatestToast()));
        Cursor ann = app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.LOOKUP_KEY },
                Phone.NUMBER + " = ?", new String[] { "5551234" }, null);
        ann.moveToFirst();
        String vcard = IOUtils.toString(app.getContentResolver().openInputStream(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, ann.getString(0))), "UTF-8");
        ann.close();
        // The recreated contact's vCard carries a PHOTO property.
        assertTrue(vcard, vcard.contains("PHOTO"));
    }

    @Test
    public void callLogRestoreSkipsCallsAlreadyInTheLog() throws Exception {
        Backups.addMessagesCallsAndContacts();
        backup(CallLogBackupSDCardService.class);
        // Only missed calls are deleted. The restore must add them back while skipping the calls
        // still in the log.
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ?",
                new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE) });

        BackupFileList screen = openList(R.id.togg_callhistory);
        openMenu(screen, 0).findViewById(R.id.btn_restore).performClick();
        waitFor(() -> "Call log restored".equals(ShadowToast.getTextOfLatestToast()));
        Cursor calls = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION }, null, null,
                CallLog.Calls.DATE);
        // Three rows mean nothing was duplicated; ordered by date, the first is the missed call
        // from 5551234.
        assertEquals(3, calls.getCount());
        calls.moveToFirst();
        assertEquals(CallLog.Calls.MISSED_TYPE, calls.getInt(1));
        assertEquals("5551234", calls.getString(0));
        calls.close();
    }

    /** Taps Done with the formats chosen and returns the files the share names. */
    private static List<File> share(ExportScreen export, boolean csv, boolean html) throws Exception {
        ((ToggleButton) export.findViewById(R.id.togg_csv)).setChecked(csv);
        ((ToggleButton) export.findViewById(R.id.togg_html)).setChecked(html);
        export.findViewById(R.id.btn_done).performClick();
        // A one-element array lets the lambda store the intent it takes from the queue.
        final Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(export).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent[0].getAction());
        List<File> files = new ArrayList<File>();
        // Every stream URI must name a file that exists, kept in the order the share lists them.
        for (Parcelable uri : sent[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            File file = new File(((Uri) uri).getPath());
            assertTrue(file + " is shared but missing", file.isFile());
            files.add(file);
        }
        return files;
    }

    @Test
    public void exportSharesTheCsvAndOrHtmlFilesItWrote() throws Exception {
        Backups.addMessagesCallsAndContacts();
        File sms = backup(SMSBackupSDCardService.class);
        File calls = backup(CallLogBackupSDCardService.class);
        File contacts = backup(ContactBackupSDCardService.class);

        BackupFileList screen = openList(R.id.togg_sms);
        ExportScreen export = open(screen, openMenu(screen, 0), R.id.btn_export, ExportScreen.class);
        // With neither format on, Done only shows a toast.
        export.findViewById(R.id.btn_done).performClick();
        assertEquals("Choose CSV, HTML or both", ShadowToast.getTextOfLatestToast());
        // HTML alone shares the messages stylesheet and then the XML backup itself.
        assertEquals(Arrays.asList(new File(dir(), "dont_delete_messages.xsl"), sms), share(export, false, true));
        List<File> both = share(export, true, true);
        // With both formats, a CSV file comes first, followed by the stylesheet and the XML.
        assertEquals(Arrays.asList(new File(dir(), "dont_delete_messages.xsl"), sms), both.subList(1, 3));
        String csv = FileUtils.readFileToString(both.get(0), "UTF-8");
        assertTrue(csv, csv.startsWith("\"Type\",\"Time\",\"Number\",\"Contact\",\"Message\""));
        assertTrue(csv, csv.contains("\"Received\"") && csv.contains("\"Sent\"") && csv.contains("\"Ann Lee\""));
        // Bodies containing + and % appear in the CSV as written.
        assertTrue(csv, csv.contains("\"1+1=2\"") && csv.contains("\"50% off today\""));
        StringWriter page = new StringWriter();
        // Applying the shared stylesheet to the backup shows each body kept URL-encoded in its
        // cell, 1+1=2 as 1%2B1%3D2. The page's script decodes it with decodeURIComponent after
        // turning + into spaces.
        TransformerFactory.newInstance().newTransformer(new StreamSource(both.get(1)))
                .transform(new StreamSource(sms), new StreamResult(page));
        assertTrue(page.toString(), page.toString().contains("<td class=\"body\">1%2B1%3D2</td>")
                && page.toString().contains("decodeURIComponent(cells[i].textContent.replace(/\\+/g, ' '))"));
        // CSV alone shares one file.
        assertEquals(1, share(export, true, false).size());

        screen = openList(R.id.togg_callhistory);
        export = open(screen, openMenu(screen, 0), R.id.btn_export, ExportScreen.class);
        // Call-log exports use their own stylesheet, and their CSV labels call types as Dialled
        // and Missed.
        assertEquals(Arrays.asList(new File(dir(), "dont_delete_calllogs.xsl"), calls), share(export, false, true));
        String callCsv = FileUtils.readFileToString(share(export, true, false).get(0), "UTF-8");
        assertTrue(callCsv, callCsv.contains("\"Dialled\"") && callCsv.contains("\"Missed\""));

        screen = openList(R.id.togg_contacts);
        // A contacts export goes straight to a share of the VCF file, with no export screen.
        openMenu(screen, 0).findViewById(R.id.btn_export).performClick();
        Intent vcf = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, vcf.getAction());
        assertEquals(Uri.fromFile(contacts), vcf.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
    }

    @Test
    public void callLogPruningPassesOverTheExportedStylesheet() throws Exception {
        // The directory and the call-log stylesheet exist before the backup, so pruning runs over
        // a folder that holds the stylesheet.
        FunctionUtills.createDIR();
        FunctionUtills.createXSLFile(app.getAssets().open("calllogs.xsl"), "dont_delete_calllogs.xsl");
        // An old backup, named with a time nine days before Backups.NOON.
        File old = new File(dir(), "calllog_" + (Backups.NOON - 9 * Backups.DAY) + ".xml");
        FileUtils.writeStringToFile(old, "<calllogs/>", "UTF-8");
        // One call nine days old and one a day old.
        addCall("5551234", CallLog.Calls.INCOMING_TYPE, Backups.NOON - 9 * Backups.DAY, 5);
        addCall("5551234", CallLog.Calls.INCOMING_TYPE, Backups.NOON - Backups.DAY, 5);
        pref().setIsCallScheduleON(true);
        // With the schedule on and this repeat setting, the backup removes the nine-day-old file
        // and call. It keeps the new backup, the stylesheet and the one-day-old call.
        pref().setCallLogRepeat("1#Day(s)#7#7");

        File made = backup(CallLogBackupSDCardService.class);
        assertFalse(old.exists());
        assertTrue(made.exists());
        assertTrue(new File(dir(), "dont_delete_calllogs.xsl").exists());
        Cursor left = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        assertEquals(1, left.getCount());
        left.close();
    }
}
