/*
 * Sends one local file over a connected socket in the header-then-content layout that FileReceiver
 * reads. run calls init, which opens the file and writes the header, then parseBody, which streams
 * the content with progress callbacks, then finishTransfer, which half-closes and waits for the
 * peer, and finally onSuccess. Any exception closes the file and socket and reports onFailure.
 * stop sets a flag checked per chunk and closes the socket from another thread.
 */
package com.taltedex.reader.utils;

import com.taltedex.reader.entities.FileInfo;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;

/**
 * 发送一个文件：每个 TCP 连接（8284）只传一个文件。
 * 格式（与 FileReceiver 共用）：文件名的 UTF-8 字节数 int，文件名，文件长度 long，然后是文件内容。
 */
public class FileSender extends BaseTransfer implements Runnable {

    private Socket mSocket;
    private FileInfo mFileInfo;
    private OnSendListener mOnSendListener;
    private DataOutputStream mOutputStream;
    private InputStream mFileInputStream;
    private File mFile;
    private volatile boolean isRunning;
    private volatile boolean isStop;

    public FileSender(Socket socket, FileInfo fileInfo) {
        this.mSocket = socket;
        this.mFileInfo = fileInfo;
        this.isRunning = true;
    }

    public void setOnSendListener(OnSendListener onSendListener) {
        this.mOnSendListener = onSendListener;
    }

    @Override
    public void run() {
        try {
            if (mOnSendListener != null) {
                mOnSendListener.onStart();
            }
            init();
            parseBody();
            finishTransfer();
            if (mOnSendListener != null) {
                mOnSendListener.onSuccess(mFileInfo);
            }
        } catch (Exception e) {
            close();
            if (mOnSendListener != null) {
                mOnSendListener.onFailure(e, mFileInfo);
            }
        } finally {
            isRunning = false;
        }
    }

    @Override
    public void init() throws Exception {
        mFile = new File(mFileInfo.getFilePath());
        mFileInputStream = new BufferedInputStream(new FileInputStream(mFile));
        mOutputStream = new DataOutputStream(mSocket.getOutputStream());
        // The prefix is the UTF-8 byte count, not the character count, so a two-character Chinese
        // name sends 6.
        byte[] name = mFile.getName().getBytes(UTF_8);
        mOutputStream.writeInt(name.length);
        mOutputStream.write(name);
        // The receiver copies exactly this many content bytes after the header.
        mOutputStream.writeLong(mFile.length());
    }

    @Override
    public void parseBody() throws Exception {
        long total = mFile.length();
        long sent = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[BYTE_SIZE_DATA];
        int len;
        while ((len = mFileInputStream.read(buffer)) != -1) {
            if (isStop) {
                throw new Exception("发送已停止");
            }
            mOutputStream.write(buffer, 0, len);
            sent += len;
            // Rounding means 995 of 1000 bytes gives 100 and is not reported; an empty file never
            // enters the loop, so a total of 0 is never divided.
            int percent = (int) Math.round(100.0 * sent / total);
            // 只在百分比变化时回调，满 100 的完成由 onSuccess 报告
            if (percent != lastPercent && percent < 100 && mOnSendListener != null) {
                lastPercent = percent;
                mOnSendListener.onProgress(sent, total);
            }
        }
        // Pushes any buffered header and content bytes out before the half-close in
        // finishTransfer.
        mOutputStream.flush();
    }

    @Override
    public void finishTransfer() throws Exception {
        // shutdownOutput sends end of stream while keeping the socket readable; the single read
        // below then blocks until the receiver, after its onSuccess, closes its side.
        mSocket.shutdownOutput();
        // 等接收端读完并关闭连接
        mSocket.getInputStream().read();
        close();
    }

    private void close() {
        try {
            if (mFileInputStream != null) {
                mFileInputStream.close();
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
        isStop = true;
        close();
    }

    public interface OnSendListener {
        void onStart();

        void onProgress(long sendSize, long totalSize);

        void onSuccess(FileInfo fileInfo);

        void onFailure(Throwable e, FileInfo fileInfo);
    }
}
