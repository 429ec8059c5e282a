/*
 * Manages a local SQLite file, backup.db, with one table, smses, that stores copies of SMS
 * messages. open() must run before any other method, because it sets db, and close() releases it.
 * addSMSEntries writes SMSDetail lists in one transaction, and the query methods return raw
 * Cursors that the caller must close. restoreSMS does not read this database: it writes SMSDetail
 * objects straight into the system SMS content provider. Several methods append caller-built SQL
 * fragments to their queries, so those arguments must already be correctly formatted lists.
 */
package com.weldenia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.weldenia.data.SMSDetail;
import com.weldenia.utills.FunctionUtills;

import java.util.ArrayList;

public class BackpAdapter {
    private static final String DATABASE_NAME = "backup.db";
    public static final String DATABASE_TABLE_SMSES = "smses";

    public static final String KEY_ID = "_id";
    /**
     * "id" is the table's autoincrement primary key, while "_id" (KEY_SMS_UID and KEY_ID) holds
     * the message's own id as copied in.
     */
    public static final String KEY_SMS_ID = "id";
    public static final String KEY_SMS_RTIME = "readabletime";
    public static final String KEY_SMS_DATE = "date";
    public static final String KEY_SMS_ODATE = "odate";
    public static final String KEY_SMS_OTIME = "otime";
    public static final String KEY_SMS_UID = "_id";
    public static final String KEY_SMS_NUMBER = "number";

    public static final String KEY_SMS_BODY = "body";
    public static final String KEY_SMS_ADDRESS = "address";
    public static final String KEY_SMS_TYPE = "type";
    public static final String KEY_SMS_READ = "read";
    public static final String KEY_SMS_SUBJECT = "subject";
    public static final String KEY_SMS_SV = "service_center";
    public static final String KEY_SMS_LOCKED = "locked";


    private SQLiteDatabase db;

    private final Context context;

    private DBHelper dbHelper;

    /**
     * Builds only the helper; no database file is opened or created until open().
     */
    public BackpAdapter(Context _context) {
        this.context = _context;
        dbHelper = new DBHelper(context, DATABASE_NAME,
                null, DATABASE_VERSION);
    }

