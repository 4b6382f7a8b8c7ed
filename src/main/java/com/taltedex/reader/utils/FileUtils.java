/*
 * Static helpers for file extensions and names, sizes, recursive deletion and name clashes, plus
 * the local file browser, a background scan for importable files, and zip/rar extraction.
 * Extension checks go through getFileType and are lowercased before matching the type lists.
 * toBean is shared by the directory listing and the scan to build LocalFileBean entries, marking
 * paths found in the bookshelf list as imported. The scan and extraction run on new threads and
 * report only through the given Handler; the scan hands its results to the handler's thread before
 * touching the caller's list.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.github.junrar.Junrar;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.HeaderFiles;
import com.taltedex.reader.entities.LocalFileBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件工具：类型、名称、大小、删除、重名处理，本地文件列表和扫描，zip/rar 解压。
 */
public class FileUtils {

    /**
     * Compared against lowercased extensions when classifying listed files and during the scan.
     */
    private static final List<String> VOICE_TYPES = Arrays.asList("mp3", "wav", "m4a", "aac", "amr", "ogg", "flac", "wma");
    private static final List<String> COMPRESS_TYPES = Arrays.asList("zip", "rar");
    private static final List<String> DOCUMENT_TYPES = Arrays.asList("txt", "pdf", "doc", "docx", "ppt", "pptx",
            "xls", "xlsx", "epub");

    /**
     * 把输入流全部写到输出流（两者都不关闭）
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * 扩展名（不含点，大小写不变），没有扩展名时为空串
     */
    public static String getFileType(String path) {
        String name = getFileNameAndSuffix(path);
        // The dot is searched in the last segment only, so "dir.v2/readme" gives "" and "a.tar.gz"
        // gives "gz".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * 路径最后一段：带扩展名的文件名
     */
    public static String getFileNameAndSuffix(String path) {
        if (path == null) {
            return "";
        }
        // Without a slash lastIndexOf is -1 and the whole string is returned; a trailing slash
        // yields "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * 文件的大小；目录为其中所有文件大小之和
     */
    public static long getFileSizes(File file) {
        // Null or missing files count as 0, and an unreadable directory, for which listFiles is
        // null, adds nothing.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSizes(child);
            }
        }
        return size;
    }

