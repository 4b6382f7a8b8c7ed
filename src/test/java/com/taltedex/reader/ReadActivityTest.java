/*
 * Drives the reader activity under Robolectric through page turning, opening failure, bookmarks,
 * search, display settings and the rest reminder, checking page positions against the book text.
 * Each test opens a book with the open helper, then reads the current page through page() and
 * pageFactory. Input is simulated with key events, clicks and synthesized touch swipes. Screens
 * launched as separate activities are built from the captured intent, and their result is fed back
 * with receiveResult. Idling the main looper lets posted animations, dialogs and timers run, and a
 * test that needs a second book tears down controller before reopening.
 */
package com.taltedex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltedex.reader.activity.LineSettingActivity;
import com.taltedex.reader.activity.RestSelectActivity;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.BookMarks;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.PageFactory;
import com.taltedex.reader.preferences.SettingSharePreference;
import com.taltedex.reader.utils.BookrackUtils;
import com.taltedex.reader.view.PageWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest extends ReaderTestBase {

    /**
     * Synthesizes a horizontal drag across the widget at 70% of the page height: down at fromX, a
     * move to the midpoint, a move to toX, then up. The tests swipe from 80% to 20% of the width
     * to turn forward and the reverse to turn back.
     */
    private void swipe(PageWidget view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getPageHeight() * 0.7f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, y, 0));
        // Renders the mid-drag state onto a throwaway bitmap the size of the page, so the widget's
        // draw path runs between the last move and the release.
        view.draw(new Canvas(Bitmap.createBitmap(view.getPageWidth(), view.getPageHeight(), Bitmap.Config.ARGB_8888)));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
        // Advancing the main looper one second lets any posted page-turn animation or callback
        // finish, and the following draw renders the settled page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.draw(new Canvas(Bitmap.createBitmap(view.getPageWidth(), view.getPageHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** J11：按书的编码打开，音量键和各翻页模式的滑动翻页，位置存入书，末页提示移入已阅读完 */
    @Test
    public void turningPagesShowsFollowingTextAndKeepsPosition() throws Exception {
        open(book);
        PageFactory.Page first = page();
        // The book opens at its start, so the first line of the first page is the chapter heading.
        assertEquals("第一章 出发", first.getLines().get(0));
        assertPageText(first);

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        // A volume-down turn must start exactly at the previous page's end, with no gap or
        // overlap.
        assertEquals(first.getEnd(), page().getBegin());
        assertPageText(page());
        BookManager bookManager = new BookManager(activity);
        // Reading the book back through BookManager checks that the new position is stored after a
        // single turn.
        assertEquals(page().getBegin(), bookManager.getBookByUUid(book.getUuid()).getBegin());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(0, page().getBegin());

        PageWidget widget = activity.bookpage;
        int w = widget.getPageWidth();
        // Relies on the page mode constants being consecutive ints from simulation to none; in
        // each mode a forward swipe must land on the old end, and a back swipe must return to the
        // old begin.
        for (int mode = Config.PAGE_MODE_SIMULATION; mode <= Config.PAGE_MODE_NONE; mode++) {
            widget.setPageMode(mode);
            PageFactory.Page before = page();
            swipe(widget, w * 0.8f, w * 0.2f);
            assertEquals("mode " + mode, before.getEnd(), page().getBegin());
            swipe(widget, w * 0.2f, w * 0.8f);
            assertEquals("mode " + mode, before.getBegin(), page().getBegin());
        }

        // Progress 1f jumps to the last page, whose end equals the text length, so a further
        // volume-down raises the finished dialog instead of turning.
        pageFactory.changeProgress(1f);
        assertEquals(text.length(), page().getEnd());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        AlertDialog finished = (AlertDialog) latestDialog();
        assertTrue(finished.isShowing());
        // Confirming moves the book to group 2 and stores the current begin, which the shelf then
        // shows as a percentage of the text length.
        finished.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, bookManager.getBookByUUid(book.getUuid()).getGroupId());
        assertEquals(page().getBegin(), bookManager.getBookByUUid(book.getUuid()).getBegin());
        // 书架上的已读：读到的字数占全书字数
        assertEquals(String.format(Locale.CHINA, "已读%.1f%%", page().getBegin() * 100f / text.length()), BookrackUtils
                .adapterBookrackBeanList(Collections.singletonList(bookManager.getBookByUUid(book.getUuid()))).get(0).progress);

        // 每页正好是整段时，上一页回到上一页的页首
        StringBuilder lines = new StringBuilder();
        // Builds 300 one-line paragraphs, from the line for 0 up to the line for 299, each ending
        // in a newline.
        for (int i = 0; i < 300; i++) {
            lines.append("第").append(i).append("行。\n");
        }
        // The first reader is torn down before the second book is opened, so only one reader
        // activity is live.
        controller.pause().stop().destroy();
        open(saveBook(lines.toString().getBytes("UTF-8"), "UTF-8"));
        // Records the begins of three consecutive pages, then walks back three times in reverse
        // order; the first volume-up must land on begins[2] and the last on begins[0].
        List<Long> begins = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            begins.add(page().getBegin());
            activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        }
        for (int i = 2; i >= 0; i--) {
            activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
            assertEquals((long) begins.get(i), page().getBegin());
        }
    }

    /** J11 出错：打不开的书 */
    @Test
    public void missingBookShowsOpenFailure() throws Exception {
        // Points the book at a file name in the files directory that the test never creates, so
        // opening fails and shows a toast.
        book.setBookPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.txt").getPath());
        open(book);
        assertEquals("打开电子书失败", ShadowToast.getTextOfLatestToast());
    }

    /** J12：书签加入后在目录书签页列出，删除一个、跳到另一个 */
    @Test
    public void bookmarkIsListedAndJumpsToItsPage() throws Exception {
        open(book);
        // Turning one page first puts the first bookmark away from the book start, so the jump
        // back can be told apart from the opening page.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        long marked = page().getBegin();
        click(activity, R.id.action_add_bookmark);
        assertEquals("书签添加成功", ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        // A second mark on the next page; isMarked must then report the current page as marked.
        click(activity, R.id.action_add_bookmark);
        assertTrue(pageFactory.isMarked);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);

        // The directory button starts MarkActivity, which is built from the captured intent
        // because Robolectric does not launch it.
        click(activity, R.id.tv_directory);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarkActivity.class.getName(), started.getComponent().getClassName());
        MarkActivity marks = Robolectric.buildActivity(MarkActivity.class, started).setup().get();
        marks.findViewById(R.id.tv_mark).performClick();
        RecyclerView list = (RecyclerView) marks.findViewById(R.id.rv_mark);
        // The layout helper lays out the RecyclerView so view holders exist for the positions used
        // below.
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Deleting the item at position 1 must leave only the first mark in the database, found by
        // its book path.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_delete).performClick();
        List<BookMarks> left = DataSupport.where("bookpath = ?", book.getBookPath()).find(BookMarks.class);
        assertEquals(1, left.size());
        assertEquals(marked, left.get(0).getBegin());

        layout(list);
        // Clicking the remaining mark finishes MarkActivity and moves the reader to the marked
        // begin, which again counts as marked.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(marks.isFinishing());
        assertEquals(marked, page().getBegin());
        assertTrue(pageFactory.isMarked);
    }

    /** J13：搜索结果带章节和百分比，点一条跳到那里；空的搜索词被拒 */
    @Test
    public void searchHitBecomesThePage() throws Exception {
        open(book);
        click(activity, R.id.search_bt);
        Intent started = shadowOf(activity).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        EditText edit = (EditText) search.findViewById(R.id.edit_search);

        // With the search field empty, the search is refused with a toast.
        search.findViewById(R.id.search_bt).performClick();
        assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());

        edit.setText("明月");
        search.findViewById(R.id.search_bt).performClick();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_view);
        // Results arrive asynchronously; this polls up to 300 times with 10 ms sleeps, about three
        // seconds, idling the main looper until the adapter has items.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("共搜索到1条结果", ((TextView) search.findViewById(R.id.resul_num)).getText().toString());
        layout(list);
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("第二章 月夜", ((TextView) item.findViewById(R.id.charter)).getText().toString());
        assertTrue(((TextView) item.findViewById(R.id.progress1)).getText().toString().endsWith("%"));
        item.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // Hands the search result intent back to the reader; the page then starts at the paragraph
        // holding the hit, located as the index of that paragraph's marker in text.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertTrue(page().getLineToString().contains("湖面上倒映着一轮明月"));
        assertEquals(text.indexOf("　　第2章第7段"), page().getBegin());
    }

    /** J14、J15：日夜切换和字号改变后重画 */
    @Test
    public void dayNightAndFontSizeRedraw() throws Exception {
        open(book);
        PageWidget widget = activity.bookpage;
        // Samples pixel (2,2) of the next-page bitmap: in day mode its red channel is above 128,
        // and after the toggle it must fall below 64.
        assertTrue(Color.red(widget.getNextPage().getPixel(2, 2)) > 128);
        click(activity, R.id.tv_dayornight);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Config.getInstance().getDayOrNight());
        assertTrue(Color.red(widget.getNextPage().getPixel(2, 2)) < 64);

        // The end is recorded before the font change; two font-up clicks bring the size to 20, so
        // fewer characters fit and the end moves earlier.
        long end = page().getEnd();
        click(activity, R.id.tv_setting);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_font_up).performClick();
        dialog.findViewById(R.id.tv_font_up).performClick();
        assertEquals(20f, Config.getInstance().getFontSize(), 0);
        assertTrue(page().getEnd() < end);
        assertPageText(page());
    }

    /** J22：更多设置的行距、休息提醒，返回后行距生效 */
    @Test
    public void moreScreenLineSpacingAppliesOnReturn() throws Exception {
        open(book);
        int lines = page().getLines().size();
        click(activity, R.id.tv_setting);
        // The more button in the settings dialog starts SettingMoreActivity.
        latestDialog().findViewById(R.id.tv_more).performClick();
        Intent moreIntent = shadowOf(activity).getNextStartedActivity();
        SettingMoreActivity more = Robolectric.buildActivity(SettingMoreActivity.class, moreIntent).setup().get();
        TextView lineText = (TextView) more.findViewById(R.id.line_text);
        assertEquals("默认", lineText.getText().toString());

        more.findViewById(R.id.line_layout).performClick();
        Intent lineIntent = shadowOf(more).getNextStartedActivity();
        LineSettingActivity line = Robolectric.buildActivity(LineSettingActivity.class, lineIntent).setup().get();
        // Choosing the second line interval and pressing back sets a result code, which is passed
        // to the more screen so its label changes from the default to the loose spacing.
        line.findViewById(R.id.line_interval_two).performClick();
        line.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        shadowOf(more).receiveResult(lineIntent, shadowOf(line).getResultCode(), null);
        assertEquals("松散", lineText.getText().toString());

        more.findViewById(R.id.hit_rest_layout).performClick();
        Intent restIntent = shadowOf(more).getNextStartedActivity();
        RestSelectActivity rest = Robolectric.buildActivity(RestSelectActivity.class, restIntent).setup().get();
        rest.findViewById(R.id.rest_interval_two).performClick();
        // The rest choice is checked even with a canceled result, so the label must reflect the
        // stored 90-minute setting on return.
        shadowOf(more).receiveResult(restIntent, Activity.RESULT_CANCELED, null);
        assertEquals("90分钟", ((TextView) more.findViewById(R.id.hit_rest_text)).getText().toString());

        more.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Returning from the more screen makes the reader re-lay its pages with the wider spacing,
        // so fewer lines fit on the page.
        shadowOf(activity).receiveResult(moreIntent, shadowOf(more).getResultCode(), null);
        assertTrue(page().getLines().size() < lines);
        assertPageText(page());
    }

    /** J18：阅读满设定时间弹出休息提示，确定后重新计时 */
    @Test
    public void restReminderShowsAfterItsTime() throws Exception {
        // The interval is stored before opening, so the reminder timer starts with the activity.
        SettingSharePreference.putRest(RuntimeEnvironment.getApplication(), "90");
        open(book);
        // Nothing shows at 89 minutes, and exactly one more minute must bring the reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(89));
        assertTrue(ShadowDialog.getLatestDialog() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AlertDialog rest = (AlertDialog) latestDialog();
        assertNotNull(rest);
        assertEquals("你阅读的时间较长，请注意休息哦", ((TextView) rest.findViewById(android.R.id.message)).getText().toString());
        rest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming restarts the timer, so after another 90 minutes a different dialog instance
        // is the latest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
        AlertDialog again = (AlertDialog) latestDialog();
        assertNotEquals(rest, again);

        // 提醒关掉后，确定不再排下一次
        SettingSharePreference.putRest(RuntimeEnvironment.getApplication(), "close");
        // With the setting now closed, confirming schedules nothing, and 180 minutes later the
        // latest dialog is still the same one.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(180));
        assertEquals(again, latestDialog());
    }
}