    /**
     * getWritableDatabase creates the file on first use and runs DBHelper.onCreate to build smses;
     * returning this allows new BackpAdapter(ctx).open().
     */
    public BackpAdapter open() throws SQLException {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Needs a prior open(), since db stays null until then.
     */
    public void close() {
        db.close();
    }

    public void restoreSMS(Context mContext, ArrayList<SMSDetail> lstSMSDetail) {
        for (SMSDetail objSMSDetailList : lstSMSDetail) {
            ContentValues values = new ContentValues();

            values.put(KEY_SMS_ADDRESS, FunctionUtills.join(objSMSDetailList.address.split(","), ";"));
            values.put(KEY_SMS_SV, objSMSDetailList.service_center);
            values.put(KEY_SMS_SUBJECT, objSMSDetailList.subject);
            values.put(KEY_SMS_BODY, objSMSDetailList.body);
            values.put(KEY_SMS_UID, objSMSDetailList._id);
            values.put(KEY_SMS_LOCKED, objSMSDetailList.locked);
            values.put(KEY_SMS_READ, objSMSDetailList.read);
            values.put(KEY_SMS_DATE, objSMSDetailList.date);
            values.put(KEY_SMS_TYPE, objSMSDetailList.type);
            mContext.getContentResolver().insert(Uri.parse("content://sms/"), values);

        }
    }

    /**
     * Maximum size in bytes that SQLite allows this database to grow to.
     */
    public long getMaxSize() {
        return db.getMaximumSize();
    }

    /**
     * Dropping and recreating the table also clears its AUTOINCREMENT counter, so new rows start
     * from id 1 again; any failure is printed and swallowed, so the caller gets no signal.
     */
    public void truncateSMSES() {
        try {
            db.execSQL("drop table smses");
            db.execSQL(DATABASE_CREATE_SMSES);
        } catch (Exception ce) {
            ce.printStackTrace();
        }

    }

    /**
     * ids is appended as is, so it must be a parenthesised list such as "(3,7)"; it matches the
     * copied message _id, not the autoincrement id.
     */
    public void deleteSMSEntries(String ids) {
        String sql = "delete from smses where _id in " + ids;
        db.execSQL(sql);
    }

    /**
     * The subquery finds the newest date for each number; the outer query keeps the rows carrying
     * one of those dates, giving the latest message per conversation, newest first.
     */
    public synchronized Cursor GetBackupDisplayEntries() {
        String sql = "select distinct address, body,number,readabletime,type from smses where date in (select max(date) from smses group by number) order by date desc";
        Cursor c = db.rawQuery(sql, null);
        return c;
    }

    /**
     * Reads count(*) from the single result row and closes the cursor itself.
     */
    public int GetBackupDisplayEntriesCount() {
        String sql = "select count(*) from smses where date in (select max(date) from smses group by number) order by date desc";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int intCount = c.getInt(0);
        c.close();
        return intCount;
    }

    /**
     * Returns every stored row, oldest date first, with ties ordered by address descending.
     */
    public synchronized Cursor GetSearchDisplayEntries() {
        String sql = "select body,number,readabletime,type from smses order by date , address desc";
        Cursor c = db.rawQuery(sql, null);
        return c;
    }

    /**
     * number is bound as a parameter and must match exactly.
     */
    public synchronized int GetSMSCountByNum(String number) {
        Cursor c = db.rawQuery("select count(*) as num from smses where number=?", new String[]{number});
        c.moveToFirst();
        int intReturn = c.getInt(0);
        c.close();
        return intReturn;
    }

    /**
     * date is a text column and the bounds are quoted, so the comparison is textual; it follows
     * numeric order only while all values have the same digit count, for example "999" sorts after
     * "1000".
     */
    public synchronized Cursor GetBackupDisplayEntriesByTimeStamp(long startDate, long endDate) {
        String sql = "select * from smses where  date between '" + startDate + "' and '" + endDate + "' order by date desc";
        Cursor c = db.rawQuery(sql, null);
        return c;
    }

    /**
     * Same list format as deleteSMSEntries, for example "(3,7)".
     */
    public synchronized Cursor GetRestoreEntriesByIds(String ids) {
        String sql = "select * from smses where _id in " + ids;
        Cursor c = db.rawQuery(sql, null);
        return c;
    }

    /**
     * address is appended as is, so it must be a parenthesised list of quoted strings such as
     * ('a','b').
     */
    public synchronized Cursor GetRestoreEntriesByAddress(String address) {
        String sql = "select * from smses where address in " + address + " order by address";
        Cursor c = db.rawQuery(sql, null);
        return c;
    }

    public synchronized Cursor GetAllSMS() {
        String sql = "select * from smses order by date,address desc";
        Cursor c = db.rawQuery(sql, null);
        return c;
    }

    public synchronized Cursor GetChatConversation(String number) {
        String sql = "select body,number,type,otime,odate,_id from smses where number=? order by date";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(number)});
        return c;
    }

    /**
     * The query is wrapped in % for a substring match; any % or _ inside it also act as wildcards.
     */
    public synchronized Cursor GetChatbySearch(String query) {
        String sql = "select body,number,readabletime from smses where body like ? order by date";
        Cursor c = db.rawQuery(sql, new String[]{"%" + query + "%"});
        return c;
    }

    /**
     * Returns before starting a transaction on null or empty input. The compiled statement is
     * reused, and each pass rebinds all 13 parameters. bindString rejects null, so address,
     * number, body, type, readTime, subject, service_center, odate and otime must be non-null. An
     * exception in any row skips setTransactionSuccessful, so the whole batch rolls back.
     */
    public void addSMSEntries(ArrayList<SMSDetail> lstSMSES) {
        try {
            if (lstSMSES == null || lstSMSES.size() == 0) {
                return;
            }
            db.beginTransaction();
            String sql = "Insert into smses (_id,address,number,body,type,readabletime,date,subject,read,service_center,locked,odate,otime) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteStatement insert = db.compileStatement(sql);
            for (SMSDetail objSMS : lstSMSES) {
                insert.bindLong(1, objSMS._id);
                insert.bindString(2, objSMS.address);
                insert.bindString(3, objSMS.number);
                insert.bindString(4, objSMS.body);
                insert.bindString(5, objSMS.type);
                insert.bindString(6, objSMS.readTime);
                // The long date is stored as text to match the column's declared type.
                insert.bindString(7, objSMS.date + "");
                insert.bindString(8, objSMS.subject);
                insert.bindLong(9, objSMS.read);
                insert.bindString(10, objSMS.service_center);
                insert.bindLong(11, objSMS.locked);
                insert.bindString(12, objSMS.odate);
                insert.bindString(13, objSMS.otime);
                insert.execute();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The check avoids calling endTransaction when the early return or a failure happened
            // before beginTransaction.
            if (db.inTransaction())
                db.endTransaction();
        }
    }

    /**
     * SQLiteOpenHelper calls onUpgrade only when this value is raised above the version stored in
     * the file.
     */
    private static final int DATABASE_VERSION = 1;
    static final String DATABASE_CREATE_SMSES = "create table "
            + DATABASE_TABLE_SMSES
            + " (id integer primary key autoincrement, _id integer , address text,number text,body text,type integer,readabletime text,date text,subject text,read integer,service_center text, locked integer,odate text,otime text)";

    /**
     * Opens backup.db lazily and creates smses the first time the file is made.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(DATABASE_CREATE_SMSES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {

            if (_newVersion <= _oldVersion) {
                onCreate(_db);
            }
        }


    }
}
