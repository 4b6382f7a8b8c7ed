/*
 * Loads a book's whole text as one string and builds two indexes from it: chapters split at
 * heading lines, and search entries, one per non-blank line, each tagged with its chapter name.
 * openBook must run before the getters return anything useful; each call replaces the content and
 * both lists, which the getters hand out directly. Decoded text is cached per file so later opens
 * skip detection and decoding, and the cache folder path sits in a static field shared with the
 * static size and cleanup helpers.
 */
package com.taltedex.reader.utils;

import android.content.Context;

import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.BookChapter;
import com.taltedex.reader.entities.BookSearch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 书籍索引：按书的编码读出全文（解码后的正文缓存在 cache/book 下，下次直接读缓存），
 * 分出章节和用于搜索的段落。书中的位置一律是全文的字符下标。
 */
public class BookUtils {

    /**
     * 章节标题：第X章/节/回/卷…，或 Chapter N
     */
    private static final Pattern CHAPTER_PATTERN = Pattern.compile(
            "^[ \\t　]*(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇].{0,30}|(Chapter|CHAPTER)\\s*\\d+.{0,30})[ \\t　]*$",
            Pattern.MULTILINE);

    private static final String CACHE_DIR = "book";

    /**
     * Static and set by the constructor or getCacheFileSize; until one of them runs,
     * cleanCacheFile does nothing.
     */
    private static String cachePath;

    private String content = "";
    private final List<BookChapter> bookChapters = new ArrayList<>();
    private final List<BookSearch> bookSearches = new ArrayList<>();

    public BookUtils(Context context) {
        cachePath = getCacheDir(context).getAbsolutePath();
    }

    private static File getCacheDir(Context context) {
        return new File(context.getApplicationContext().getCacheDir(), CACHE_DIR);
    }

    /**
     * 读出全文并建立章节和搜索段落，失败时抛出 IOException
     */
    public synchronized void openBook(Book book) throws IOException {
        File file = new File(book.getBookPath());
        if (!file.isFile()) {
            throw new IOException("book not found: " + book.getBookPath());
        }
        // The name joins the path hash, file length and modification time, so editing or replacing
        // the file gives a new name and a fresh decode; the old cache file stays.
        File cache = new File(cachePath, Integer.toHexString(file.getAbsolutePath().hashCode())
                + "_" + file.length() + "_" + file.lastModified());
        if (cache.isFile()) {
            content = new String(readAll(cache), "UTF-8");
        } else {
            // The book's stored charset wins; otherwise it is detected from the file, and a
            // missing or unsupported name falls back to UTF-8.
            String charset = book.getCharset();
            if (StringUtil.isNullOrEmpty(charset)) {
                charset = CharsetUtils.getCharset(file.getPath());
            }
            if (StringUtil.isNullOrEmpty(charset) || !Charset.isSupported(charset)) {
                charset = "UTF-8";
            }
            content = new String(readAll(file), charset);
            // A leading BOM decodes to U+FEFF and would otherwise shift every position by one.
            if (content.length() > 0 && content.charAt(0) == '\uFEFF') {
                content = content.substring(1);
            }
            // All line ends become '\n' before caching, so cached and freshly decoded text give
            // the same character positions and buildSearch only splits on '\n'.
            content = content.replace("\r\n", "\n").replace('\r', '\n');
            // If the folder can be neither created nor found, caching is skipped and the book
            // still opens.
            if (cache.getParentFile().mkdirs() || cache.getParentFile().isDirectory()) {
                FileOutputStream out = new FileOutputStream(cache);
                try {
                    out.write(content.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
        }
        buildChapters(book);
        buildSearch();
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            FileUtils.copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void buildChapters(Book book) {
        bookChapters.clear();
        List<Integer> starts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Matcher matcher = CHAPTER_PATTERN.matcher(content);
        while (matcher.find()) {
            starts.add(matcher.start());
            names.add(matcher.group(1).trim());
        }
        // Text before the first heading, or the whole text when none matches, becomes a chapter
        // named after the book; an empty book still gets one chapter [0, 0), which getChapter
        // relies on.
        if (starts.isEmpty() || starts.get(0) > 0) {
            starts.add(0, 0);
            names.add(0, StringUtil.isNullOrEmpty(book.getBookName()) ? "" : book.getBookName());
        }
        // Example: headings at 120 and 5000 in 9000 characters give [0,120) named after the book,
        // [120,5000) and [5000,9000); each end is the next start.
        for (int i = 0; i < starts.size(); i++) {
            int begin = starts.get(i);
            int end = i + 1 < starts.size() ? starts.get(i + 1) : content.length();
            BookChapter chapter = new BookChapter();
            chapter.setBookPath(book.getBookPath());
            chapter.setChapterName(names.get(i));
            chapter.setChapterText(content.substring(begin, end));
            chapter.setBegin(begin);
            chapter.setEnd(end);
            bookChapters.add(chapter);
        }
    }

    private void buildSearch() {
        bookSearches.clear();
        int begin = 0;
        while (begin < content.length()) {
            int end = content.indexOf('\n', begin);
            if (end < 0) {
                end = content.length();
            }
            String text = content.substring(begin, end);
            if (text.trim().length() > 0) {
                BookSearch bookSearch = new BookSearch();
                bookSearch.setText(text);
                bookSearch.setBookChapter(getChapter(begin).getChapterName());
                bookSearch.setPosition(begin);
                bookSearches.add(bookSearch);
            }
            // Steps past the '\n'; a last line without one ends at the text length.
            begin = end + 1;
        }
    }

    private BookChapter getChapter(long position) {
        // Begins ascend, so the last chapter starting at or before the position contains it; the
        // scan runs over all chapters for every line.
        BookChapter found = bookChapters.get(0);
        for (BookChapter chapter : bookChapters) {
            if (chapter.getBegin() <= position) {
                found = chapter;
            }
        }
        return found;
    }

    /**
     * 全文（打开书之后）
     */
    public String getContent() {
        return content;
    }

    public List<BookChapter> getAllBookChapters() {
        return bookChapters;
    }

    public List<BookSearch> getSearchBook() {
        return bookSearches;
    }

    /**
     * 缓存大小，如 0B、12.5KB、1.2MB
     */
    public static String getCacheFileSize(Context context) {
        File dir = getCacheDir(context);
        cachePath = dir.getAbsolutePath();
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        // Counts only files directly in the folder. Example: 1536 bytes give "1.5KB" and 3145728
        // give "3.0MB"; String.format uses the default locale for the decimal mark.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1fKB", size / 1024f);
        }
        return String.format("%.1fMB", size / 1024f / 1024f);
    }

    /**
     * 清空书籍缓存
     */
    public static void cleanCacheFile() {
        if (cachePath == null) {
            return;
        }
        File[] files = new File(cachePath).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
