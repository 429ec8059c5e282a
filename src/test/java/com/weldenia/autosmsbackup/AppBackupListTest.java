/*
 * Robolectric tests of AppBackupList, driven through its buttons and list rows. install and apk
 * build real APK files with the aapt tool and register them with the shadow package manager as
 * launchable apps. The backup tab therefore lists them next to this app, and a backup copies real
 * bytes. Backups land in AppBackup on external storage; the restore tab lists the .apk files there
 * and marks those whose package is installed. rows reads one text view of each laid-out row.
 */
package com.weldenia.autosmsbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenia.AppTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The App backup screen, with installed apps whose APKs are real files; a tall screen shows every row. */
@Config(qualifiers = "h800dp")
public class AppBackupListTest extends AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder the screen writes backups to and lists on the restore tab.
     */
    private final File backups = new File(Environment.getExternalStorageDirectory(), "AppBackup");

    @Test
    public void backupCopiesTheCheckedAppAndTheRestoreTabListsIt() throws Exception {
        File notes = install(tmp.getRoot(), "org.example.notes", "Notes", 3, 100, 0);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btn_appbackup).performClick();
        AppBackupList screen = Robolectric.buildActivity(AppBackupList.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Two rows: this app itself and Notes.
        waitFor(() -> rows(screen, R.id.text_name).size() == 2);

        // Backup rows show label_version, so Notes at version 3 appears as Notes_3. Row order is
        // not assumed, hence the index lookup.
        int row = rows(screen, R.id.text_name).indexOf("Notes_3");
        list(screen).getChildAt(row).findViewById(R.id.chk_backup).performClick();
        screen.findViewById(R.id.btn_backuprestore).performClick();
        waitFor(() -> rows(screen, R.id.text_isinstalledarchived).contains("Archived"));
        // With exactly two rows, 1 - row is the other app; it was not checked, so it is not marked
        // Archived.
        assertEquals("", rows(screen, R.id.text_isinstalledarchived).get(1 - row));
        assertEquals("Archived", rows(screen, R.id.text_isinstalledarchived).get(row));
        // The backup is a byte-for-byte copy of the installed APK, named label_version.apk, and no
        // other file is written.
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(backups, "Notes_3.apk").toPath()));
        assertEquals(1, backups.list().length);

        // The restore tab lists files by file name; Notes is installed, so its row reads
        // Installed.
        screen.findViewById(R.id.togg_restore).performClick();
        waitFor(() -> rows(screen, R.id.text_name).contains("Notes_3.apk"));
        assertEquals(1, rows(screen, R.id.text_name).size());
        assertEquals("Installed", rows(screen, R.id.text_isinstalledarchived).get(0));
    }

    @Test
    public void sortOrdersTheAppsByTimeNameAndSize() throws Exception {
        // Notes has no extra data and the earlier timestamp, while Calendar carries 700 KB and the
        // later one. Time, name and size therefore each give a different order.
        install(tmp.getRoot(), "org.example.notes", "Notes", 3, 0, 1577836800000L);
        install(tmp.getRoot(), "org.example.calendar", "Calendar", 2, 700, 1609459200000L);
        AppBackupList screen = Robolectric.buildActivity(AppBackupList.class).setup().get();
        waitFor(() -> rows(screen, R.id.text_name).size() == 3);

        // Expected orders for time, name and size in turn; in the size order Notes is smallest and
        // Calendar largest.
        String[][] orders = { { "Notes_3", "Calendar_2", "AutoSMSBackup_1" },
                { "AutoSMSBackup_1", "Calendar_2", "Notes_3" }, { "Notes_3", "AutoSMSBackup_1", "Calendar_2" } };
        int[] buttons = { R.id.btn_time, R.id.btn_name, R.id.btn_size };
        for (int i = 0; i < buttons.length; i++) {
            // On the backup tab this button opens the sort popup. The choice is tapped inside the
            // popup's content view, found as the latest popup window.
            screen.findViewById(R.id.btn_sortdelete).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(buttons[i]).performClick();
            // Idling lets the list redraw in the new order before its rows are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(orders[i]), rows(screen, R.id.text_name));
        }
    }

    @Test
    public void restoreOpensTheInstallerForEachCheckedApkAndDeleteRemovesThem() throws Exception {
        backups.mkdirs();
        // A copy of this app's own APK counts as installed. Gone_4 belongs to a package that was
        // never installed, so its row has an empty status.
        FileUtils.copyFile(new File(app.getApplicationInfo().sourceDir), new File(backups, "AutoSMSBackup_1.apk"));
        File gone = new File(backups, "Gone_4.apk");
        FileUtils.copyFile(apk(tmp.getRoot(), "org.example.gone", "Gone", 4, 0), gone);
        AppBackupList screen = Robolectric.buildActivity(AppBackupList.class).setup().get();
        // Only this app is installed, so the backup tab shows one row before the tab switch.
        waitFor(() -> rows(screen, R.id.text_name).size() == 1);
        screen.findViewById(R.id.togg_restore).performClick();
        waitFor(() -> rows(screen, R.id.text_name).size() == 2);
        int row = rows(screen, R.id.text_name).indexOf("Gone_4.apk");
        assertEquals("", rows(screen, R.id.text_isinstalledarchived).get(row));
        assertEquals("Installed", rows(screen, R.id.text_isinstalledarchived).get(1 - row));

        // Check all, then restore, starts one ACTION_VIEW with the package-archive MIME type for
        // each checked file. The loop below drains every started intent until both have arrived.
        screen.findViewById(R.id.btn_checkall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btn_backuprestore).performClick();
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;)
                started.add(next);
            return started.size() == 2;
        });
        Set<File> files = new HashSet<>();
        for (Intent intent : started) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            files.add(new File(intent.getData().getPath()));
        }
        assertEquals(Set.of(gone, new File(backups, "AutoSMSBackup_1.apk")), files);

        // A second check-all tap clears every check, so only the Gone row is checked before
        // restoring again.
        screen.findViewById(R.id.btn_checkall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list(screen).getChildAt(row).findViewById(R.id.chk_backup).performClick();
        screen.findViewById(R.id.btn_backuprestore).performClick();
        // Peeking leaves the intent in the queue for the next line to take.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(gone, new File(shadowOf(screen).getNextStartedActivity().getData().getPath()));

        // On the restore tab the same button deletes the checked files. Gone is still checked, so
        // it is removed, and no installer is started.
        screen.findViewById(R.id.btn_sortdelete).performClick();
        waitFor(() -> rows(screen, R.id.text_name).size() == 1);
        assertFalse(gone.exists());
        assertEquals(List.of("AutoSMSBackup_1.apk"), rows(screen, R.id.text_name));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void restoreTabLoadsBesideTheShownListAndSkipsAPartialApk() throws Exception {
        backups.mkdirs();
        // A file of only four bytes, named like a backup of Notes.
        FileUtils.writeByteArrayToFile(new File(backups, "Notes_3.apk"), new byte[] { 'P', 'K', 3, 4 });
        AppBackupList screen = Robolectric.buildActivity(AppBackupList.class).setup().get();
        waitFor(() -> rows(screen, R.id.text_name).size() == 1);
        List<Runnable> loads = new ArrayList<>();
        // Background parts of AsyncTasks go into loads instead of running, so the test decides
        // when the restore-tab load runs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        screen.findViewById(R.id.togg_restore).performClick();
        // Runs the load on the test thread; its result stays queued on the main looper until the
        // looper is idled.
        loads.get(0).run();
        // The load is done but not yet handed over: the shown row must still be in the adapter.
        assertEquals(list(screen).getCount(), list(screen).getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // After the hand-over the list is empty, because the four-byte file yields no row.
        assertEquals(0, list(screen).getCount());
    }

    /** Installs an app as Android would: an APK built by aapt, parsed, with a launcher activity. */
    public static File install(File dir, String pkg, String label, int version, int kb, long time) throws Exception {
        File apk = apk(dir, pkg, label, version, kb);
        // A time of 0 keeps the file's own modification time.
        if (time > 0)
            apk.setLastModified(time);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        // Pointing both source dirs at the built file gives the app a real APK path to read and
        // copy.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the package answer launcher intent queries as a
        // launchable app does.
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        return apk;
    }

    /** An APK of the given package with a launcher activity and kb KB of stored data. */
    private static File apk(File dir, String pkg, String label, int version, int kb) throws Exception {
        File src = new File(dir, pkg);
        new File(src, "assets").mkdirs();
        FileUtils.writeStringToFile(new File(src, "AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + version + "\"><application android:label=\"" + label
                + "\"><activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity></application></manifest>",
                "UTF-8");
        // The Random is seeded with kb, so equal sizes give identical bytes; kb 0 gives an empty
        // asset.
        byte[] data = new byte[kb * 1024];
        new Random(kb).nextBytes(data);
        FileUtils.writeByteArrayToFile(new File(src, "assets/data.bin"), data);
        File apk = new File(src, "base.apk");
        // The -0 bin option stores .bin files uncompressed, so the random data adds about kb KB to
        // the APK's size. The framework-res.apk path is the framework the manifest is linked
        // against, and an exit code of 0 is asserted.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-0", "bin", "-M", src + "/AndroidManifest.xml",
                "-A", src + "/assets", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private static ListView list(AppBackupList screen) {
        return (ListView) screen.findViewById(R.id.list_apps);
    }

    /** The given text of each row the list shows. */
    private static List<String> rows(AppBackupList screen, int id) {
        List<String> texts = new ArrayList<>();
        // Only laid-out children are read, not the adapter's full count.
        for (int i = 0; i < list(screen).getChildCount(); i++)
            texts.add(((TextView) list(screen).getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }
}
