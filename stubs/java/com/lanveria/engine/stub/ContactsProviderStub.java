package com.lanveria.engine.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the device's contacts provider (authority ContactsContract.AUTHORITY), which belongs
 * to the phone, not to the app. An in-memory SQLite database holds contacts (_id, display_name) and
 * phone rows (contact_id, data1 the number, data2 the type); Phone.CONTENT_URI answers with each
 * phone row joined to its contact's display_name, any other URI with the contacts. Queries go to
 * SQLite as they come. A run registers it with Robolectric.setupContentProvider.
 */
public class ContactsProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER)");
        db.execSQL("CREATE VIEW phone_view AS SELECT phones._id AS _id, contact_id, data1, data2, display_name"
                + " FROM phones JOIN contacts ON contacts._id = phones.contact_id");
        return true;
    }

    private static boolean isPhones(Uri uri) {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_URI.equals(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(isPhones(uri) ? "phone_view" : "contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(isPhones(uri) ? "phones" : "contacts", null, values));
    }

    /**
     * Always null in this stub; Android's contacts provider returns a MIME type for its URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Removes nothing and returns 0, unlike Android's contacts provider, which deletes matching
     * rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Changes nothing and returns 0, unlike the real provider's update.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
