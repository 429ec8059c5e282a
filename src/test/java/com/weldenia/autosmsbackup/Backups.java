package com.weldenia.autosmsbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.weldenia.service.CallLogBackupSDCardService;
import com.weldenia.service.ContactBackupSDCardService;
import com.weldenia.service.SMSBackupSDCardService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The phone's messages, calls and contacts of the backup-screen tests, and backups made of them. */
final class Backups {

    static final long DAY = 24 * 60 * 60 * 1000L;
    /** Noon today: the messages and calls are dated whole days before it. */
    static final long NOON;

    static {
        java.util.Calendar noon = java.util.Calendar.getInstance();
        noon.set(java.util.Calendar.HOUR_OF_DAY, 12);
        noon.set(java.util.Calendar.MINUTE, 0);
        NOON = noon.getTimeInMillis();
    }

    private Backups() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "AutoSMSBackup");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Ann Lee (555-1234) wrote twice and got an answer; Bob Ray (555-9876) wrote once; one draft. */
    static void addMessagesCallsAndContacts() throws Exception {
        addContact("Ann", "Lee", "5551234", "ann@example.com");
        addContact("Bob", "Ray", "5559876", null);
        addSms("inbox", "5551234", "1+1=2", NOON - 2 * DAY);
        addSms("inbox", "5551234", "50% off today", NOON - DAY);
        addSms("sent", "5551234", "See you at noon", NOON - DAY + 60000);
        addSms("inbox", "5559876", "Pizza tonight?", NOON - 3 * DAY);
        ContentValues draft = new ContentValues();
        draft.put("address", "5559876");
        draft.put("body", "unsent draft");
        draft.put("date", NOON);
        draft.put("type", 3);
        app().getContentResolver().insert(Uri.parse("content://sms"), draft);
        addCall("5551234", CallLog.Calls.INCOMING_TYPE, 125, NOON - 2 * DAY);
        addCall("5559876", CallLog.Calls.OUTGOING_TYPE, 60, NOON - DAY);
        addCall("5551234", CallLog.Calls.MISSED_TYPE, 0, NOON - 3 * DAY);
    }

    static void addSms(String box, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        app().getContentResolver().insert(Uri.parse("content://sms/" + box), values);
    }

    static void addCall(String number, int type, long duration, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.DATE, date);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    static void addContact(String given, String family, String phone, String email) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        if (email != null)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, email).withValue(Email.TYPE, Email.TYPE_HOME).build());
        app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** Runs the backup service as the alarm's receiver starts it and returns the file it wrote. */
    static File backup(Class<? extends Service> service) throws Exception {
        final List<String> before = Arrays.asList(dir().exists() ? dir().list() : new String[0]);
        final ServiceController<? extends Service> controller =
                Robolectric.buildService(service, new Intent(app(), service)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        for (String name : dir().list())
            if (!before.contains(name))
                return new File(dir(), name);
        throw new AssertionError("no backup written");
    }

    static void backupAll() throws Exception {
        backup(SMSBackupSDCardService.class);
        backup(ContactBackupSDCardService.class);
        backup(CallLogBackupSDCardService.class);
    }

    /** The backup list, on the given tab, loaded. */
    static BackupFileList openList(int tab) throws Exception {
        final BackupFileList screen = Robolectric.buildActivity(BackupFileList.class).setup().get();
        if (tab != R.id.togg_sms)
            ((ToggleButton) screen.findViewById(tab)).performClick();
        final ListView list = (ListView) screen.findViewById(R.id.list_backupfiles);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return screen;
    }

    /** Taps a row of the backup list and returns its option menu. */
    static View openMenu(BackupFileList screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.list_backupfiles);
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps a menu entry and starts the screen it opens. */
    static <T extends Activity> T open(BackupFileList screen, View menu, int entry, Class<T> expected) {
        menu.findViewById(entry).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError(intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
