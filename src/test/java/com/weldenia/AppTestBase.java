package com.weldenia;

import android.app.Application;

import com.weldenia.utills.PreferenceSetting;

import java.lang.reflect.Field;

import standin.CallLogProvider;
import standin.ContactsProvider;
import standin.SmsProvider;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test runs on a fresh application, with the stand-ins for Android's SMS, call-log and contacts
 * providers registered; PreferenceSetting's singleton must not outlive it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();

    protected PreferenceSetting pref() {
        return PreferenceSetting.getInstance(app);
    }

    @Before
    public void registerProviders() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void forgetPreferences() throws Exception {
        Field store = PreferenceSetting.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
    }
}
