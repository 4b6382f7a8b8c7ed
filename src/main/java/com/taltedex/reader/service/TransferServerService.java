/*
 * Runs an HTTP upload server for the life of the service and turns its progress messages into
 * dialogs, toasts and shelf updates. Http posts to handler: the begin message snapshots the
 * transmit folder, and a success message either finishes at once or hands archive paths to
 * FileUtils.unCompress, whose result messages come back to the same handler. Both the no-archive
 * path and every unpack result end in finishUpload, which compares the folder with the snapshot,
 * saves the new books at the front of the shelf list and broadcasts ACTION_TRANSFER_BOOKS.
 */
package com.taltedex.reader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.utils.BookPreferenceHelper;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.Http;
import com.taltedex.reader.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 电脑浏览器传书：在 8080 端口运行 Http，上传的文件存进 transmit/，压缩包解压，
 * 新书加入书架列表后通知书架刷新。
 */
public class TransferServerService extends Service {

    /**
     * 书架收到后刷新（与导入书籍结果码 48 相同：不切换页面刷新书架）
     */
    public static final String ACTION_TRANSFER_BOOKS = "com.taltedex.reader.transfer.books";

    /**
     * Created and started in onCreate and stopped in onDestroy; it posts its progress through
     * handler.
     */
    private Http http;

    /**
     * 本次上传开始前 transmit/ 里已有的文件，上传结束后多出来的就是新书
     */
    private volatile Set<String> oldFiles = new HashSet<>();

    /**
     * Built without a Looper, so it uses the looper of the thread that creates the service, and
     * all handling, including finishUpload, runs there.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.PC_TRANSLATE_BEGIN:
                    BookrackDialogHelper.showProgressDialogServer(TransferServerService.this, "接收文件");
                    break;
                case Constant.PC_TRANSLATE_SUCCESS:
                case Constant.PC_TRANSLATE_SUCCESS_PORTION:
                    List<String> compressPaths = new ArrayList<>();
                    // msg.obj holds the archive paths joined by ",&#&,"; empty pieces, such as one
                    // before a leading separator or an empty string, are dropped.
                    for (String path : String.valueOf(msg.obj).split(",&#&,")) {
                        if (!TextUtils.isEmpty(path)) {
                            compressPaths.add(path);
                        }
                    }
                    // With no archives nothing is unpacked and the shelf is updated at once; the
                    // message code picks the full or partial success toast.
                    if (compressPaths.isEmpty()) {
                        finishUpload(msg.what == Constant.PC_TRANSLATE_SUCCESS ? "传输成功" : "传输部分失败");
                    } else {
                        BookrackDialogHelper.showProgressDialogServer(TransferServerService.this, "解压");
                        FileUtils.unCompress(TransferServerService.this, handler, compressPaths);
                    }
                    break;
                case Constant.UN_COMPRESS_OVER:
                    finishUpload("文件已全部解压");
                    break;
                case Constant.UN_COMPRESS_ERROR:
                    finishUpload("请检查，压缩文件受损");
                    break;
                case Constant.UN_COMPRESS_ERROR_PORTION:
                    finishUpload("部分压缩文件受损");
                    break;
                // A failed transfer only closes the dialog and shows a toast, leaving the shelf
                // list untouched.
                case Constant.PC_TRANSLATE_FAIL:
                    BookrackDialogHelper.dismissProgressDialog();
                    ToastUtils.showToastShort(TransferServerService.this, "传输失败");
                    break;
                case Constant.PC_TRANSLATE_OVER:
                    BookrackDialogHelper.dismissProgressDialog();
                    break;
            }
            return true;
        }
    }) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (msg.what == Constant.PC_TRANSLATE_BEGIN) {
                // 在 Http 的线程里、写文件之前记下已有的文件
                oldFiles = listFiles(transmitDir(), new HashSet<String>());
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        http = new Http(this, handler);
        try {
            // If the server cannot start, the exception is only printed and the service keeps
            // running without it.
            http.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        http.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 新存下（及解压出）的文件放到书架列表最前面，压缩包本身不上架
     */
    private void finishUpload(String result) {
        // Example: transmit held a.txt before and now holds a.txt, b.txt, c.zip and c/d.txt;
        // removing oldFiles leaves b.txt, c.zip and c/d.txt, shelf entries are removed so nothing
        // is added twice, and the archive filter keeps b.txt and c/d.txt.
        List<String> newBooks = new ArrayList<>(listFiles(transmitDir(), new HashSet<String>()));
        newBooks.removeAll(oldFiles);
        List<String> bookshelf = BookPreferenceHelper.getBookshelfList(this);
        newBooks.removeAll(bookshelf);
        List<String> books = new ArrayList<>();
        for (String path : newBooks) {
            if (!path.endsWith(".zip") && !path.endsWith(".rar")) {
                books.add(path);
            }
        }
        // New books go before existing entries, in HashSet order among themselves, and the list is
        // saved as JSON before the broadcast asks the shelf to reload.
        bookshelf.addAll(0, books);
        BookPreferenceHelper.setAddedBookshelf(this, new Gson().toJson(bookshelf));
        sendBroadcast(new Intent(ACTION_TRANSFER_BOOKS));
        BookrackDialogHelper.dismissProgressDialog();
        ToastUtils.showToastShort(this, result);
    }

    /**
     * 与 Http 相同的存放目录
     */
    private File transmitDir() {
        File root = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? getExternalFilesDir("") : getFilesDir();
        return new File(root, "transmit");
    }

    private static Set<String> listFiles(File dir, Set<String> files) {
        // A missing or unreadable folder gives null and counts as empty; subfolders are walked
        // recursively and only files are collected, as absolute paths.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    listFiles(child, files);
                } else {
                    files.add(child.getAbsolutePath());
                }
            }
        }
        return files;
    }
}
