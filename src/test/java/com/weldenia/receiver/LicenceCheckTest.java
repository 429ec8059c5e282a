/*
 * Sends a connectivity-change broadcast and checks that it starts the license-check service. It
 * then runs that service and checks that it stops itself with the stored license value left at
 * "-".
 */
package com.weldenia.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.weldenia.AppTestBase;
import com.weldenia.service.CheckLiecenseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LicenceCheckTest extends AppTestBase {

    @Test
    public void onlineWhileUnlicensedAsksTheServerWhichRefuses() throws Exception {
        // Clears the services already recorded, so the next one read comes from this broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckLiecenseService.class.getName(), started.getComponent().getClassName());

        ServiceController<CheckLiecenseService> service =
                Robolectric.buildService(CheckLiecenseService.class, started).create().startCommand(0, 1);
        // The main looper is not idled here, so only work on another thread can stop the service;
        // 100 polls of 20 ms allow about 2 s.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
        assertEquals("-", pref().getLiecensedValue());
    }
}
