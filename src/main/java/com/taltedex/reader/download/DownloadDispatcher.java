/*
 * Runs HTTP downloads on daemon worker threads, one task per target file. Each task is registered
 * in a map under both its URL and its file path, so either key can stop it. A task streams the
 * body into a .part file beside the target and reports progress through its callback. In a
 * synchronized final step it either renames the part file to the target or deletes it, unregisters
 * both keys, and then calls exactly one of onSuccess, onPause or onFailure.
 */
package com.taltedex.reader.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 下载调度：每个下载在工作线程里进行，先写入 "文件名.part"，下载完整后才改名为目标文件，
 * 所以失败或停止的下载不会留下一个看起来可用的文件。
 * 一个下载既可用它的 URL，也可用它的文件路径（dir + "/" + fileName）来停止。
 */
public class DownloadDispatcher {

    private static DownloadDispatcher instance;

    /**
     * Cached pool: each download gets a thread and idle threads are reused; daemon threads do not
     * keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "download");
            thread.setDaemon(true);
            return thread;
        }
    });

    // 正在进行的下载，同一个任务以 URL 和文件路径两个键登记
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    /**
     * Created lazily; synchronized so two first callers cannot build two instances.
     */
    public static synchronized DownloadDispatcher getInstance() {
        if (instance == null) {
            instance = new DownloadDispatcher();
        }
        return instance;
    }

    public void startDownload(String dir, String fileName, String url, DownloadCallback callback) {
        String path = dir + "/" + fileName;
        // A request is ignored when its URL or its path is already downloading, so one file is
        // never written by two tasks.
        if (tasks.containsKey(url) || tasks.containsKey(path)) {
            return;
        }
        DownloadTask task = new DownloadTask(dir, fileName, url, callback);
        tasks.put(url, task);
        tasks.put(path, task);
        executor.execute(task);
    }

    /**
     * 停止下载，key 是下载的 URL 或目标文件路径；未完成的部分文件被删除，回调 onPause。
     */
    public void stopDownLoad(String key) {
        DownloadTask task = tasks.get(key);
        if (task != null) {
            task.stop();
        }
    }

    private class DownloadTask implements Runnable {
        private final String url;
        private final String path;
        private final File target;
        private final File part;
        private final DownloadCallback callback;
        private volatile boolean stopped;
        private volatile HttpURLConnection connection;
        private long progress;
        private long total;

        DownloadTask(String dir, String fileName, String url, DownloadCallback callback) {
            this.url = url;
            this.path = dir + "/" + fileName;
            this.target = new File(dir, fileName);
            this.part = new File(dir, fileName + ".part");
            this.callback = callback;
        }

        /**
         * Synchronized with the final step of run, so a stop either lands before the rename
         * decision and prevents it, or lands after the keys are removed. Disconnecting also
         * unblocks a read waiting on the network.
         */
        synchronized void stop() {
            stopped = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            Exception error = null;
            try {
                download();
            } catch (Exception e) {
                error = e;
            }
            boolean done;
            synchronized (this) {
                // The rename happens only when the download ended with no error and no stop. A
                // false result from renameTo counts as failure, and in every failure case the part
                // file is deleted.
                done = error == null && !stopped && part.renameTo(target);
                if (!done) {
                    part.delete();
                }
                tasks.remove(url);
                tasks.remove(path);
            }
            // Callbacks run outside the lock on this worker thread, and the last progress report
            // waits until the file is in place.
            if (done) {
                callback.onProgress(progress, total);
                callback.onSuccess(target);
            } else if (stopped) {
                callback.onPause(progress, total);
            } else {
                // A failed rename is the only failure without an exception, so one is created
                // here.
                callback.onFailure(error != null ? error : new IOException("cannot write " + target));
            }
        }

        private void download() throws IOException {
            // Creates the target directory first, because FileOutputStream does not create missing
            // parent directories.
            target.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            try {
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // -1 when the server sends no length.
                total = conn.getContentLengthLong();
                int lastPercent = -1;
                // The part file is opened without append, so each task writes from byte 0.
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16 * 1024];
                    int len;
                    while (!stopped && (len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        progress += len;
                        // 100% 等文件改好名后才报告
                        int percent = total > 0 ? (int) (100 * progress / total) : -1;
                        // Reports when the whole percent changes and the download is not yet
                        // complete. With total 1000, chunks ending at 5 and 9 both give 0, so only
                        // the first reports, and reaching 1000 reports nothing here; with an
                        // unknown length every chunk reports.
                        if ((percent != lastPercent && progress < total) || total <= 0) {
                            lastPercent = percent;
                            callback.onProgress(progress, total);
                        }
                    }
                }
                // A body shorter than its declared length fails the task instead of being renamed
                // as a truncated file.
                if (!stopped && total > 0 && progress != total) {
                    throw new IOException("incomplete download: " + progress + " of " + total);
                }
                if (total <= 0) {
                    // With no declared length, the final size becomes the total, so the last
                    // report shows progress equal to total.
                    total = progress;
                }
            } finally {
                conn.disconnect();
            }
        }
    }
}
