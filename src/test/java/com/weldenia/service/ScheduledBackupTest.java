/*
 * Each test sets schedule preferences and provider rows, fires a schedule's broadcast and runs the
 * service it starts until that service stops itself. It then checks the backup folder, the
 * provider rows left, the stored times and the next alarm. The repeat values have four #-separated
 * fields. In these tests the third field governs old backup files and the fourth governs old
 * provider rows, and -1 removes all of them. The Dropbox tests steer the network through the Wi-Fi
 * and connectivity shadows.
 */
package com.weldenia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.weldenia.AppTestBase;
import com.weldenia.utills.Const;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The alarm's broadcast, through BackupReceiver, to the backup file, the providers' rows and the next alarm. */
public class ScheduledBackupTest extends AppTestBase {

    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /**
     * Taken when the test object is built, before any backup runs, so it is a lower bound for
     * every time the services store.
     */
    final long start = System.currentTimeMillis();
    final File dir = new File(Environment.getExternalStorageDirectory(), "AutoSMSBackup");

    @Test
    public void smsBackupKeepsInboxAndSentWithNamesPrunesOldFilesAndMessages() throws Exception {
        pref().setIsSMSScheduleON(true);
        pref().setSMSRepeat("2#Hour(s)#7#7");
        // 5550101 belongs to Ann Smith, so the backup should write her name in place of the
        // number.
        addContact("Ann", "Smith", "5550101", null);
        addSms("content://sms/inbox", "5550101", "Hello there & bye", start - HOUR, null);
        addSms("content://sms/sent", "5550199", "On my way", start - 2 * HOUR, null);
        addSms("content://sms", "5550101", "Unsent draft", start - HOUR, 3);
        addSms("content://sms", "5550101", "Old draft", start - 10 * DAY, 3);
        addSms("content://sms/inbox", "5550101", "Old one", start - 10 * DAY, null);
        // Names end in a millisecond time with as many digits as now, so the lexical sort in
        // backups puts this file before the one the run writes.
        String recent = file("sms_" + (start - DAY) + ".xml");
        file("sms_" + (start - 10 * DAY) + ".xml");
        String otherKind = file("contact_" + (start - 10 * DAY) + ".vcf");
        // This name has the sms_ prefix but no time in it, and pruning must leave it; the delete
        // below proves that, and removing it keeps it out of the count.
        String export = file("sms_Wed__16_Dec_2026_06_05_PM.csv");

        run("backup_action", SMSBackupSDCardService.class);

        assertTrue(new File(dir, export).delete());

        List<String> sms = backups("sms_");
        assertEquals(2, sms.size());
        assertEquals(recent, sms.get(0));
        assertTrue(new File(dir, otherKind).exists());
        String xml = FileUtils.readFileToString(new File(dir, sms.get(1)), "UTF-8");
        // Three messages: both inbox rows and the sent one, so the old inbox message is written
        // before it is pruned.
        assertEquals(3, StringUtils.countMatches(xml, "<message "));
        assertTrue(xml.contains("type=\"1\" ") && xml.contains("type=\"2\" "));
        // Bodies are URL-encoded, with a space as + and & as %26.
        assertTrue(xml.contains("number=\"Ann Smith\" body=\"Hello+there+%26+bye\""));
        assertTrue(xml.contains("number=\"5550199\" body=\"On+my+way\""));
        assertFalse(xml.contains("draft"));
        // Sorted by body; only the 10-day-old inbox message is gone.
        assertEquals(Arrays.asList("Hello there & bye", "Old draft", "On my way", "Unsent draft"), rows(Uri.parse("content://sms"), "body"));
        assertTrue(pref().getLastSMSBackup() >= start);
        assertNextAlarm("backup_action", pref().getNextSMSBackup(), 2 * HOUR);
    }

    @Test
    public void contactsBackupWritesEveryVCardAndDeletesAllContacts() throws Exception {
        pref().setIsContactScheduleON(true);
        // Fourth field -1: every contact is deleted after the backup. Third field 7: the
        // 10-day-old contact file is pruned.
        pref().setContactRepeat("1#Day(s)#7#-1");
        addContact("Ann", "Smith", "5550101", null);
        addContact("Bob", "Jones", "5550102", null);
        addContact("Ines", "Faro", null, "ines@example.com");
        // A second phone for raw contact 2, which the test expects to be Bob's. The phones view
        // then has two rows for Bob, yet the file must hold one card for him with both numbers.
        ContentValues second = new ContentValues();
        second.put(Data.RAW_CONTACT_ID, 2);
        second.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        second.put(Phone.NUMBER, "5550103");
        app.getContentResolver().insert(Data.CONTENT_URI, second);
        file("contact_" + (start - 10 * DAY) + ".vcf");

        run("backup_contact_action", ContactBackupSDCardService.class);

        List<String> files = backups("contact_");
        assertEquals(1, files.size());
        String vcf = FileUtils.readFileToString(new File(dir, files.get(0)), "UTF-8");
        // Three cards, including one for Ines, although she has no phone and so no row in the
        // phones view.
        assertEquals(3, StringUtils.countMatches(vcf, "BEGIN:VCARD"));
        assertTrue(vcf.contains("FN:Ann Smith") && vcf.contains("5550101"));
        assertEquals(1, StringUtils.countMatches(vcf, "FN:Bob Jones"));
        assertTrue(vcf.contains("5550102") && vcf.contains("5550103"));
        assertTrue(vcf.contains("FN:Ines Faro") && vcf.contains("ines@example.com"));
        assertEquals(0, rows(Contacts.CONTENT_URI, Contacts.LOOKUP_KEY).size());
        assertTrue(pref().getLastContactBackup() >= start);
        assertNextAlarm("backup_contact_action", pref().getNextContactBackup(), DAY);
    }

