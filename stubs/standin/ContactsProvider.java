/*
 * Stand-in for Android's contacts provider (com.android.contacts), which Robolectric lacks: SQLite
 * tables of raw contacts and their data rows (names, phones, e-mails, photos), one contact per raw
 * contact, whose lookup key is its id. It serves the phones (Phone.CONTENT_URI), the contacts
 * (Contacts.CONTENT_URI), a contact's vCard (Contacts.CONTENT_VCARD_URI/<key>, written by ez-vcard,
 * with its declared length), PhoneLookup by number, delete by lookup key, and inserts of RawContacts
 * and Data rows (also through applyBatch).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1, DATA = 2, PHONES = 3, CONTACTS = 4, LOOKUP = 5, VCARD = 6,
            PHONE_LOOKUP = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(authority, "contacts/as_vcard/*", VCARD);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "standin_contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table raw_contacts (_id integer primary key autoincrement, account_type text,"
                        + " account_name text)");
                db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer,"
                        + " mimetype text, is_primary integer default 0, data1 text, data2 text, data3 text,"
                        + " data7 text, data15 blob)");
                db.execSQL("create view contacts as select r._id as _id, cast(r._id as text) as lookup,"
                        + " (select trim(coalesce(n.data1, coalesce(n.data2, '') || ' ' || coalesce(n.data3, '')))"
                        + " from data n where n.raw_contact_id = r._id and n.mimetype = '"
                        + StructuredName.CONTENT_ITEM_TYPE + "') as display_name from raw_contacts r");
                db.execSQL("create view phones as select d._id as _id, c._id as contact_id, c.lookup as lookup,"
                        + " c.display_name as display_name, d.data1 as data1, d.data2 as data2,"
                        + " d.is_primary as is_primary from data d join contacts c on c._id = d.raw_contact_id"
                        + " where d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
        case PHONES:
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        case CONTACTS:
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        case PHONE_LOOKUP:
            String[] columns = projection != null ? projection : new String[] { "_id", "display_name" };
            MatrixCursor result = new MatrixCursor(columns);
            Cursor phones = db.query("phones", new String[] { "contact_id", "display_name", "data1" }, null, null,
                    null, null, null);
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(2), uri.getLastPathSegment())) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++)
                        row[i] = "display_name".equals(columns[i]) ? phones.getString(1)
                                : "number".equals(columns[i]) ? phones.getString(2) : phones.getLong(0);
                    result.addRow(row);
                }
            }
            phones.close();
            return result;
        // Raw-contact and data uris cannot be queried in this stub, though Android's provider
        // serves both.
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != RAW_CONTACTS && match != DATA)
            throw new IllegalArgumentException("Unknown uri " + uri);
        long id = helper.getWritableDatabase().insert(match == RAW_CONTACTS ? "raw_contacts" : "data", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only a lookup uri can delete here; Android's provider also deletes through its contacts,
        // raw-contacts and data uris, which throw in this stub.
        if (MATCHER.match(uri) != LOOKUP)
            throw new IllegalArgumentException("Unknown uri " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] key = { uri.getLastPathSegment() };
        db.delete("data", "raw_contact_id = ?", key);
        return db.delete("raw_contacts", "_id = ?", key);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != VCARD)
            throw new FileNotFoundException(uri.toString());
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            FileUtils.writeStringToFile(file, vCard(uri.getLastPathSegment()), "UTF-8");
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /** The contact's name, phones, e-mails and photo as a vCard 2.1. */
    private String vCard(String lookupKey) throws FileNotFoundException {
        Cursor rows = helper.getReadableDatabase().query("data",
                new String[] { "mimetype", "data1", "data2", "data3", "data15", "is_primary" }, "raw_contact_id = ?",
                new String[] { lookupKey }, null, null, "_id");
        if (rows.getCount() == 0) {
            rows.close();
            throw new FileNotFoundException("No contact " + lookupKey);
        }
        VCard card = new VCard();
        while (rows.moveToNext()) {
            String mimetype = rows.getString(0);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                ezvcard.property.StructuredName n = new ezvcard.property.StructuredName();
                n.setGiven(rows.getString(2));
                n.setFamily(rows.getString(3));
                card.setStructuredName(n);
                String given = rows.getString(2) == null ? "" : rows.getString(2);
                String family = rows.getString(3) == null ? "" : rows.getString(3);
                card.setFormattedName(rows.getString(1) != null ? rows.getString(1) : (given + " " + family).trim());
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype) && rows.getBlob(4) != null) {
                card.addPhoto(new ezvcard.property.Photo(rows.getBlob(4), ezvcard.parameter.ImageType.JPEG));
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                ezvcard.property.Telephone tel = new ezvcard.property.Telephone(rows.getString(1));
                int type = rows.getString(2) == null ? Phone.TYPE_OTHER : Integer.parseInt(rows.getString(2));
                tel.getTypes().add(type == Phone.TYPE_MOBILE ? TelephoneType.CELL
                        : type == Phone.TYPE_HOME ? TelephoneType.HOME
                        : type == Phone.TYPE_WORK ? TelephoneType.WORK : TelephoneType.VOICE);
                if (rows.getInt(5) != 0)
                    tel.getTypes().add(TelephoneType.PREF);
                card.addTelephoneNumber(tel);
            } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                ezvcard.property.Email mail = new ezvcard.property.Email(rows.getString(1));
                int type = rows.getString(2) == null ? Email.TYPE_OTHER : Integer.parseInt(rows.getString(2));
                if (type == Email.TYPE_HOME)
                    mail.getTypes().add(EmailType.HOME);
                else if (type == Email.TYPE_WORK)
                    mail.getTypes().add(EmailType.WORK);
                if (rows.getInt(5) != 0)
                    mail.getTypes().add(EmailType.PREF);
                card.addEmail(mail);
            }
        }
        rows.close();
        return Ezvcard.write(card).version(VCardVersion.V2_1).prodId(false).go();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update changes nothing and returns 0 in this stub, unlike Android's provider, which
        // updates the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given in this stub, unlike Android's provider, which gives one for its
        // contact uris.
        return null;
    }
}
