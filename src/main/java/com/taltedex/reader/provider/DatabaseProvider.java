/*
 * Exposes the app's SQLite database through a ContentProvider whose URIs name a table in their
 * last path segment. onCreate opens one writable connection from DbHelper, and query, insert,
 * update and delete each pass their arguments straight to that table. If one of these throws, the
 * error is printed and DbHelper.onCreate is run against the open database. The caller then gets a
 * null cursor, a zero count or a Uri of "0". applyBatch wraps the inherited batch handling in a
 * single transaction.
 */
package com.taltedex.reader.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.taltedex.reader.databases.DbHelper;

import java.util.ArrayList;

public class DatabaseProvider extends ContentProvider {

    public static final String AUTHORITY = "com.taltedex.reader.provider.database";
    /**
     * Appending a table name to this gives a URI whose last path segment is that table.
     */
    public static final String CONTENT_URI = "content://" + AUTHORITY + "/name/";

    SQLiteDatabase database;

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        try {
            DbHelper openHelper = new DbHelper(getContext());
            database = openHelper.getWritableDatabase();
            // Succeeds only when a writable database was obtained; an exception from the helper is
            // printed and yields false, leaving database null.
            return database != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String lastPath = uri.getLastPathSegment();
        Cursor cursor = null;
        try {
            cursor = this.database.query(lastPath, projection, selection,
                    selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            DbHelper helper = new DbHelper(getContext());
            helper.onCreate(this.database);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String lastPath = uri.getLastPathSegment();
        long id = 0;
        try {
            id = this.database.insert(lastPath, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            DbHelper helper = new DbHelper(getContext());
            helper.onCreate(this.database);
        }
        // The row id is returned as a bare Uri such as "7", not a content URI;
        // SQLiteDatabase.insert reports -1 without throwing when the row is rejected.
        return Uri.parse("" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String lastPath = uri.getLastPathSegment();
        int count = 0;
        try {
            count = this.database.update(lastPath, values, selection,
                    selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            DbHelper helper = new DbHelper(getContext());
            helper.onCreate(this.database);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String lastPath = uri.getLastPathSegment();
        int count = 0;
        try {
            count = this.database.delete(lastPath, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            DbHelper helper = new DbHelper(getContext());
            helper.onCreate(this.database);
        }

        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] results;
        // All operations share one transaction: setTransactionSuccessful marks it for commit, and
        // endTransaction rolls back if an exception leaves super.applyBatch first. Errors that the
        // CRUD methods catch themselves do not reach here.
        database.beginTransaction();
        try {
            results = super.applyBatch(operations);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return results;
    }

    public SQLiteDatabase getDb() {
        return this.database;
    }

}
