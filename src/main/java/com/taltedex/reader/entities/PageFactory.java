/*
 * Turns an opened book's text into screen pages and paints them into the two bitmaps of a
 * PageWidget. The shared instance is bound first with setPageWidget, which measures the page.
 * openBook then loads text, chapters and bookmarks. Navigation rebuilds currentPage with pageFrom
 * going forward or preBegin going back, then repaints. Each page change ends in onPageChanged,
 * which refreshes the bookmark flag, saves the page start through BookManager and reports
 * progress. Most state changes are synchronized on the instance because openBook runs off the main
 * thread.
 */
package com.taltedex.reader.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.taltedex.reader.R;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.utils.BookUtils;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.view.PageWidget;

import org.litepal.crud.DataSupport;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 分页与绘制：打开书籍，按 Config 的字号、字体、行距、背景和夜间模式排版，
 * 把当前页（章节名、正文、进度、时间、电量）画进 PageWidget 的两张页面位图。
 * 位置一律是全文的字符下标（与 BookUtils、书签、搜索结果相同）。
 */
public class PageFactory {

    private static PageFactory pageFactory;

    /**
     * Lazily builds the one shared instance; the class-level lock stops two first callers from
     * creating two.
     */
    public static synchronized PageFactory getInstance() {
        if (pageFactory == null) {
            pageFactory = new PageFactory();
        }
        return pageFactory;
    }

    /**
     * changeProgress receives the page start as a fraction of the text length (0 for empty text);
     * getBookSuccess reports whether openBook could load the file.
     */
    public interface PageEvent {
        void changeProgress(float progress);

        void getBookSuccess(boolean isSuccess);
    }

    /**
     * 一页：起止位置和各行文字
     */
    public static class Page {
        /**
         * begin and end bound the page as a half-open range of character offsets; end is the
         * offset after the last consumed character, including a skipped line break, and nextPage
         * starts the following page there.
         */
        private long begin;
        private long end;
        private List<String> lines = new ArrayList<>();

        public long getBegin() {
            return begin;
        }

        public long getEnd() {
            return end;
        }

        public List<String> getLines() {
            return lines;
        }

