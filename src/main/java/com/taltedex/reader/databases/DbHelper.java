/*
 * Opens the SQLite database bookDatabase at version 1. When SQLiteOpenHelper first creates it, the
 * create statement builds the book table from BookColumns names. The statement requires type,
 * created_date, open_date and charset to be non-null, so an insert lacking any of them is
 * rejected. The other columns have defaults or accept null.
 */
package com.taltedex.reader.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the database file; raising it to 2
     * makes onUpgrade run with oldVersion 1 and newVersion 2.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "bookDatabase";

    /**
     * Book表创建语句
     */
    private static final String TABLE_CREATE_BOOK =
            "create table if not exists " + BookColumns.TABLE_NAME + " ( "
                    + BookColumns._ID + " integer primary key autoincrement, "
                    + BookColumns.UUID + " text null, "
                    + BookColumns.TYPE + " integer not null, "
                    + BookColumns.CREATED_DATA + " integer not null, "
                    + BookColumns.OPEN_DATE + " integer not null, "
                    + BookColumns.AUTHOR_NAME + " text, "
                    + BookColumns.BOOK_NAME + " text default null, "
                    + BookColumns.BOOK_PATH + " text null, "
                    + BookColumns.BOOK_SIZE + " integer default 0, "
                    + BookColumns.IMAGE_URL + " text default null, "
                    + BookColumns.WATCH_PROSSGRESS + " integer default 0, "
                    + BookColumns.READING + " integer default 0, "
                    + BookColumns.GROUP_ID + " integer default 0, "
                    + BookColumns.BOOKSHELF + " integer default 0, "
                    + BookColumns.CHARSET + " text not null, "
                    + BookColumns.ORDER + " integer default 0"
                    + " );";

    private Context mCtx;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mCtx = context;
    }

    /**
     * Called only when the database has no schema yet; "if not exists" keeps a repeated run from
     * failing.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        if (database != null) {
            database.execSQL(TABLE_CREATE_BOOK);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
