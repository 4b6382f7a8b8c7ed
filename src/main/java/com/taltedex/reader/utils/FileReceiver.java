/*
 * Receives one file over an already connected socket and stores it under a transmit folder in the
 * app's storage. run keeps a fixed order: onStart, init reads the header and opens a uniquely
 * named output file, parseBody copies exactly the announced number of bytes with progress
 * callbacks, finishTransfer flushes, then onSuccess and the socket is closed. Any exception closes
 * the streams, deletes the partial file and reports onFailure. stop may be called from another
 * thread: it sets a flag checked between reads and closes the socket, which also ends a blocked
 * read with an exception.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.os.Environment;

import com.taltedex.reader.entities.FileInfo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 接收一个文件（格式见 FileSender），存进 transmit/，文件名只取最后一段，重名时另起名。
 */
public class FileReceiver extends BaseTransfer implements Runnable {

    private Context mContext;
    private Socket mSocket;
    private FileInfo mFileInfo;
    private OnReceiveListener mOnReceiveListener;
    private DataInputStream mInputStream;
    private OutputStream mFileOutputStream;
    private File mFile;
    private long mTotal;
    /**
     * Starts true in the constructor and is cleared in run's finally block whether the transfer
     * succeeded or failed.
     */
    private volatile boolean isRunning;
    private volatile boolean isStop;

    public FileReceiver(Context context, Socket socket, FileInfo fileInfo) {
        this.mContext = context.getApplicationContext();
        this.mSocket = socket;
        this.mFileInfo = fileInfo;
        this.isRunning = true;
    }

    public void setOnReceiveListener(OnReceiveListener onReceiveListener) {
        this.mOnReceiveListener = onReceiveListener;
    }

    @Override
    public void run() {
        try {
            if (mOnReceiveListener != null) {
                mOnReceiveListener.onStart();
            }
            init();
            parseBody();
            finishTransfer();
            if (mOnReceiveListener != null) {
                mOnReceiveListener.onSuccess(mFileInfo);
            }
            // 报告成功后才断开，发送端据此开始下一个文件，各文件的结果按次序到达
            close();
        } catch (Exception e) {
            close();
            // 没收完的文件删掉
            if (mFile != null) {
                mFile.delete();
            }
            if (mOnReceiveListener != null) {
                mOnReceiveListener.onFailure(e, mFileInfo);
            }
        } finally {
            isRunning = false;
        }
    }

    @Override
    public void init() throws Exception {
        mInputStream = new DataInputStream(mSocket.getInputStream());
        // The name length is taken straight from the stream, so a negative value makes the array
        // allocation throw and the transfer fails through run's catch.
        byte[] name = new byte[mInputStream.readInt()];
        mInputStream.readFully(name);
        mTotal = mInputStream.readLong();
        // getName keeps only the last path segment, so a sent name "dir/sub/book.txt" is stored as
        // "book.txt" directly in transmit.
        String fileName = new File(new String(name, UTF_8)).getName();
        if (fileName.isEmpty() || fileName.equals("..") || fileName.equals(".")) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // External app files are used when media is mounted, otherwise internal storage.
        File root = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? mContext.getExternalFilesDir("") : mContext.getFilesDir();
        File dir = new File(root, "transmit");
        dir.mkdirs();
        // The class-wide lock makes picking a free name and creating the file a single step across
        // concurrent receivers, so two incoming files with the same name cannot choose the same
        // slot.
        synchronized (FileReceiver.class) {
            // extensionPos > 0 excludes a leading dot, so ".notes" counts as having no extension
            // and becomes ".notes(1)", while a clashing "a.txt" becomes "a(1).txt".
            int extensionPos = fileName.lastIndexOf(".");
            if (extensionPos > 0) {
                fileName = FileUtils.uniqueFileName(dir.listFiles(), 1, fileName,
                        fileName.substring(0, extensionPos), fileName.substring(extensionPos));
            } else {
                fileName = FileUtils.uniqueDirName(dir.listFiles(), 1, fileName, fileName);
            }
            mFile = new File(dir, fileName);
            mFileOutputStream = new BufferedOutputStream(new FileOutputStream(mFile));
        }
    }

    @Override
    public void parseBody() throws Exception {
        long received = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[BYTE_SIZE_DATA];
        while (received < mTotal) {
            if (isStop) {
                throw new IOException("接收已停止");
            }
            // Each read asks for at most the bytes still owed, so nothing past mTotal is consumed;
            // with 100 bytes left and a larger buffer only 100 are requested.
            int len = mInputStream.read(buffer, 0, (int) Math.min(buffer.length, mTotal - received));
            // End of stream before mTotal bytes means the peer closed early; throwing sends the
            // flow to the catch, which deletes the partial file.
            if (len == -1) {
                throw new EOFException("连接中断：" + received + "/" + mTotal);
            }
            mFileOutputStream.write(buffer, 0, len);
            received += len;
            // Integer division floors, e.g. 1 of 3 bytes gives 33; when mTotal is 0 the loop never
            // runs, so there is no division by zero.
            int percent = (int) (100 * received / mTotal);
            // 只在百分比变化时回调，完成由 onSuccess 报告
            if (percent != lastPercent && received < mTotal && mOnReceiveListener != null) {
                lastPercent = percent;
                mOnReceiveListener.onProgress(mFileInfo, received, mTotal);
            }
        }
    }

    @Override
    public void finishTransfer() throws Exception {
        // Closing the buffered stream writes its remaining bytes to disk; a failure here still
        // goes to the catch and removes the file.
        mFileOutputStream.close();
    }

    private void close() {
        try {
            if (mFileOutputStream != null) {
                mFileOutputStream.close();
            }
            mSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void stop() {
        // The flag is set before the socket is closed, so a blocked read ends with an exception
        // instead of waiting for more data.
        isStop = true;
        close();
    }

    /**
     * Callbacks are invoked on whatever thread executes run.
     */
    public interface OnReceiveListener {
        void onStart();

        void onProgress(FileInfo fileInfo, long progress, long total);

        void onSuccess(FileInfo fileInfo);

        void onFailure(Throwable throwable, FileInfo fileInfo);
    }
}
