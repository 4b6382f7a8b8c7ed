/*
 * Prepares each reader test. setUp fixes the display settings of the shared Config singleton,
 * builds a three-chapter text with twelve paragraphs per chapter, saves it as GBK bytes and
 * registers it through BookManager. A test then calls open, which launches ReadActivity with the
 * book and runs the main looper until PageFactory has a current page or a toast appears. The other
 * helpers read pages from that PageFactory and compare them with the source text. tearDown takes
 * any opened activity through pause, stop and destroy.
 */
package com.taltedex.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.PageFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/** 阅读页测试的共用部分：一本三章的 GBK 小说存入书库，如书架一样带 bookList 打开阅读页 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReaderTestBase {

    /**
     * Holds the full decoded text the book file was written from. assertPageText uses each page's
     * begin and end as indexes into this string, so it must match the saved file's characters
     * exactly.
     */
    protected final StringBuilder text = new StringBuilder();
    protected Book book;
    protected ActivityController<ReadActivity> controller;
    protected ReadActivity activity;
    protected PageFactory pageFactory;

    @Before
    public void setUp() throws Exception {
        Config config = Config.getInstance();
        config.setDayOrNight(false);
        config.setFontSize(18);
        config.setLineSpacingExtra(35);
        config.setPageMode(Config.PAGE_MODE_SIMULATION);
        config.setBookBg(0);
        String[] chapters = {"第一章 出发", "第二章 月夜", "第三章 归来"};
        for (int c = 0; c < chapters.length; c++) {
            text.append(chapters[c]).append('\n');
            // Paragraph 7 of chapter two gets a different sentence, so exactly one paragraph in
            // the book differs from all the others.
            for (int p = 1; p <= 12; p++) {
                text.append("　　第").append(c + 1).append("章第").append(p).append("段，")
                        .append(c == 1 && p == 7 ? "湖面上倒映着一轮明月。" : "风吹过田野，远处传来钟声。")
                        .append("他沿着小路慢慢地走着，心里想着明天的事情。\n");
            }
        }
        // GBK 编码的书，按书的 charset 读出
        book = saveBook(text.toString().getBytes("GBK"), "GBK");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected Book saveBook(byte[] bytes, String charset) throws Exception {
        // A random file name keeps books saved by separate calls from overwriting one another in
        // the shared files folder.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), UUID.randomUUID() + ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        Book book = new Book();
        book.setUuid(UUID.randomUUID().toString());
        book.setBookName("月夜");
        book.setBookPath(file.getPath());
        book.setCharset(charset);
        book.setGroupId(1);
        // Registers the book's row in the database before open hands the same Book object to
        // ReadActivity.
        new BookManager(RuntimeEnvironment.getApplication()).createBook(book);
        return book;
    }

    /** 如书架打开书一样启动阅读页，等后台打开书 */
    protected void open(Book book) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class);
        intent.putExtra(ReadActivity.EXTRA_BOOK, book);
        controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        activity = controller.get();
        pageFactory = PageFactory.getInstance();
        // Polls for up to 300 rounds of 10 ms plus looper work, about 3 seconds of sleep. It stops
        // early once a page exists or any toast has shown, so an open that fails with a toast does
        // not use up the full wait.
        for (int i = 0; i < 300 && pageFactory.getCurrentPage() == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected PageFactory.Page page() {
        return pageFactory.getCurrentPage();
    }

    /** 页面文字应是全文从页首起的那一段 */
    protected void assertPageText(PageFactory.Page page) {
        // The expected slice has its newlines removed, so the page's joined lines must match the
        // raw text with no line breaks; for example, a page from 0 to 40 is compared with those 40
        // characters minus any '\n'.
        String expected = text.substring((int) page.getBegin(), (int) page.getEnd()).replace("\n", "");
        assertEquals(expected, page.getLineToString());
    }

    /** 点阅读页上的按钮（ButterKnife 的点击要等主线程空闲后才接受下一次） */
    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void layout(RecyclerView list) {
        // Uses an exact 320 by 1000 measure and layout, so the RecyclerView creates rows for the
        // items that fit even though it is never drawn in a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 1000);
    }

    protected Dialog latestDialog() {
        // Idles the main looper first, so a dialog posted by the last action has been shown before
        // the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

}
