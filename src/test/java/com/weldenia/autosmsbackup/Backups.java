package com.weldenia.autosmsbackup;

import static com.weldenia.AppTestBase.addCall;
import static com.weldenia.AppTestBase.addContact;
import static com.weldenia.AppTestBase.addSms;
import static com.weldenia.AppTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.weldenia.service.CallLogBackupSDCardService;
import com.weldenia.service.ContactBackupSDCardService;
import com.weldenia.service.SMSBackupSDCardService;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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

    /** Ann Lee (555-1234) wrote twice and got an answer; Bob Ray (555-9876) wrote once; one draft. */
    static void addMessagesCallsAndContacts() throws Exception {
        addContact("Ann", "Lee", "5551234", "ann@example.com");
        addContact("Bob", "Ray", "5559876", null);
        addSms("content://sms/inbox", "5551234", "1+1=2", NOON - 2 * DAY, null);
        addSms("content://sms/inbox", "5551234", "50% off today", NOON - DAY, null);
        addSms("content://sms/sent", "5551234", "See you at noon", NOON - DAY + 60000, null);
        addSms("content://sms/inbox", "5559876", "Pizza tonight?", NOON - 3 * DAY, null);
        addSms("content://sms", "5559876", "unsent draft", NOON, 3);
        addCall("5551234", CallLog.Calls.INCOMING_TYPE, NOON - 2 * DAY, 125);
        addCall("5559876", CallLog.Calls.OUTGOING_TYPE, NOON - DAY, 60);
        addCall("5551234", CallLog.Calls.MISSED_TYPE, NOON - 3 * DAY, 0);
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
        final ListView list = (ListView) screen.findViewById(R.id.list_backupfiles);
        waitFor(() -> list.getAdapter() != null);
        if (tab != R.id.togg_sms) {
            // The SMS tab's list, loaded on start, is replaced once the chosen tab's list is loaded.
            final Object smsTab = list.getAdapter();
            ((ToggleButton) screen.findViewById(tab)).performClick();
            waitFor(() -> list.getAdapter() != smsTab);
        }
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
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
