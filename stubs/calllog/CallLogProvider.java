/*
 * Stand-in for Android's call-log provider, which Robolectric lacks: one in-memory table over
 * Robolectric's SQLite with the columns that JourMgr reads; every change is notified on the URI.
 * The start and the tests register it with
 * Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY).
 */
package calllog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProvider extends ContentProvider {
    private SQLiteDatabase db = null;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (" + CallLog.Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CallLog.Calls.NUMBER + " TEXT, " + CallLog.Calls.DATE + " INTEGER, "
                + CallLog.Calls.DURATION + " INTEGER, " + CallLog.Calls.TYPE + " INTEGER, "
                + CallLog.Calls.CACHED_NAME + " TEXT, " + CallLog.Calls.PHONE_ACCOUNT_ID + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is ignored, so a URI ending in a row ID still queries the whole table; the
        // platform provider restricts the query to that row.
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("calls", null, values);
        Changed();
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("calls", selection, selectionArgs);
        Changed();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("calls", values, selection, selectionArgs);
        Changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the platform provider returns the calls MIME types.
        return null;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    private void Changed() {
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    }
}
