/*
 * Checks that BookManager stores books through the app's content provider. A single test creates a
 * book, then reads the row back in two ways: with a raw provider query, and with BookManager
 * lookups by path, type, uuid and id. It then updates the row and deletes it. All steps share one
 * book, so each one depends on the previous step having succeeded.
 */
package com.taltedex.reader.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.taltedex.reader.entities.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J31: books go through DatabaseProvider (declared in the manifest) by BookManager.
 */
@RunWith(RobolectricTestRunner.class)
public class BookManagerTest {

    @Test
    public void createReadUpdateDeleteThroughProvider() {
        Context context = RuntimeEnvironment.getApplication();
        BookManager manager = new BookManager(context);
        Book book = new Book();
        book.setUuid("u-1");
        book.setType(1);
        book.setGroupId(3L);
        book.setBookName("a.txt");
        book.setBookPath("/sdcard/a.txt");
        book.setCharset("GBK");
        book.setCreateDate(100L);
        book.setOpenDate(200L);
        book.setOnBookshelf(true);
        manager.createBook(book);

        // The row is in the provider's book table.
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.taltedex.reader.provider.database/name/book"),
                null, "uuid = ?", new String[]{"u-1"}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        Book read = manager.getBooksByPath("/sdcard/a.txt");
        assertEquals("u-1", read.getUuid());
        assertEquals(3L, read.getGroupId());
        assertEquals("GBK", read.getCharset());
        assertTrue(read.isOnBookshelf());
        // Type 1 together with the shelf flag makes this book the only expected match.
        assertEquals(1, manager.getBookshelfBooksByType(1).size());

        // Update keeps the created date and changes the rest.
        read.setBegin(1234L);
        read.setOpenDate(300L);
        // Sets a new create date that the update is expected to ignore, while begin and open date
        // are expected to change.
        read.setCreateDate(999L);
        manager.updateBook(read);
        Book updated = manager.getBookByUUid("u-1");
        assertEquals(1234L, updated.getBegin());
        assertEquals(300L, updated.getOpenDate());
        assertEquals(100L, updated.getCreateDate());
        // getBooksByPath is expected to have filled in read's id, because a lookup by that id must
        // return the same row.
        assertEquals(read.getId(), manager.getBooksById(String.valueOf(read.getId())).get(0).getId());

        manager.deleteBook(context, "u-1");
        assertNull(manager.getBookByUUid("u-1"));
        // Once the only book is deleted the whole table is expected to be empty, so the test
        // relies on starting with no other books stored.
        assertTrue(manager.getAllBooks().isEmpty());
    }
}