    /**
     * 字节数转为 "B"、"KB"、"MB"、"GB" 的显示文字
     */
    public static String fileSizeConvert(long size) {
        // Thresholds are binary: 1023 stays "1023B" and 1536 gives "1.50KB", with the decimal mark
        // taken from the default locale.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.getDefault(), "%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    public static boolean hasFile(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * 删除文件；目录连同其中的一切删除
     */
    public static boolean deleteFile(Context context, String path) {
        if (path == null) {
            return false;
        }
        return deleteAll(new File(path));
    }

    private static boolean deleteAll(File file) {
        // Children go first because File.delete fails on a non-empty directory; the returned value
        // reflects only the top file's delete.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        return file.delete();
    }

    /**
     * 目录中已有 name 时，依次试 "名(1).扩展名"、"名(2).扩展名"…，返回第一个不重名的
     */
    public static String uniqueFileName(File[] files, int index, String name, String nameWithoutExtension,
                                        String extension) {
        // index is the next suffix to try: with "a.txt" and "a(1).txt" present, starting at 1
        // tests "a.txt", then "a(1).txt", and returns "a(2).txt".
        if (!containsName(files, name)) {
            return name;
        }
        return uniqueFileName(files, index + 1, nameWithoutExtension + "(" + index + ")" + extension,
                nameWithoutExtension, extension);
    }

    /**
     * 没有扩展名的名字：依次试 "名(1)"、"名(2)"…
     */
    public static String uniqueDirName(File[] files, int index, String name, String dirName) {
        if (!containsName(files, name)) {
            return name;
        }
        return uniqueDirName(files, index + 1, dirName + "(" + index + ")", dirName);
    }

    /**
     * A null array counts as containing nothing, and names compare case-sensitively.
     */
    private static boolean containsName(File[] files, String name) {
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 应用自己的存储目录：外部存储可用时为外部的私有目录，否则为内部目录
     */
    private static String localRoot(Context context) {
        // getExternalFilesDir can return null even while media is mounted, hence the second check
        // before it is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && context.getExternalFilesDir(null) != null) {
            return context.getExternalFilesDir(null).getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 文件在本地目录 folder（如 "/transmit"）中的副本位置
     */
    public static File generateLocalFile(Context context, String filePath, String folder) {
        // folder is joined as plain text, so it must begin with a separator, as "/transmit" does.
        return new File(localRoot(context) + folder, new File(filePath).getName());
    }

    /**
     * 列出目录 dirPath 中的文件夹和文件（文件夹在前，按名称排序，不含隐藏文件），追加到 localFileBeans。
     * filterList 中的文件（已在书架）标为已导入；fileType 为 Constant.FILE_TYPE_*，0 为全部。
     */
    public static void generateLocalFile(List<LocalFileBean> localFileBeans, String dirPath,
                                         List<String> filterList, int fileType) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        // Folders sort before files, then by name ignoring case: [b.txt, A/, a.txt] becomes [A/,
        // a.txt, b.txt].
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() != f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        for (File file : list) {
            // Dot-prefixed names are skipped for folders and files alike.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                LocalFileBean bean = new LocalFileBean();
                bean.file = file;
                bean.fileName = file.getName();
                File[] children = file.listFiles();
                // Counts every direct child, hidden ones included; an unreadable folder shows
                // "0项".
                bean.fileDescription = (children == null ? 0 : children.length) + "项";
                bean.createTime = file.lastModified();
                bean.type = Constant.LOCAL_FLODER_TYPE;
                localFileBeans.add(bean);
            } else {
                LocalFileBean bean = toBean(file, filterList);
                // Folders are always listed; files pass only when the category matches or fileType
                // is FILE_TYPE_ALL.
                if (fileType == Constant.FILE_TYPE_ALL || fileTypeOf(bean.type, file) == fileType) {
                    localFileBeans.add(bean);
                }
            }
        }
    }

    /**
     * Constant.FILE_TYPE_FILE 1、FILE_TYPE_ZIP 2、FILE_TYPE_VOICE 3
     */
    private static int fileTypeOf(int beanType, File file) {
        // Anything that is neither audio nor archive, unknown extensions included, falls into the
        // document category.
        if (beanType == Constant.LOCAL_VOICE_TYPE) {
            return Constant.FILE_TYPE_VOICE;
        }
        return beanType == Constant.LOCAL_VOICE_ZIP ? Constant.FILE_TYPE_ZIP : Constant.FILE_TYPE_FILE;
    }

    private static LocalFileBean toBean(File file, List<String> filterList) {
        LocalFileBean bean = new LocalFileBean();
        bean.file = file;
        bean.fileName = file.getName();
        bean.createTime = file.lastModified();
        // Locale.ROOT makes "BOOK.MP3" match "mp3" whatever the device language.
        String type = getFileType(file.getName()).toLowerCase(Locale.ROOT);
        if (VOICE_TYPES.contains(type)) {
            bean.type = Constant.LOCAL_VOICE_TYPE;
        } else if (COMPRESS_TYPES.contains(type)) {
            bean.type = Constant.LOCAL_VOICE_ZIP;
        } else {
            bean.type = Constant.LOCAL_FILE_TYPE;
        }
        bean.fileDescription = fileSizeConvert(file.length()) + "  "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(file.lastModified()));
        // Matching uses getPath, so the bookshelf list must hold paths in the same form as those
        // built from the listed directory.
        bean.fileStatus = filterList != null && filterList.contains(file.getPath());
        return bean;
    }

    /**
     * 目录导航：headerFiles 为从 SD 卡根起的各级目录，回到第 position 级并列出该级的内容
     */
    public static void syncLocalFile(Context context, List<HeaderFiles> headerFiles,
                                     List<LocalFileBean> localFileBeans, int position) {
        // The first call seeds the trail with the external storage root, so position 0 always
        // refers to that root.
        if (headerFiles.isEmpty()) {
            HeaderFiles root = new HeaderFiles();
            root.headFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            root.headFileName = "SD卡";
            headerFiles.add(root);
        }
        // Keeps position + 1 levels: with 4 levels and position 1, the last two are removed and
        // level 1 is listed.
        while (headerFiles.size() > position + 1) {
            headerFiles.remove(headerFiles.size() - 1);
        }
        localFileBeans.clear();
        // Lists without a category filter and marks bookshelf entries as imported.
        generateLocalFile(localFileBeans, headerFiles.get(headerFiles.size() - 1).headFilePath,
                BookPreferenceHelper.getBookshelfList(context), 0);
    }