        public String getLineToString() {
            StringBuilder builder = new StringBuilder();
            for (String line : lines) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    /**
     * 当前页上有书签
     */
    public boolean isMarked = false;

    private Context mContext;
    private PageWidget mBookPageWidget;
    private PageEvent mPageEvent;
    private Book book;
    private String content = "";
    private List<BookChapter> chapters = new ArrayList<>();
    private List<BookMarks> marks = new ArrayList<>();
    private Page currentPage;
    /**
     * The page shown before the last nextPage or prePage, kept so cancelPage can restore it; jumps
     * and relayouts clear it.
     */
    private Page cancelPage;
    private boolean isFirstPage = false;
    private boolean isLastPage = false;

    private Typeface typeface = Typeface.DEFAULT;
    private float fontSize = 18;
    private float lineSpacing = 35;
    private int bgType = 0;
    private boolean night = false;
    private int level = 100;
    private String time = "";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private int mHeight;
    private float marginWidth;
    private float marginHeight;
    private float infoHeight;
    private float lineHeight;
    private float visibleWidth;
    private int lineCount = 1;

    private PageFactory() {
        Config config = Config.getInstance();
        if (config != null) {
            fontSize = config.getFontSize();
            lineSpacing = config.getLineSpacingExtra();
            bgType = config.getBookBgType();
            night = config.getDayOrNight();
        }
    }

    /**
     * Call before openBook: until then mContext is null, so measure does nothing, drawCurrent
     * draws nothing and onPageChanged skips saving.
     */
    public void setPageWidget(PageWidget pageWidget) {
        mBookPageWidget = pageWidget;
        mContext = pageWidget.getContext().getApplicationContext();
        mWidth = pageWidget.getPageWidth();
        mHeight = pageWidget.getPageHeight();
        measure();
    }

    public void setPageEvent(PageEvent pageEvent) {
        mPageEvent = pageEvent;
    }

    /**
     * 打开书籍并从书中保存的位置（begin）排出第一页；在后台线程调用
     */
    public void openBook(Book book) throws IOException {
        // On IOException the listener is told of the failure and the exception is rethrown before
        // any field changes, so the previously open book stays intact.
        BookUtils bookUtils = new BookUtils(mContext);
        try {
            bookUtils.openBook(book);
        } catch (IOException e) {
            if (mPageEvent != null) {
                mPageEvent.getBookSuccess(false);
            }
            throw e;
        }
        synchronized (this) {
            Config config = Config.getInstance();
            fontSize = config.getFontSize();
            lineSpacing = config.getLineSpacingExtra();
            bgType = config.getBookBgType();
            night = config.getDayOrNight();
            this.book = book;
            content = bookUtils.getContent();
            book.setBookSize(content.length()); // 书架的已读按字数算
            chapters = new ArrayList<>(bookUtils.getAllBookChapters());
            marks = DataSupport.where("bookpath = ?", book.getBookPath()).find(BookMarks.class);
            measure();
            // A saved position at or past the end of the text falls back to 0, so the first page
            // starts inside the text.
            currentPage = pageFrom(book.getBegin() < content.length() ? (int) book.getBegin() : 0);
            drawCurrent();
        }
        if (mPageEvent != null) {
            mPageEvent.getBookSuccess(true);
        }
        onPageChanged();
    }

    private void measure() {
        if (mContext == null) {
            return;
        }
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mPaint.setTypeface(typeface);
        mPaint.setTextSize(fontSize * dm.scaledDensity);
        mInfoPaint.setTextSize(12 * dm.scaledDensity);
        marginWidth = 15 * dm.density;
        marginHeight = 8 * dm.density;
        infoHeight = 12 * dm.scaledDensity + 8 * dm.density;
        // Worked example at scaledDensity and density 2, fontSize 18, lineSpacing 35 and a 1080 by
        // 1920 page: text size 36 px, gap 12.6, lineHeight 48.6, margins 30 and 16, infoHeight 40,
        // visibleWidth 1020, visibleHeight 1808.
        float textSize = mPaint.getTextSize();
        float space = textSize * lineSpacing / 100f;
        lineHeight = textSize + space;
        visibleWidth = mWidth - marginWidth * 2;
        float visibleHeight = mHeight - (marginHeight + infoHeight) * 2;
        // n lines need n * lineHeight - space pixels, since the last line has no trailing gap, so
        // space is added back: (1808 + 12.6) / 48.6 = 37.46 gives 37 lines, and at least one line
        // is always kept.
        lineCount = Math.max(1, (int) ((visibleHeight + space) / lineHeight));
    }

    /**
     * 从 begin 起排出一页
     */
    private Page pageFrom(int begin) {
        Page page = new Page();
        page.begin = begin;
        // Fills up to lineCount lines, one paragraph (text up to the next line break) at a time;
        // with ample width, starting at 0 in "ab\n\ncd" yields lines "ab", "" and "cd" and end 6.
        int pos = begin;
        int len = content.length();
        while (page.lines.size() < lineCount && pos < len) {
            int paraEnd = content.indexOf('\n', pos);
            if (paraEnd < 0) {
                paraEnd = len;
            }
            // An empty paragraph becomes a blank line except as a page's first line, so a page
            // never opens with a gap; its line break is consumed either way.
            if (pos == paraEnd) {
                if (!page.lines.isEmpty()) {
                    page.lines.add("");
                }
                pos++;
                continue;
            }
            // breakText counts how many characters from pos fit in visibleWidth; the floor of 1
            // keeps the loop advancing when one character is wider than the line.
            int n = Math.max(1, mPaint.breakText(content, pos, paraEnd, true, visibleWidth, null));
            page.lines.add(content.substring(pos, pos + n));
            pos += n;
            // Step over the line break ending the paragraph so the next line starts in the next
            // paragraph; at the end of a text with no final break, pos stays at len.
            if (pos == paraEnd && pos < len) {
                pos++;
            }
        }
        page.end = pos;
        return page;
    }

    /**
     * 结束于 end 的上一页的起点
     */
    private int preBegin(int end) {
        // Works backward one paragraph at a time, re-breaking each forward with pageFrom's width
        // rule and prepending its line starts, until lineCount starts are known or the text start
        // is reached.
        List<Integer> starts = new ArrayList<>();
        int paraStart = end;
        while (starts.size() < lineCount && paraStart > 0) {
            // paraStart - 2 skips the line break just before paraStart, so s is the start of the
            // preceding paragraph; when end falls mid-paragraph the first pass takes that
            // paragraph's own start and breaks it only up to end.
            int s = content.lastIndexOf('\n', paraStart - 2) + 1;
            List<Integer> lineStarts = new ArrayList<>();
            int pos = s;
            while (pos < paraStart) {
                lineStarts.add(pos);
                int paraEnd = content.indexOf('\n', pos);
                if (paraEnd < 0 || paraEnd > paraStart) {
                    paraEnd = paraStart;
                }
                if (pos == paraEnd) {
                    pos++;
                    continue;
                }
                pos += Math.max(1, mPaint.breakText(content, pos, paraEnd, true, visibleWidth, null));
                if (pos < paraStart && content.charAt(pos) == '\n') {
                    pos++;
                }
            }
            starts.addAll(0, lineStarts);
            paraStart = s;
        }
        if (starts.size() < lineCount) {
            return 0;
        }
        // Picks the start that leaves exactly lineCount lines ending at end: for "ab\ncd\nef",
        // lineCount 2 and end 8, it collects starts 6 then 3 and returns 3; with fewer lines than
        // a page it returns 0.
        return starts.get(starts.size() - lineCount);
    }

    public synchronized void nextPage() {
        if (currentPage == null) {
            return;
        }
        isFirstPage = false;
        // At the end of the text the turn is refused: only isLastPage is set and nothing is
        // redrawn.
        if (currentPage.end >= content.length()) {
            isLastPage = true;
            return;
        }
        isLastPage = false;
        cancelPage = currentPage;
        // The old page goes into the current bitmap and the new one into the next bitmap, the pair
        // the widget animates between; postInvalidate lets this run off the main thread.
        drawPage(mBookPageWidget.getCurPage(), currentPage);
        currentPage = pageFrom((int) currentPage.end);
        drawPage(mBookPageWidget.getNextPage(), currentPage);
        mBookPageWidget.postInvalidate();
        onPageChanged();
    }

    public synchronized void prePage() {
        if (currentPage == null) {
            return;
        }
        isLastPage = false;
        if (currentPage.begin <= 0) {
            isFirstPage = true;
            return;
        }
        isFirstPage = false;
        cancelPage = currentPage;
        drawPage(mBookPageWidget.getCurPage(), currentPage);
        currentPage = pageFrom(preBegin((int) currentPage.begin));
        drawPage(mBookPageWidget.getNextPage(), currentPage);
        mBookPageWidget.postInvalidate();
        onPageChanged();
    }

    /**
     * 翻页取消：回到翻页前的那一页
     */
    public synchronized void cancelPage() {
        // There is nothing to restore after a jump, a relayout or an earlier cancel; clearing
        // cancelPage makes a second cancel do nothing.
        if (cancelPage == null) {
            return;
        }
        currentPage = cancelPage;
        cancelPage = null;
        drawCurrent();
        onPageChanged();
    }

    public boolean isfirstPage() {
        return isFirstPage;
    }

    public boolean islastPage() {
        return isLastPage;
    }

    public void preChapter() {
        int index = getChapterIndex();
        if (index > 0) {
            changeChapter(chapters.get(index - 1).getBegin());
        }
    }

    public void nextChapter() {
        int index = getChapterIndex();
        // Before the first chapter the index is -1, so nothing happens.
        if (index >= 0 && index + 1 < chapters.size()) {
            changeChapter(chapters.get(index + 1).getBegin());
        }
    }

    /**
     * 跳到位置 offset 所在处，以它为页首
     */
    public synchronized void changeChapter(long offset) {
        if (book == null) {
            return;
        }
        // Negative offsets clamp to 0; an offset at or past the end shows the last full page via
        // preBegin(content.length()).
        int begin = (int) Math.max(0, offset);
        if (begin >= content.length()) {
            begin = preBegin(content.length());
        }
        currentPage = pageFrom(begin);
        cancelPage = null;
        isFirstPage = false;
        isLastPage = false;
        drawCurrent();
        onPageChanged();
    }

    public void changeProgress(float progress) {
        // Maps a 0..1 fraction to a character offset: 0.5 of 10000 characters opens a page at
        // 5000, which may fall mid-line since pages can start at any offset.
        changeChapter((long) (progress * content.length()));
    }

    public long getBookLen() {
        return content.length();
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    public List<BookChapter> getChapters() {
        return chapters;
    }

    private int getChapterIndex() {
        int index = -1;
        if (currentPage != null) {
            // Keeps the last chapter in list order whose begin is at or before the page start, so
            // with chapters sorted by begin this is the chapter containing the page; -1 when none
            // qualifies or no page is open.
            for (int i = 0; i < chapters.size(); i++) {
                if (chapters.get(i).getBegin() <= currentPage.begin) {
                    index = i;
                }
            }
        }
        return index;
    }

    public String getCharterName() {
        int index = getChapterIndex();
        return index < 0 ? "" : chapters.get(index).getChapterName();
    }

    public String getBookPath() {
        return book == null ? "" : book.getBookPath();
    }

    /**
     * 重新读取本书的书签
     */
    public synchronized void updateMarks() {
        if (book == null) {
            return;
        }
        marks = DataSupport.where("bookpath = ?", book.getBookPath()).find(BookMarks.class);
        updateMarked();
    }

    private void updateMarked() {
        isMarked = false;
        if (currentPage != null) {
            for (BookMarks mark : marks) {
                // Both ends are inclusive, and a page's end equals the next page's begin, so a
                // mark at that offset flags both pages.
                if (mark.getBegin() >= currentPage.begin && mark.getBegin() <= currentPage.end) {
                    isMarked = true;
                    break;
                }
            }
        }
    }

    private void onPageChanged() {
        Page page = currentPage;
        if (page == null || book == null) {
            return;
        }
        updateMarked();
        book.setBegin(page.begin);
        if (mContext != null) {
            // Every page change writes the book back, so the stored begin follows the page on
            // screen.
            new BookManager(mContext).updateBook(book);
        }
        if (mPageEvent != null) {
            mPageEvent.changeProgress(content.length() == 0 ? 0 : page.begin * 1f / content.length());
        }
    }

    public void changeFontSize(Context context, int fontSize) {
        this.fontSize = fontSize;
        relayout();
    }

    public void changeTypeface(Typeface typeface) {
        this.typeface = typeface == null ? Typeface.DEFAULT : typeface;
        relayout();
    }

    public void changeLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
        relayout();
    }

    public synchronized void changeBookBg(int type) {
        bgType = type;
        drawCurrent();
    }

    /**
     * @param night true 为夜间
     */
    public synchronized void setDayOrNight(boolean night) {
        this.night = night;
        drawCurrent();
    }

    public synchronized void updateBattery(int level) {
        this.level = level;
        // While mBookPageWidget.isRunning() is true the bitmaps are left alone; the stored level
        // appears on the next draw.
        if (mBookPageWidget != null && !mBookPageWidget.isRunning()) {
            drawCurrent();
        }
    }

    public synchronized void updateTime() {
        if (mBookPageWidget != null && !mBookPageWidget.isRunning()) {
            drawCurrent();
        }
    }

    private synchronized void relayout() {
        measure();
        if (currentPage != null) {
            // Rebuilding from the same begin keeps the first character on screen while the page
            // end moves with the new metrics; the old cancelPage is dropped because its layout is
            // stale.
            currentPage = pageFrom((int) currentPage.begin);
            cancelPage = null;
            drawCurrent();
            onPageChanged();
        }
    }

    /**
     * 关闭书籍
     */
    public synchronized void clear() {
        book = null;
        content = "";
        chapters = new ArrayList<>();
        marks = new ArrayList<>();
        currentPage = null;
        cancelPage = null;
        isMarked = false;
        isFirstPage = false;
        isLastPage = false;
        // With the widget and listener unbound, setPageWidget and setPageEvent must be called
        // again before the next openBook.
        mBookPageWidget = null;
        mPageEvent = null;
    }

    private void drawCurrent() {
        if (mBookPageWidget == null || currentPage == null) {
            return;
        }
        drawPage(mBookPageWidget.getCurPage(), currentPage);
        drawPage(mBookPageWidget.getNextPage(), currentPage);
        mBookPageWidget.postInvalidate();
    }

    private void drawPage(Bitmap bitmap, Page page) {
        Canvas canvas = new Canvas(bitmap);
        int bgColor;
        if (night) {
            bgColor = Color.parseColor("#1E1E1E");
            canvas.drawColor(bgColor);
        } else if (bgType == 0 || bgType == 1 || bgType == 3) {
            int res = bgType == 0 ? R.drawable.book_bg_1 : bgType == 1 ? R.drawable.book_bg_2 : R.drawable.book_bg_3;
            Drawable drawable = ContextCompat.getDrawable(mContext, res);
            drawable.setBounds(0, 0, mWidth, mHeight);
            drawable.draw(canvas);
            // Image backgrounds count as white in the contrast test below, so they get dark text.
            bgColor = Color.WHITE;
        } else {
            bgColor = MyUtils.getBgColor(mContext, bgType);
            canvas.drawColor(bgColor);
        }
        // Luma with weights 0.3, 0.59 and 0.11 below 128 counts as dark: black gives 0 and light
        // text, white gives 255 and dark text.
        boolean dark = Color.red(bgColor) * 0.3 + Color.green(bgColor) * 0.59 + Color.blue(bgColor) * 0.11 < 128;
        int textColor = night ? Color.parseColor("#8C8C8C") : dark ? Color.parseColor("#C8C8C8") : Color.parseColor("#2E2E2E");
        mPaint.setColor(textColor);
        mInfoPaint.setColor(night || dark ? Color.parseColor("#6E6E6E") : Color.parseColor("#7A7A7A"));

        // 章节名
        Paint.FontMetrics info = mInfoPaint.getFontMetrics();
        float infoBaseline = marginHeight - info.ascent;
        String chapterName = "";
        for (BookChapter chapter : chapters) {
            if (chapter.getBegin() <= page.begin) {
                chapterName = chapter.getChapterName();
            }
        }
        canvas.drawText(chapterName, marginWidth, infoBaseline, mInfoPaint);

        // 正文
        float y = marginHeight + infoHeight - mPaint.getFontMetrics().ascent;
        // The first baseline sits one ascent below the top margin plus the chapter band, and each
        // later line is lineHeight lower.
        for (String line : page.lines) {
            canvas.drawText(line, marginWidth, y, mPaint);
            y += lineHeight;
        }

        // 电量、时间、进度
        float bottom = mHeight - marginHeight - info.descent;
        float batteryWidth = mInfoPaint.getTextSize() * 1.6f;
        float batteryHeight = mInfoPaint.getTextSize() * 0.8f;
        RectF battery = new RectF(marginWidth, bottom - batteryHeight, marginWidth + batteryWidth, bottom);
        mInfoPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(battery, mInfoPaint);
        mInfoPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(battery.right, battery.top + batteryHeight / 4, battery.right + batteryHeight / 4,
                battery.bottom - batteryHeight / 4, mInfoPaint);
        // The fill is inset 2 px and scaled by the clamped level: with 24 px info text the battery
        // is 38.4 px wide, and 50 percent fills (38.4 - 4) * 0.5 = 17.2 px.
        canvas.drawRect(battery.left + 2, battery.top + 2,
                battery.left + 2 + (batteryWidth - 4) * Math.max(0, Math.min(100, level)) / 100f, battery.bottom - 2, mInfoPaint);
        time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        canvas.drawText(time, battery.right + batteryHeight, bottom, mInfoPaint);
        // The page start as a percentage with two decimals, right-aligned at the margin: begin
        // 2500 of 10000 characters shows 25.00%.
        float percent = content.length() == 0 ? 0 : page.begin * 100f / content.length();
        String progress = new DecimalFormat("#0.00").format(percent) + "%";
        canvas.drawText(progress, mWidth - marginWidth - mInfoPaint.measureText(progress), bottom, mInfoPaint);
    }
}
