/*
 * Static helpers between saved shelf data and the shelf screens. Shelf-list paths with no database
 * book yet become Book records, stored through BookManager and prepended as BookrackBean items.
 * copyToLocal copies chosen files into the transmit folder and records original path to local copy
 * whenever the default name is already used; getLocalFile reads that map when a shelf path is
 * gone. Group titles come from JSON group lists in preferences.
 */
package com.taltedex.reader.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.BookrackBean;
import com.taltedex.reader.entities.BookrackGroupBean;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.preferences.SharePreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 书架数据帮助类：书架 Book 与 BookrackBean 的转换、导入路径入库、分组标题
 */
public class BookrackUtils {

    /** 默认书封（适配器见到 26 时使用自带书封） */
    public static final int DEFAULT_ICON = 26;

    /**
     * 是否已有书：书库中有书，或 transmit 目录中有文件
     */
    public static boolean hasBook(Context context) {
        if (new BookManager(context).getAllBooks().size() > 0) {
            return true;
        }
        // Any entry in the transmit folder counts; a missing folder gives null and so false.
        File[] files = FileUtils.generateLocalFile(context, "", "/transmit").listFiles();
        return files != null && files.length > 0;
    }

    public static String getBookrackGroupTitle(Context context) {
        return getGroupTitle(SharePreferenceHelper.getBookrackGroupInfo(context),
                SharePreferenceHelper.getBookrackCurrentGroup(context));
    }

    public static String getVoiceGroupTitle(Context context) {
        return getGroupTitle(SharePreferenceHelper.getVoiceGroupInfo(context),
                SharePreferenceHelper.getVoiceCurrentGroup(context));
    }

    // 当前分组不在列表中时（已删除），显示第一个分组“全部”
    private static String getGroupTitle(String groupInfo, int currentGroup) {
        // A null or empty JSON string parses to null, handled below as no groups and an empty
        // title.
        List<BookrackGroupBean> groups = new Gson().fromJson(groupInfo,
                new TypeToken<List<BookrackGroupBean>>() {
                }.getType());
        if (groups == null || groups.isEmpty()) {
            return "";
        }
        for (BookrackGroupBean group : groups) {
            if (group.groupID == currentGroup) {
                return group.title;
            }
        }
        // Example: groups with IDs 0 and 3 and current group 5 return the first group's title.
        return groups.get(0).title;
    }

    public static List<BookrackBean> adapterBookrackBeanList(List<Book> books) {
        List<BookrackBean> beans = new ArrayList<>();
        if (books != null) {
            for (Book book : books) {
                beans.add(toBookrackBean(book));
            }
        }
        return beans;
    }

    private static BookrackBean toBookrackBean(Book book) {
        BookrackBean bean = new BookrackBean();
        bean.uuid = book.getUuid();
        bean.name = book.getBookName();
        bean.filePath = book.getBookPath();
        bean.type = book.getType();
        bean.readingFlag = book.isReading();
        bean.order = book.getOrderSql();
        bean.group = book.getGroupId();
        bean.charset = book.getCharset();
        bean.author = book.getBookAuthor();
        bean.icon = DEFAULT_ICON;
        long size = book.getBookSize();
        // Read position over stored size: begin 2500 of 10000 shows 25.0; a size of 0 shows 0.0
        // instead of dividing by zero, and Locale.CHINA fixes '.' as the decimal mark.
        bean.progress = String.format(Locale.CHINA, "已读%.1f%%", size > 0 ? book.getBegin() * 100f / size : 0f);
        return bean;
    }

    /**
     * 书架列表中尚未入库的书籍文件，作为 type 1 入库并加到列表前面
     */
    public static void adapterBookshelfData(Context context, List<String> bookshelfList, List<BookrackBean> bookrackBeanList) {
        adapterData(context, bookshelfList, bookrackBeanList, Constant.BOOKSHELF_BOOK, true);
    }

    /**
     * 书架列表中尚未入库的音频文件，作为 type 2 入库并加到列表前面；flag 为 true 时排到最前
     */
    public static void adapterVoiceshelfData(Context context, List<String> bookshelfList, List<BookrackBean> bookrackBeanList, boolean flag) {
        adapterData(context, bookshelfList, bookrackBeanList, Constant.VOICED_BOOK, flag);
    }

