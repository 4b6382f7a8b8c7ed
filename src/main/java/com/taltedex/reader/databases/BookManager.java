/*
 * Reads and writes Book records through a ContentResolver against a fixed content URI rather than
 * opening the database directly. Writes turn a Book into ContentValues with getArgsFromBook. Every
 * query's Cursor goes to cursorToBooks, which builds a list of Book objects and closes the cursor.
 * Update, delete and single lookup address rows by uuid, while the other queries match on _id,
 * group id, path or type.
 */
package com.taltedex.reader.databases;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.taltedex.reader.entities.Book;

import java.util.ArrayList;
import java.util.List;

public class BookManager {

    Context context;
    protected ContentResolver resolver;
    /**
     * Content URI of the book table; every insert, update, delete and query in this class targets
     * it.
     */
    protected Uri bookUri = Uri.parse("content://com.taltedex.reader.provider.database/name/book");

    public BookManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Inserts a row from every mapped field, including the creation date; the Uri returned by
     * insert is ignored, so the generated _id is not set on the Book.
     */
    public void createBook(Book book) {
        ContentValues args = getArgsFromBook(book);
        // When the field is null, the resolver is fetched again from the stored context; every
        // other method repeats this check before its call.
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        resolver.insert(bookUri, args);
    }

    public void updateBook(Book book) {
        ContentValues args = getArgsFromBook(book);
        // Removing the creation date keeps the value stored at insert time, while all other mapped
        // columns are overwritten on every row whose uuid matches.
        args.remove(BookColumns.CREATED_DATA);
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        resolver.update(bookUri, args, BookColumns.UUID + " = ?", new String[]{String.valueOf(book.getUuid())});
    }

    /**
     * The passed context is used only when the resolver field is null. A null uuid becomes the
     * text "null" through String.valueOf, so it does not match rows whose uuid is SQL NULL.
     */
    public void deleteBook(Context context, String uuid) {
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        resolver.delete(bookUri, BookColumns.UUID + " = ?", new String[]{String.valueOf(uuid)});
    }

    /**
     * Returns the first row with this uuid, or null when none matches; if several rows share it,
     * the order the provider returns decides which one wins.
     */
    public Book getBookByUUid(String uuid) {
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        Cursor cursor = resolver.query(bookUri, null, BookColumns.UUID + " = ?", new String[]{String.valueOf(uuid)}, null);
        List<Book> bookList = cursorToBooks(cursor);
        return bookList.size() > 0 ? bookList.get(0) : null;
    }

    /**
     * Like the other list queries, this returns an empty list rather than null when no row matches
     * or the cursor is null.
     */
    public List<Book> getBooksById(String id) {
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        Cursor cursor = resolver.query(bookUri, null, BookColumns._ID + " = ?", new String[]{String.valueOf(id)}, null);
        return cursorToBooks(cursor);
    }

    public List<Book> getBooksByGroupId(String id) {
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        Cursor cursor = resolver.query(bookUri, null, BookColumns.GROUP_ID + " = ?", new String[]{String.valueOf(id)}, null);
        return cursorToBooks(cursor);
    }

    public Book getBooksByPath(String path) {
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        Cursor cursor = resolver.query(bookUri, null, BookColumns.BOOK_PATH + " = ?", new String[]{String.valueOf(path)}, null);
        List<Book> bookList = cursorToBooks(cursor);
        return bookList != null && bookList.size() > 0 ? bookList.get(0) : null;
    }

    public List<Book> getAllBooks() {
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        Cursor cursor = resolver.query(bookUri, null, null, null, null);
        return cursorToBooks(cursor);
    }

    /**
     * type is an int, so it is written straight into the selection and no selection arguments are
     * passed; for type 2 the clause reads "type = 2".
     */
    public List<Book> getBookshelfBooksByType(int type) {
        if (resolver == null) {
            resolver = context.getContentResolver();
        }
        Cursor cursor = resolver.query(bookUri, null, BookColumns.TYPE + " = " + type, null, null);
        return cursorToBooks(cursor);
    }