    @Test
    public void callLogBackupWritesTheCallsAndDeletesOldOnes() throws Exception {
        pref().setIsCallScheduleON(true);
        pref().setCallLogRepeat("30#Minute(s)#7#7");
        addContact("Ann", "Smith", "5550101", null);
        addCall("5550101", Calls.INCOMING_TYPE, start - HOUR, 125);
        addCall("5550177", Calls.OUTGOING_TYPE, start - 10 * DAY, 60);
        file("calllog_" + (start - 10 * DAY) + ".xml");

        run("backup_calllog_action", CallLogBackupSDCardService.class);

        List<String> files = backups("calllog_");
        assertEquals(1, files.size());
        String xml = FileUtils.readFileToString(new File(dir, files.get(0)), "UTF-8");
        assertEquals(2, StringUtils.countMatches(xml, "<calllog "));
        assertTrue(xml.contains("type=\"1\" date=\"" + (start - HOUR) + "\""));
        // 125 s appears as 2:5, minutes and seconds with no zero padding.
        assertTrue(xml.contains("durationtext=\"2:5\" displayname=\"Ann Smith\" number=\"5550101\""));
        // An unknown number is its own display name.
        assertTrue(xml.contains("displayname=\"5550177\" number=\"5550177\""));
        // Only the 10-day-old call is gone; the call an hour old is within the 7 days kept.
        assertEquals(Arrays.asList("5550101"), rows(Calls.CONTENT_URI, Calls.NUMBER));
        assertTrue(pref().getLastCallLogBackup() >= start);
        assertNextAlarm("backup_calllog_action", pref().getNextCallLogBackup(), 30 * 60000L);
    }

    @Test
    public void backupThatCannotBeWrittenDeletesNothingFromThePhone() throws Exception {
        pref().setIsSMSScheduleON(true);
        pref().setSMSRepeat("1#Day(s)#7#-1");
        pref().setIsContactScheduleON(true);
        pref().setContactRepeat("1#Day(s)#7#-1");
        pref().setIsCallScheduleON(true);
        pref().setCallLogRepeat("1#Day(s)#7#-1");
        addSms("content://sms/inbox", "5550101", "Keep me", start - HOUR, null);
        addContact("Ann", "Smith", "5550101", null);
        addCall("5550101", Calls.INCOMING_TYPE, start - HOUR, 60);
        // Replacing the folder with a plain file leaves the services nowhere to write. With -1 in
        // every fourth field, a successful run would have deleted every row.
        FileUtils.deleteDirectory(dir);
        assertTrue(dir.createNewFile()); // storage that takes no backup

        run("backup_action", SMSBackupSDCardService.class);
        run("backup_contact_action", ContactBackupSDCardService.class);
        run("backup_calllog_action", CallLogBackupSDCardService.class);

        assertEquals(1, rows(Uri.parse("content://sms"), "body").size());
        assertEquals(1, rows(Contacts.CONTENT_URI, Contacts.LOOKUP_KEY).size());
        assertEquals(1, rows(Calls.CONTENT_URI, Calls.NUMBER).size());
    }

    @Test
    public void anOlderVersionsRepeatValueStillStopsTheService() throws Exception {
        pref().setIsSMSScheduleON(true);
        // A value with no fourth field; the only check is that run sees the service stop itself.
        pref().setSMSRepeat("1#Day(s)#7");

        run("backup_action", SMSBackupSDCardService.class);
    }