    private static void adapterData(Context context, List<String> bookshelfList, List<BookrackBean> bookrackBeanList,
                                    int type, boolean first) {
        if (bookshelfList == null) {
            return;
        }
        BookManager bookManager = new BookManager(context);
        for (String path : bookshelfList) {
            // Skipped when the path's kind, voice or book by DocumentUtil.isVoice, differs from
            // the requested type, or when the database already has a book with that path.
            if ((DocumentUtil.isVoice(path) ? Constant.VOICED_BOOK : Constant.BOOKSHELF_BOOK) != type || bookManager.getBooksByPath(path) != null) {
                continue;
            }
            File file = new File(path);
            // When the original path is gone the local copy supplies size and charset; with
            // neither present the path is skipped.
            if (!file.isFile()) {
                file = getLocalFile(context, path);
                if (!file.isFile()) {
                    continue;
                }
            }
            Book book = new Book();
            book.setUuid(UUID.randomUUID().toString());
            book.setType(type);
            book.setGroupId(0);
            // Name and stored path come from the shelf path even when the data was read from the
            // local copy.
            book.setBookName(new File(path).getName());
            book.setBookPath(path);
            book.setBookAuthor("");
            book.setBookImgUrl("");
            book.setBegin(0);
            book.setBookSize(FileUtils.getFileSizes(file));
            // A detection failure, such as an unreadable file, falls back to UTF-8.
            try {
                book.setCharset(CharsetUtils.getCharset(file.getPath()));
            } catch (Exception e) {
                book.setCharset("UTF-8");
            }
            book.setOpenDate(System.currentTimeMillis());
            book.setCreateDate(System.currentTimeMillis());
            book.setOnBookshelf(true);
            book.setReading(false);
            bookManager.createBook(book);
            if (first) {
                // Only when first is true is the book ordered at the front, under the type's name
                // constant with 0 appended.
                OrderUtil.setOrderFirst(context, book.getUuid(), (type == Constant.BOOKSHELF_BOOK ? OrderUtil.BOOK_NAME : OrderUtil.BOOK_VOICE_NAME) + 0);
            }
            if (bookrackBeanList != null) {
                // Each new book is inserted at index 0, so the last new path in the shelf list
                // ends up first.
                bookrackBeanList.add(0, toBookrackBean(book));
            }
        }
    }

    // 书架路径在本地 transmit 中的副本：重名时记录在文件路径表中
    private static File getLocalFile(Context context, String path) {
        HashMap<String, String> filePathList = BookPreferenceHelper.getFilePathList(context);
        // A recorded mapping wins over the default transmit location.
        if (filePathList.containsKey(path)) {
            return new File(filePathList.get(path));
        }
        return FileUtils.generateLocalFile(context, path, "/transmit");
    }

    /**
     * 把选中的文件复制到 transmit 目录；目标名已被别的书架文件占用时换一个不重复的名字，
     * 并在文件路径表（原路径 -> 本地路径）中记下
     */
    public static void copyToLocal(Context context, List<String> paths) {
        if (paths == null) {
            return;
        }
        HashMap<String, String> filePathList = BookPreferenceHelper.getFilePathList(context);
        List<String> bookshelfList = BookPreferenceHelper.getBookshelfList(context);
        for (String path : paths) {
            File src = new File(path);
            File dest = FileUtils.generateLocalFile(context, path, "/transmit");
            // Skips missing sources, paths already mapped, and files that already are their own
            // transmit copy.
            if (!src.isFile() || filePathList.containsKey(path)
                    || dest.getAbsolutePath().equals(src.getAbsolutePath())) {
                continue;
            }
            // The default name is taken if the map already points another path at it, or another
            // unmapped shelf path would resolve to the same default file.
            boolean taken = filePathList.containsValue(dest.getAbsolutePath());
            for (String other : bookshelfList) {
                if (!other.equals(path) && !filePathList.containsKey(other)
                        && FileUtils.generateLocalFile(context, other, "/transmit").equals(dest)) {
                    taken = true;
                }
            }
            if (taken) {
                String name = dest.getName();
                int dot = name.lastIndexOf('.');
                // Example: "a.txt" splits into "a" and ".txt"; a name with no dot or only a
                // leading one, such as ".note", keeps the whole name as base and an empty suffix.
                String base = dot > 0 ? name.substring(0, dot) : name;
                String suffix = dot > 0 ? name.substring(dot) : "";
                dest = new File(dest.getParentFile(),
                        FileUtils.uniqueFileName(dest.getParentFile().listFiles(), 1, name, base, suffix));
                // Only renamed copies are recorded; others are found again through
                // generateLocalFile.
                filePathList.put(path, dest.getAbsolutePath());
            }
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                FileUtils.copy(in, out);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy drops its mapping so getLocalFile falls back to the default
                // location.
                filePathList.remove(path);
            }
        }
        // Saved once after the loop, together with entries kept from earlier calls.
        BookPreferenceHelper.setFilePath(context, new Gson().toJson(filePathList));
    }
}
