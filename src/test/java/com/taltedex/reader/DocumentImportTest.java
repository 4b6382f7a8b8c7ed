/*
 * Robolectric tests of the 文件 page of the main screen, which add books from the app's transmit
 * folder and from external storage. Each test writes its files first, opens a category catalog or
 * the add-book screen through the page, ticks rows and presses import. It then checks the result
 * code the screen finishes with, the names the bookshelf shows and which files exist.
 * openDocumentsPage must run first, because it starts the main activity on this page and resolves
 * both folders. open and finished bracket every screen the tests use.
 */
package com.taltedex.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.taltedex.reader.activity.AddBookActivity;
import com.taltedex.reader.fragments.DocumentDownloadedFragment;
import com.taltedex.reader.fragments.DocumentFragment;
import com.taltedex.reader.fragments.ScanImportFragment;
import com.taltedex.reader.fragments.ScanLocalFragment;
import com.taltedex.reader.utils.BookPreferenceHelper;
import com.taltedex.reader.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23, J24, J25: the 文件 page of the main screen, its categories and the two ways to add books. */
@RunWith(RobolectricTestRunner.class)
public class DocumentImportTest {

    private MainActivity main;
    /**
     * Folder that imported books are copied into, from FileUtils.generateLocalFile with an empty
     * source path; the catalog test writes its files straight into it.
     */
    private File transmit;
    /**
     * External storage root, where the smart scan and the SD-card browser look in these tests.
     */
    private File sd;

    @Before
    public void openDocumentsPage() {
        Ui.bindMediaService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // open reads views of DocumentFragment and DocumentDownloadedFragment, so the documents
        // item is selected before any test runs.
        main.findViewById(R.id.navigation_document).performClick();
        transmit = FileUtils.generateLocalFile(main, "", "/transmit");
        sd = Environment.getExternalStorageDirectory();
    }

    /** Taps the add button (or a category) and returns the screen it opens for request 23. */
    private Activity open(Class<? extends Activity> type, int category) {
        DocumentFragment documents = Ui.fragment(main, DocumentFragment.class);
        // A negative category means the add button. Zero and up index rows of the category grid:
        // the tests use 0 for 全部 and 1 for 文档.
        if (category < 0) {
            documents.getView().findViewById(R.id.add_book).performClick();
        } else {
            RecyclerView grid = Ui.fragment(main, DocumentDownloadedFragment.class).getView().findViewById(R.id.recycler_view);
            Ui.row(grid, category).performClick();
        }
        return Ui.next(main, type);
    }

    /** Waits for the screen to finish and hands its result to the main screen. */
    private void finished(Activity screen, int expected) throws Exception {
        // The screen finishes by itself after an import, so its result code is read only once
        // isFinishing is true.
        Ui.waitFor(screen::isFinishing);
        assertEquals(expected, shadowOf(screen).getResultCode());
        // Robolectric does not deliver the result to the caller, so receiveResult replays it to
        // the main screen with the same code and no data.
        shadowOf(main).receiveResult(new Intent(main, screen.getClass()), expected, null);
        // The later checks look for book names on the main screen, which is left on the bookshelf
        // page.
        main.findViewById(R.id.navigation_bookrack).performClick();
    }

    /**
     * Clicks the row's select box rather than the row itself; in the SD-card browser a click on
     * the row opens a folder.
     */
    private void tick(RecyclerView list, int position) {
        Ui.row(list, position).findViewById(R.id.file_select).performClick();
    }

    @Test
    public void catalogListsCategoryImportsAndDeletes() throws Exception {
        Ui.write(new File(transmit, "novel.txt"), "第一章 春");
        Ui.write(new File(transmit, "song.mp3"), "ID3");
        Activity catalog = open(FileCatalogActivity.class, 1);
        RecyclerView list = catalog.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount()); // 文档: the .txt, not the .mp3
        tick(list, 0);
        // Imports the ticked row; the catalog then finishes with code 24.
        catalog.findViewById(R.id.import_immediately).performClick();
        finished(catalog, 24);
        Ui.waitFor(() -> Ui.shows(main, "novel.txt"));