    /**
     * 在后台线程中从 dir 起向下扫描至多 depth 层，找出书籍、文档、语音和压缩文件；
     * 找到的加入 localFileBeans 后，由 handler 收到 20（扫描结束）。
     * showHidden 为 false 时跳过隐藏文件；markAdded 为 true 时已在书架的文件标为已导入。
     */
    public static void traversalFiles(final boolean showHidden, final Context context,
                                      final List<LocalFileBean> localFileBeans, final Handler handler,
                                      final File dir, final boolean markAdded, final int depth) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LocalFileBean> found = new ArrayList<>();
                try {
                    List<String> filterList = markAdded ? BookPreferenceHelper.getBookshelfList(context) : null;
                    // An exception ends the scan early, but whatever was found is still delivered
                    // and the end message is still sent.
                    scan(dir, showHidden, filterList, depth, found);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 列表归界面线程所有，在 handler 的线程中加入，随后通知扫描结束
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        localFileBeans.addAll(found);
                        handler.sendEmptyMessage(Constant.FILE_THREAD_END);
                    }
                });
            }
        }).start();
    }

    private static void scan(File dir, boolean showHidden, List<String> filterList, int depth,
                             List<LocalFileBean> found) {
        File[] files = dir == null ? null : dir.listFiles();
        // depth counts dir itself: depth 1 collects only dir's own files, depth 0 or less returns
        // nothing.
        if (files == null || depth <= 0) {
            return;
        }
        // File ordering is by path name, which keeps the result order the same between runs.
        Arrays.sort(files);
        for (File file : files) {
            if (!showHidden && file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, showHidden, filterList, depth - 1, found);
            } else if (file.length() > 0) {
                String type = getFileType(file.getName()).toLowerCase(Locale.ROOT);
                // Only document, audio and archive extensions are collected, unlike the directory
                // listing, which shows any file.
                if (DOCUMENT_TYPES.contains(type) || VOICE_TYPES.contains(type) || COMPRESS_TYPES.contains(type)) {
                    found.add(toBean(file, filterList));
                }
            }
        }
    }

    /**
     * 在后台线程中解压 zip/rar 到本地 "/transmit" 下与压缩文件同名的目录，
     * 完成后 handler 收到 34（全部解压）、35（全部失败）或 36（部分失败）
     */
    public static void unCompress(final Context context, final Handler handler, final List<String> paths) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // error counts failed paths, so comparing it with paths.size() separates none, all
                // and some failed; an empty list gives 0 and reports success.
                int error = unCompressMainThread(context, handler, paths);
                if (error == 0) {
                    handler.sendEmptyMessage(Constant.UN_COMPRESS_OVER);
                } else if (error == paths.size()) {
                    handler.sendEmptyMessage(Constant.UN_COMPRESS_ERROR);
                } else {
                    handler.sendEmptyMessage(Constant.UN_COMPRESS_ERROR_PORTION);
                }
            }
        }).start();
    }

    /**
     * 在调用者的线程中解压，返回解压失败的个数
     */
    public static int unCompressMainThread(Context context, Handler handler, List<String> paths) {
        int error = 0;
        for (String path : paths) {
            File archive = new File(path);
            String name = archive.getName();
            int dot = name.lastIndexOf('.');
            // The target folder is the archive name without its last extension, so
            // "novels.part1.zip" extracts into transmit/novels.part1; an existing folder is reused
            // and same-named files in it are overwritten.
            File destDir = new File(localRoot(context) + "/transmit", dot > 0 ? name.substring(0, dot) : name);
            try {
                if (!archive.isFile()) {
                    throw new IOException("No such file: " + path);
                }
                if (!destDir.exists() && !destDir.mkdirs()) {
                    throw new IOException("Cannot create " + destDir);
                }
                // Only a ".rar" suffix, in any case, goes to Junrar; every other name goes to
                // unZip.
                if (name.toLowerCase(Locale.ROOT).endsWith(".rar")) {
                    Junrar.extract(archive, destDir);
                } else {
                    unZip(archive, destDir);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // One failing archive does not stop the rest.
                error++;
            }
        }
        return error;
    }

    private static void unZip(File archive, File destDir) throws IOException {
        ZipFile zipFile = new ZipFile(archive);
        try {
            // Walking all entries first forces every name to be decoded, and ZipFile throws
            // IllegalArgumentException on a name that is not valid UTF-8.
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                e.nextElement();
            }
        } catch (IllegalArgumentException e) {
            // 不带 UTF-8 标记的中文文件名多为 GBK
            zipFile.close();
            // The charset constructor exists only from API 24, so on older systems such an archive
            // counts as failed.
            if (Build.VERSION.SDK_INT < 24) {
                throw new IOException(e);
            }
            zipFile = new ZipFile(archive, Charset.forName("GBK"));
        }
        try {
            // The trailing separator makes the prefix test exact: "/x/book2/f" does not pass for
            // the base "/x/book/".
            String destPath = destDir.getCanonicalPath() + File.separator;
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File out = new File(destDir, entry.getName());
                // An entry whose canonical path leaves destDir, such as "../a.txt", aborts the
                // archive; files already written stay.
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Invalid entry name: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created because an archive may list a file without a separate entry
                // for its folder.
                out.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    copy(in, os);
                } finally {
                    in.close();
                    os.close();
                }
            }
        } finally {
            zipFile.close();
        }
    }
}