    @Test
    public void dropboxBackupTurnsWifiOnWhenOfflineAndUploads() throws Exception {
        pref().setDropBoxIN(true);
        pref().setDropBoxON(true);
        pref().setAutoInternet(Const.INTERNET_TYPE_WIFI);
        pref().setIsSMSScheduleON(true);
        // -1 in both fields: after the upload, no local sms file and no message is left.
        pref().setSMSRepeat("1#Hour(s)#-1#-1");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and Wi-Fi off, the service has to switch Wi-Fi on and wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        addSms("content://sms/inbox", "5550101", "To the cloud", start - HOUR, null);
        file("sms_" + (start - DAY) + ".xml");
        String otherKind = file("calllog_" + (start - DAY) + ".xml");

        Service service = start("backup_action", SMSBackupService.class);
        // Polls up to 500 times at 20 ms, about 10 s, for work off the main thread to enable
        // Wi-Fi.
        for (int i = 0; i < 500 && !wifi.isWifiEnabled(); i++)
            Thread.sleep(20);
        assertTrue(wifi.isWifiEnabled());
        // Nothing is uploaded while the network is still down; list gives null because the folder
        // is not yet a directory.
        assertNull(dropbox().list());
        // Reporting a connected Wi-Fi network lets the waiting service go on to upload.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        awaitStop(service);

        String[] uploads = dropbox().list();
        assertEquals(1, uploads.length);
        assertTrue(uploads[0].startsWith("sms_"));
        assertTrue(FileUtils.readFileToString(new File(dropbox(), uploads[0]), "UTF-8").contains("To+the+cloud"));
        // The run's own sms file is gone too, while the call-log file of the same age stays.
        assertEquals(0, backups("sms_").size());
        assertTrue(new File(dir, otherKind).exists());
        assertEquals(0, rows(Uri.parse("content://sms"), "body").size());

        addContact("Ann", "Smith", "5550101", null);
        addCall("5550101", Calls.MISSED_TYPE, start - HOUR, 0);
        awaitStop(start("backup_contact_action", ContactBackupService.class));
        awaitStop(start("backup_calllog_action", CallLogBackupService.class));
        // One upload per kind: the sms file plus one contact file and one call-log file.
        assertEquals(3, dropbox().list().length);
        for (String prefix : new String[] { "contact_", "calllog_" }) {
            List<String> local = backups(prefix);
            // The newest local file, last in the sorted list, must have the same text as its
            // uploaded copy.
            String name = local.get(local.size() - 1);
            assertEquals(FileUtils.readFileToString(new File(dir, name), "UTF-8"),
                    FileUtils.readFileToString(new File(dropbox(), name), "UTF-8"));
        }
    }

    @Test
    public void offlineWithNoAutoInternetUploadsNothing() throws Exception {
        pref().setDropBoxIN(true);
        pref().setDropBoxON(true);
        // With no auto internet and no network, the file stays local, Wi-Fi stays off and nothing
        // is uploaded.
        pref().setAutoInternet(Const.INTERNET_TYPE_NONE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        run("backup_action", SMSBackupService.class);

        assertEquals(1, backups("sms_").size());
        assertFalse(wifi.isWifiEnabled());
        assertNull(dropbox().list());
    }

    @Test
    public void dropboxOnlyWhenLinkedAndOn() {
        String[] actions = { "backup_action", "backup_contact_action", "backup_calllog_action" };
        Class<?>[] sdCard = { SMSBackupSDCardService.class, ContactBackupSDCardService.class,
                CallLogBackupSDCardService.class };
        // Linked but off, then on but not linked: in both cases each action must start its SD-card
        // service.
        for (boolean linked : new boolean[] { true, false }) {
            pref().setDropBoxIN(linked);
            pref().setDropBoxON(!linked);
            for (int i = 0; i < actions.length; i++)
                assertEquals(sdCard[i].getName(), started(actions[i]).getComponent().getClassName());
        }
    }

    private Intent started(String action) {
        // Clears recorded starts, so the returned intent comes from this broadcast alone.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(action));
        // Runs the receiver, which the broadcast reaches through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private Service start(String action, Class<? extends Service> expected) {
        Intent intent = started(action);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Robolectric only records a started service, so the service is built from that intent,
        // and its create and start command are run here.
        return Robolectric.buildService(expected, intent).create().startCommand(0, 1).get();
    }

    private void awaitStop(Service service) throws InterruptedException {
        // Up to 500 rounds of 20 ms, idling the main looper each time so that work the service
        // posts back also runs.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void run(String action, Class<? extends Service> expected) throws InterruptedException {
        awaitStop(start(action, expected));
    }

    private void assertNextAlarm(String action, long next, long interval) {
        // The next time must lie one interval after some moment of the run; for a 2-hour interval
        // it is at least start plus 2 hours.
        assertTrue(next >= start + interval && next <= System.currentTimeMillis() + interval);
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(action, shadowOf(alarm.operation).getSavedIntent().getAction());
        // The armed alarm must match the stored time within 1000 ms.
        assertEquals(next, alarm.getTriggerAtMs(), 1000);
    }

    private File dropbox() {
        return standin.Dropbox.folder(app);
    }

    private String file(String name) throws Exception {
        // Creates the folder if needed; the assert fails if a name is used twice.
        dir.mkdirs();
        assertTrue(new File(dir, name).createNewFile());
        return name;
    }

    private List<String> backups(String prefix) {
        List<String> names = new ArrayList<>();
        for (String name : dir.list())
            if (name.startsWith(prefix))
                names.add(name);
        // Lexical order, which for timestamped names of equal length is oldest first.
        names.sort(null);
        return names;
    }

    private List<String> rows(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Ordered by the column itself, so the lists compare in value order.
        Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, column);
        while (c.moveToNext())
            values.add(c.getString(0));
        c.close();
        return values;
    }
}
