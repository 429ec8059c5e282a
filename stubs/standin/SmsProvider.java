/*
 * Stand-in for Android's SMS provider (content://sms), which Robolectric lacks: an SQLite table of
 * messages. content://sms/inbox and content://sms/sent read and write type 1 and 2; query, insert
 * and delete take a selection as the real provider does.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps messages in one SQLite table; an inbox or sent path becomes a type condition.
 */
public class SmsProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "standin_sms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table sms (_id integer primary key autoincrement, thread_id integer,"
                        + " address text, date integer, type integer, body text, read integer default 0,"
                        + " locked integer default 0, service_center text, subject text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The box a uri names as a selection: inbox is type 1, sent type 2; null for all. */
    private static String box(Uri uri, String selection) {
        String folder = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        String type = "inbox".equals(folder) ? "type = 1" : "sent".equals(folder) ? "type = 2" : null;
        if (type == null)
            return selection;
        return selection == null ? type : type + " and (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query("sms", projection, box(uri, selection), selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Values are stored as given; Android's provider fills in a missing date and thread_id.
        ContentValues row = new ContentValues(values);
        String folder = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if ("inbox".equals(folder))
            row.put("type", 1);
        else if ("sent".equals(folder))
            row.put("type", 2);
        long id = helper.getWritableDatabase().insertWithOnConflict("sms", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("sms", box(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("sms", values, box(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android-dir/mms-sms";
    }
}