    /**
     * Maps each Book field to its column. Booleans are stored as 1 or 0, and the reading position
     * from getBegin goes into the progress column. _ID is left out, so the database assigns it on
     * insert.
     */
    private ContentValues getArgsFromBook(Book book) {
        ContentValues args = new ContentValues();
        args.put(BookColumns.UUID, book.getUuid());
        args.put(BookColumns.GROUP_ID, book.getGroupId());
        args.put(BookColumns.TYPE, book.getType());
        args.put(BookColumns.CREATED_DATA, book.getCreateDate());
        args.put(BookColumns.OPEN_DATE, book.getOpenDate());
        args.put(BookColumns.BOOK_NAME, book.getBookName());
        args.put(BookColumns.BOOK_PATH, book.getBookPath());
        args.put(BookColumns.BOOK_SIZE, book.getBookSize());
        args.put(BookColumns.BOOKSHELF, book.isOnBookshelf() ? 1 : 0);
        args.put(BookColumns.AUTHOR_NAME, book.getBookAuthor());
        args.put(BookColumns.IMAGE_URL, book.getBookImgUrl());
        args.put(BookColumns.WATCH_PROSSGRESS, book.getBegin());
        args.put(BookColumns.READING, book.isReading() ? 1 : 0);
        args.put(BookColumns.CHARSET, book.getCharset());
        args.put(BookColumns.ORDER, book.getOrderSql());
        return args;
    }

    /**
     * A null cursor yields an empty list. Column indexes are looked up once, before the loop. For
     * an empty cursor isAfterLast is already true after moveToFirst, so no Book is built.
     */
    private List<Book> cursorToBooks(Cursor cursor) {
        List<Book> bookList = new ArrayList<>();
        if (cursor != null) {

            int _id = cursor.getColumnIndex(BookColumns._ID);
            int uuid = cursor.getColumnIndex(BookColumns.UUID);
            int groupId = cursor.getColumnIndex(BookColumns.GROUP_ID);
            int type = cursor.getColumnIndex(BookColumns.TYPE);
            int createdDate = cursor.getColumnIndex(BookColumns.CREATED_DATA);
            int openDate = cursor.getColumnIndex(BookColumns.OPEN_DATE);
            int bookName = cursor.getColumnIndex(BookColumns.BOOK_NAME);
            int bookPath = cursor.getColumnIndex(BookColumns.BOOK_PATH);
            int bookSize = cursor.getColumnIndex(BookColumns.BOOK_SIZE);
            int bookshelf = cursor.getColumnIndex(BookColumns.BOOKSHELF);
            int authorName = cursor.getColumnIndex(BookColumns.AUTHOR_NAME);
            int imageUrl = cursor.getColumnIndex(BookColumns.IMAGE_URL);
            int watchProgress = cursor.getColumnIndex(BookColumns.WATCH_PROSSGRESS);
            int reading = cursor.getColumnIndex(BookColumns.READING);
            int charSet = cursor.getColumnIndex(BookColumns.CHARSET);
            int order = cursor.getColumnIndex(BookColumns.ORDER);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Book book = new Book();
                book.setId(cursor.getLong(_id));
                book.setUuid(cursor.getString(uuid));
                book.setGroupId(cursor.getInt(groupId));
                book.setCreateDate(cursor.getLong(createdDate));
                book.setOpenDate(cursor.getLong(openDate));
                book.setType(cursor.getInt(type));
                book.setBookName(cursor.getString(bookName));
                book.setBookAuthor(cursor.getString(authorName));
                book.setBookPath(cursor.getString(bookPath));
                book.setBookSize(cursor.getLong(bookSize));
                book.setBookImgUrl(cursor.getString(imageUrl));
                book.setBegin(cursor.getLong(watchProgress));
                book.setCharset(cursor.getString(charSet));
                // Only a stored 1 reads back as true; 0 or any other number gives false, matching
                // the 1/0 written by getArgsFromBook.
                book.setOnBookshelf(cursor.getInt(bookshelf) == 1);
                book.setReading(cursor.getInt(reading) == 1);
                book.setOrderSql(cursor.getLong(order));
                bookList.add(book);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return bookList;
    }


}
