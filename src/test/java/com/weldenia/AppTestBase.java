package com.weldenia;

import android.app.Application;

import com.weldenia.utills.PreferenceSetting;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test runs on a fresh application; PreferenceSetting's singleton must not outlive it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();

    protected PreferenceSetting pref() {
        return PreferenceSetting.getInstance(app);
    }

    @After
    public void forgetPreferences() throws Exception {
        Field store = PreferenceSetting.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
    }
}
