package com.weldenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.weldenia.utills.PreferenceSetting;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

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
 * providers registered; PreferenceSetting's singleton must not outlive it. The static helpers put
 * messages, calls and contacts on the phone as other apps would, and wait for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Read when the test instance is constructed, so each instance holds the application
     * Robolectric set up for its test.
     */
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
        // The private static field store is reached by reflection and set to null. Without this, a
        // preferences object bound to the previous test's application would be reused.
        Field store = PreferenceSetting.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep each make the ten seconds. Each round first idles the main
        // looper, so posted callbacks such as an AsyncTask's result run before the condition is
        // checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** A message in content://sms, or its /inbox or /sent box; type null leaves it to the box. */
    public static void addSms(String uri, String address, String body, long date, Integer type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), values);
    }

    public static void addCall(String number, int type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** A contact with, unless null, a mobile number and a home e-mail, inserted as a contacts app does. */
    public static void addContact(String given, String family, String phone, String email) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The raw contact is inserted first with a null account type. The later operations refer
        // back to index 0, so their rows get this raw contact's new id.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
        // Phone and e-mail rows are added only for non-null arguments, typed mobile and home.
        if (phone != null)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        if (email != null)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, email).withValue(Email.TYPE, Email.TYPE_HOME).build());
        // All operations go in one batch, because the back references resolve only within the same
        // applyBatch call.
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }
}