        // 全部: the imported book can only be deleted, by a long press
        catalog = open(FileCatalogActivity.class, 0);
        RecyclerView all = catalog.findViewById(R.id.recycler_view);
        // 全部 lists both files, the mp3 as well as the text file just imported.
        assertEquals(2, all.getAdapter().getItemCount());
        Ui.row(all, 0).performLongClick();
        // The long press opens a popup whose content view is the delete action. The next four
        // checks show it removes the shelf entry, the file, the catalog row and the stored
        // bookshelf path.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        Ui.waitFor(() -> !Ui.shows(main, "novel.txt"));
        assertFalse(new File(transmit, "novel.txt").exists());
        assertEquals(1, all.getAdapter().getItemCount());
        assertFalse(BookPreferenceHelper.getBookshelfList(main).contains(new File(transmit, "novel.txt").getPath()));
    }

    @Test
    public void smartScanImportsTextAndUnpacksZip() throws Exception {
        // One loose text file in a subfolder and one zip that holds a text entry; the scan should
        // list both.
        Ui.write(new File(sd, "books/a/story.txt"), "从前有座山");
        zip(new File(sd, "books/pack.zip"), "inner.txt", "山里有座庙");
        AddBookActivity add = (AddBookActivity) open(AddBookActivity.class, -1);
        ScanImportFragment scan = Ui.fragment(add, ScanImportFragment.class);
        scan.getView().findViewById(R.id.scan_immediately).performClick();
        RecyclerView list = scan.getView().findViewById(R.id.recycler_view);
        // The scan runs in the background, so the test waits until both hits appear.
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 2);
        tick(list, 0);
        tick(list, 1);
        // The import button's label carries the count of ticked rows, here 2.
        assertEquals("导入书架（2）", ((TextView) scan.getView().findViewById(R.id.import_immediately)).getText().toString());
        scan.getView().findViewById(R.id.import_immediately).performClick();
        finished(add, 48);
        // The loose file is already there when the screen finishes. The zip is unpacked into a
        // folder named after the archive, pack/inner.txt, which may appear later, hence the wait.
        assertTrue(new File(transmit, "story.txt").exists());
        Ui.waitFor(() -> new File(transmit, "pack/inner.txt").exists());
        Ui.waitFor(() -> Ui.shows(main, "story.txt"));
        // 48 opens the 全部 catalog, where the unpacked folder is
        FileCatalogActivity catalog = Ui.next(main, FileCatalogActivity.class);
        assertTrue(Ui.shows(catalog, "pack"));
    }

    @Test
    public void sdCardBrowserFollowsBreadcrumbsAndImports() throws Exception {
        Ui.write(new File(sd, "lib/old/one.txt"), "一");
        Ui.write(new File(sd, "lib/new/two.txt"), "二");
        AddBookActivity add = (AddBookActivity) open(AddBookActivity.class, -1);
        ScanLocalFragment local = Ui.fragment(add, ScanLocalFragment.class);
        RecyclerView crumbs = local.getView().findViewById(R.id.horizontal_recycler_view);
        RecyclerView list = local.getView().findViewById(R.id.recycler_view);
        // In the SD-card browser a click on a row opens that folder.
        Ui.row(list, 0).performClick(); // lib
        Ui.row(list, 1).performClick(); // lib/old
        // Each opened folder adds a crumb after the root crumb, so root, lib and old give 3.
        // Tapping crumb 1 trims the trail back to root and lib, which gives 2.
        assertEquals(3, crumbs.getAdapter().getItemCount());
        Ui.row(crumbs, 1).performClick(); // back to lib
        assertEquals(2, crumbs.getAdapter().getItemCount());
        Ui.row(list, 0).performClick(); // lib/new
        tick(list, 0);
        local.getView().findViewById(R.id.import_immediately).performClick();
        finished(add, 24);
        Ui.waitFor(() -> Ui.shows(main, "two.txt"));
        // Only the file ticked in lib/new is imported; the file in lib/old is not.
        assertFalse(Ui.shows(main, "one.txt"));
    }

    @Test
    public void damagedArchiveKeepsTheScreenOpen() throws Exception {
        // A file named like a zip whose bytes are not a zip archive.
        Ui.write(new File(sd, "bad.zip"), "not a zip");
        AddBookActivity add = (AddBookActivity) open(AddBookActivity.class, -1);
        ScanImportFragment scan = Ui.fragment(add, ScanImportFragment.class);
        scan.getView().findViewById(R.id.scan_immediately).performClick();
        RecyclerView list = scan.getView().findViewById(R.id.recycler_view);
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 1);
        tick(list, 0);
        TextView importView = scan.getView().findViewById(R.id.import_immediately);
        importView.performClick();
        // The button is not clickable while the import runs; clickable again means the attempt has
        // ended.
        Ui.waitFor(importView::isClickable);
        assertFalse(add.isFinishing());
        // After the failed import the label reads 0 and the screen stays open.
        assertEquals("导入书架（0）", importView.getText().toString());
        assertTrue(Ui.findText(ShadowToast.getLatestToast().getView(), "请检查，压缩文件受损") != null);
    }

    /**
     * Writes a zip with one entry and creates the parent folders first, because the paths under
     * external storage do not exist yet. Closing the stream in try-with-resources also writes the
     * zip's central directory.
     */
    private static void zip(File file, String entry, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes("UTF-8"));
        }
    }
}
