/*
 * Runs the application's start-up again over a prepared state and checks its effects on storage,
 * on stored values and on the license check. It then checks that each Home button opens its screen
 * and that Home sets up its ad view.
 */
package com.weldenia.autosmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.ads.AdView;
import com.weldenia.AppTestBase;
import com.weldenia.service.CheckLiecenseService;

import java.io.File;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void startMakesFoldersMarkerAndWidensOldValues() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        // The marker is read before start-up runs here, so it already exists; the equality checked
        // afterwards shows that start-up leaves an existing marker as it was.
        String markerTime = FileUtils.readFileToString(new File(sd, ".Downloaads/android.txt"), "UTF-8");
        // These values have one field fewer than start-up expects, and each gains a trailing 0
        // field: 2#Hour(s)#7 becomes 2#Hour(s)#7#0.
        pref().setSMSRepeat("2#Hour(s)#7");
        pref().setSMSIndex("1#2#3#4");
        Thread.sleep(2);
        app.onCreate();

        assertTrue(new File(sd, "AutoSMSBackup").isDirectory());
        assertTrue(new File(sd, "AppBackup").isDirectory());
        assertEquals(markerTime, FileUtils.readFileToString(new File(sd, ".Downloaads/android.txt"), "UTF-8"));
        assertEquals("2#Hour(s)#7#0", pref().getSMSRepeat());
        assertEquals("1#2#3#4#0", pref().getSMSIndex());
        assertEquals("-", pref().getLiecensedValue());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckLiecenseService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void launcherOpensEachScreenAndShowsAnAd() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        int[] buttons = { R.id.btn_schedule, R.id.btn_backups, R.id.btn_appbackup, R.id.btn_settings };
        Class<?>[] screens = { ScheduleBackup.class, BackupFileList.class, AppBackupList.class, Setting.class };
        // getNextStartedActivity takes the intent off the queue, so each round sees only the
        // screen its own click started.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        AdView ad = (AdView) home.findViewById(R.id.adView);
        // Idling 2.5 s of main-looper time lets any work that Home posted with a delay run before
        // the ad view is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNotNull(ad.getAdListener());
        assertNotNull(ad.getLastRequest());
    }
}
