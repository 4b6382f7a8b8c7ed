/*
 * Robolectric tests of what the app shows on launch and when another app hands it a file. They
 * cover the splash leading to the main screen and its four pages, a shared text file copied into
 * the app and opened in the reader, and images, a PDF, GBK text and a docx in the viewer activity.
 * start builds StartActivity from a given intent after Ui.bindMediaService. The PDF check runs
 * with the nested shadows, which replace PdfRenderer and its Page: page sizes are read from the
 * MediaBox entries of the file that pdf writes by hand.
 */
package com.taltedex.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.taltedex.reader.adapter.ViewPagerAdapter;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.fragments.BookrackFragment;
import com.taltedex.reader.fragments.DocumentFragment;
import com.taltedex.reader.fragments.SettingFragment;
import com.taltedex.reader.fragments.TransferFragment;
import com.taltedex.reader.service.TransferServerService;
import com.taltedex.reader.utils.BookPreferenceHelper;
import com.taltedex.reader.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 launch, J2 a file sent by another app, J19 viewing images and documents. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Files made through this rule are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static StartActivity start(Intent intent) {
        Ui.bindMediaService();
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    @Test
    public void launcherShowsSplashThenMainScreenWithItsPages() {
        StartActivity start = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Nothing is started before the splash delay runs out.
        assertNull(shadowOf(start).getNextStartedActivity());
        // One second on the main looper is enough for the splash to start MainActivity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MainActivity main = Ui.next(start, MainActivity.class);
        assertTrue(start.isFinishing());
        // MainActivity starts the transfer server service when it is set up.
        assertEquals(TransferServerService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // the first-run guide of an empty shelf goes after two taps
        View guide = main.findViewById(R.id.guide_view);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        ViewPager pager = main.findViewById(R.id.view_pager);
        // Parallel arrays: navigation item i must show the fragment class at the same index. The
        // loop ends on the bookshelf page.
        int[] items = {R.id.navigation_document, R.id.navigation_transfer, R.id.navigation_setting, R.id.navigation_bookrack};
        Class<?>[] pages = {DocumentFragment.class, TransferFragment.class, SettingFragment.class, BookrackFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertTrue(pages[i].isInstance(((ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())));
        }
        // The four navigation labels, looked up as text on the screen.
        for (String label : new String[]{"书架", "文件", "传输", "设置"}) {
            assertTrue(label, Ui.shows(main, label));
        }

        // Back twice quits
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        // The first Back only shows the quit toast; the second one finishes the activity.
        assertNotNull(Ui.findText(ShadowToast.getLatestToast().getView(), main.getString(R.string.quit)));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void textSentByAnotherAppIsShelvedAndOpenedImageIsShown() throws Exception {
        // A text file shared as another app would send it; the view intent carries its file Uri.
        File sent = Ui.write(tmp.newFile("letter.txt"), "亲爱的朋友：见字如面。");
        StartActivity start = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
        MainActivity main = Ui.next(start, MainActivity.class);
        // For a shared text file the main screen goes on to the reader.
        ReadActivity reader = Ui.next(main, ReadActivity.class);
        Book book = (Book) reader.getIntent().getSerializableExtra("bookList");
        // The copy's path is derived from the shared file's path inside the transmit folder.
        File copy = FileUtils.generateLocalFile(main, sent.getPath(), "/transmit");
        // The reader's Book, the database row and the first bookshelf entry all point at the copy,
        // not the shared file, and the copy has the shared file's length.
        assertEquals(copy.getPath(), book.getBookPath());
        assertEquals(sent.length(), copy.length());
        assertEquals(book.getUuid(), new BookManager(main).getBooksByPath(copy.getPath()).getUuid());
        assertEquals(copy.getPath(), BookPreferenceHelper.getBookshelfList(main).get(0));

        File photo = image(tmp.newFile("photo.png"));
        start = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)));
        // An image is opened in the viewer straight from the start activity, without the main
        // screen.
        ReadOtherActivity other = Ui.next(start, ReadOtherActivity.class);
        assertEquals(View.VISIBLE, other.findViewById(R.id.iv_big).getVisibility());
        other.findViewById(R.id.back).performClick();
        assertTrue(other.isFinishing());
        // Back from the viewer returns to the main screen.
        Ui.next(other, MainActivity.class);
    }

    @Test
    @Config(shadows = {HostPdfRenderer.class, HostPdfPage.class})
    public void otherFilesShowAsImageOrDocument() throws Exception {
        // The viewer takes its file from the path extra.
        ReadOtherActivity other = Robolectric.buildActivity(ReadOtherActivity.class,
                new Intent().putExtra("path", image(tmp.newFile("scan.jpg")).getPath())).setup().get();
        SubsamplingScaleImageView image = other.findViewById(R.id.iv_big);
        // For an image the scaling image view is used and the document view is hidden.
        assertEquals(View.GONE, other.findViewById(R.id.super_file_view).getVisibility());
        assertTrue(Ui.shows(other, "scan.jpg"));
        View screen = other.getWindow().getDecorView();
        // Each poll draws the decor view into a bitmap of its size, which gives the image view the
        // draw passes it loads in.
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Ui.waitFor(() -> { // the image loads in the background while the screen draws
            screen.draw(new Canvas(frame));
            return image.isImageLoaded();
        });
        // 40 is the width that image gives every bitmap it writes.
        assertEquals(40, image.getSWidth());

        other = Robolectric.buildActivity(ReadOtherActivity.class,
                new Intent().putExtra("path", pdf(tmp.newFile("two.pdf")).getPath())).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.iv_big).getVisibility());
        // For a PDF the document view holds a container that holds one ImageView per page; pdf
        // writes two pages.
        ViewGroup pages = (ViewGroup) ((ViewGroup) ((ViewGroup) other.findViewById(R.id.super_file_view)).getChildAt(0)).getChildAt(0);
        assertEquals(2, pages.getChildCount());
        // The second page of pdf has a 200 by 100 MediaBox. It is scaled to screen width, so at
        // 320 px wide its bitmap would be 160 px high.
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(other.getResources().getDisplayMetrics().widthPixels / 2, page.getHeight()); // 200 x 100 at screen width
        // Blue comes from HostPdfPage.render, so the bitmap shown is the one that render drew
        // into.
        assertEquals(Color.BLUE, page.getPixel(1, 1));

        File gbk = tmp.newFile("notes.csv");
        // The CSV is written in GBK, not UTF-8, so the text check below passes only if the viewer
        // reads the GBK bytes correctly.
        try (FileOutputStream out = new FileOutputStream(gbk)) {
            out.write("书名,作者\n红楼梦,曹雪芹\n".getBytes("GBK"));
        }
        other = Robolectric.buildActivity(ReadOtherActivity.class, new Intent().putExtra("path", gbk.getPath())).setup().get();
        assertTrue(Ui.shows(other, "书名,作者\n红楼梦,曹雪芹\n"));

        File docx = tmp.newFile("report.docx"); // Office 文档是二进制的：不当文本显示
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(docx))) {
            // A single word/document.xml entry makes a real zip file with a .docx name.
            out.putNextEntry(new ZipEntry("word/document.xml"));
            out.write("<w:document/>".getBytes("UTF-8"));
        }
        other = Robolectric.buildActivity(ReadOtherActivity.class, new Intent().putExtra("path", docx.getPath())).setup().get();
        // The viewer shows a can't-open message that names the file.
        assertTrue(Ui.shows(other, "无法打开文件：report.docx"));
    }

    /** The platform's PDF engine is native and the host has none: page sizes come from the file's MediaBoxes. */
    @Implements(PdfRenderer.class)
    public static class HostPdfRenderer {
        /**
         * One {width, height} pair per page, in the order found in the file; getPageCount and
         * openPage both read this list.
         */
        private final List<int[]> sizes = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws Exception {
            // Reads the file through the descriptor, sized by getStatSize cast to int.
            byte[] bytes = new byte[(int) input.getStatSize()];
            new FileInputStream(input.getFileDescriptor()).read(bytes);
            // ISO-8859-1 maps each byte to one char, so the regex runs over the raw bytes. It
            // matches only boxes that start at 0 0 and use whole numbers, as pdf writes them.
            Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)]").matcher(new String(bytes, "ISO-8859-1"));
            while (box.find()) {
                sizes.add(new int[]{Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))});
            }
        }

        @Implementation
        protected int getPageCount() {
            return sizes.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Shadow.newInstanceOf makes a Page without its constructor, and the page's
            // HostPdfPage shadow gets the size. An index outside the list throws from sizes.get.
            PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
            ((HostPdfPage) Shadow.extract(page)).size = sizes.get(index);
            return page;
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class HostPdfPage {
        /**
         * Set by HostPdfRenderer.openPage; getWidth and getHeight need it set before they are
         * called.
         */
        int[] size;

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            // Clip, transform and mode are ignored, and the whole bitmap is filled.
            bitmap.eraseColor(Color.BLUE); // a drawn page
        }

        @Implementation
        protected void close() {
        }
    }

    private static File image(File file) throws Exception {
        // A 40 by 30 red bitmap, saved as PNG when the name ends in .png and as JPEG otherwise;
        // the quality of 90 has no effect on PNG.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A two-page PDF, written out by hand. */
    private static File pdf(File file) throws Exception {
        // Builds the file as text. The StringBuilder length equals the byte offset only because
        // every character written is ASCII.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>"};
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // Each object's offset is taken before the object is appended, so the xref table can
            // point at its first byte.
            offsets[i] = pdf.length();
            // Objects are numbered from 1, which matches the references 1 0 R to 4 0 R inside the
            // dictionaries.
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        // Entry 0 heads the free list, so the table has objects.length + 1 = 5 entries.
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is a 10-digit offset, a 5-digit generation and n, then a space and a
            // newline, which makes 20 bytes.
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        // startxref gives the offset of the xref keyword saved above; /Root names object 1, the
        // catalog.
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return Ui.write(file, pdf.toString());
    }
}
