/*
 * Receives files from another device over the local network. initData starts a background thread
 * that answers a UDP handshake on PORT_META, and asks QRCodeThread to render the phone's IP into
 * qrCodeView. When a JSON file list arrives, the files are registered in AppContext and a start
 * command is sent back. Then one FileReceiver per file is connected over TCP to PORT_DATA and run
 * on AppContext.MAIN_EXECUTOR. Worker threads report only through the handler, which updates the
 * title, the list and each row's progress on the main thread.
 */
package com.taltedex.reader.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.adapter.ShareFilesAdapter;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.FileInfo;
import com.taltedex.reader.utils.ActivityUtils;
import com.taltedex.reader.utils.AppContext;
import com.taltedex.reader.utils.FileReceiver;
import com.taltedex.reader.utils.QRCodeThread;
import com.taltedex.reader.utils.ToastUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QRCodeActivity extends AppCompatActivity {

    /**
     * Message codes for the handler: show the list, set the title text, or update one row's
     * progress.
     */
    private static final int MSG_RECEIVE_START = 14;
    private static final int MSG_RECEIVE_TITLE = 15;
    private static final int MSG_RECEIVE_UPDATE = 16;
    // UDP握手端口
    private static final int PORT_META = 8204;
    // 文件传输端口
    private static final int PORT_DATA = 8284;
    /**
     * Handshake texts: the sender's link request, the reply confirming it, and the reply telling
     * the sender to start once the file list has been received.
     */
    private static final String CMD_LINK_BUILD_SEND = "link_build_send";
    private static final String CMD_LINK_BUILD_SUCCESS = "link_build_success";
    private static final String CMD_START_SEND = "MSG_START_SEND";

    protected ImageView qrCodeView;
    protected TextView receiveTitle;
    protected RecyclerView recyclerView;
    protected ShareFilesAdapter adapter;
    protected List<Map.Entry<String, FileInfo>> fileInfos;
    private View parentView;
    private boolean isRunning;
    private Socket mClientSocket;
    private DatagramSocket mDatagramSocket;
    private int finishedCount; // 已有结果（成功或失败）的文件数
    /**
     * Created on the thread that builds the activity, so its callback runs on the main thread and
     * can touch views. Every worker thread posts here instead of updating views directly.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECEIVE_START:
                    parentView.setVisibility(View.VISIBLE);
                    fileInfos.clear();
                    fileInfos.addAll(AppContext.getAppContext().getReceiverFileInfoMap());
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_RECEIVE_TITLE:
                    receiveTitle.setText(String.valueOf(msg.obj));
                    break;
                case MSG_RECEIVE_UPDATE:
                    int index = msg.arg1;
                    int progress = msg.arg2;
                    // Updates for an index the adapter does not hold yet are dropped, for example
                    // one that arrives before MSG_RECEIVE_START has filled fileInfos.
                    if (index < 0 || index >= adapter.getItemCount()) {
                        break;
                    }
                    FileInfo fileInfo = fileInfos.get(index).getValue();
                    fileInfo.setProgress(progress);
                    adapter.notifyItemChanged(index);
                    // Because of short-circuit evaluation, only a final value (100 for success, -1
                    // for failure) reaches the increment. When the count equals the number of
                    // registered files, completion is announced; with three files, that is the
                    // third final report.
                    if ((progress == 100 || progress == -1) && ++finishedCount == AppContext.getAppContext().getReceiverFileInfoMap().size()) {
                        receiveTitle.setText("所有文件接收完毕");
                        ToastUtils.showToastShort(QRCodeActivity.this, "所有文件接收完毕");
                    }
                    break;
            }
            return true;
        }
    });
    // 文件接收对象列表
    private List<FileReceiver> mFileReceiverList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        initId();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void initId() {
        qrCodeView = (ImageView) findViewById(R.id.qr_code);
        parentView = findViewById(R.id.parent_view);
        receiveTitle = (TextView) findViewById(R.id.receive_files_status);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    private void initData() {
        isRunning = true;
        // Without an IP, no QR code is made and the handshake thread never starts, so nothing can
        // be received.
        String phoneIP = ActivityUtils.getIP();
        if (phoneIP != null) {
            socketDialog();
            new QRCodeThread(QRCodeActivity.this, qrCodeView).execute(phoneIP);
        } else {
            ToastUtils.showToastShort(QRCodeActivity.this, "二维码生成失败");
        }
        // fileInfos and the adapter are created after the thread starts. This still works because
        // MSG_RECEIVE_START is handled on the main thread, which is busy running initData until
        // both exist.
        fileInfos = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(QRCodeActivity.this));
        adapter = new ShareFilesAdapter(QRCodeActivity.this, fileInfos);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Clearing isRunning ends the handshake loop. Closing the socket makes a receive that is
        // blocked in the thread throw, so the thread leaves through its catch block.
        isRunning = false;
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }
        super.onDestroy();
    }

    private void socketDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRunning) {
                        mDatagramSocket = new DatagramSocket(PORT_META);
                        if (isDestroyed()) {
                            mDatagramSocket.close(); // 页面已关，清理已经跑过
                        }
                        byte[] buf = new byte[1024];
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);
                        mDatagramSocket.receive(dp);
                        // The whole 1024-byte buffer is decoded. trim then strips the zero
                        // characters left after the message, because it removes every leading and
                        // trailing char up to a space.
                        String received = new String(dp.getData()).trim();
                        InetAddress toClientAddress = dp.getAddress();
                        mDatagramSocket.close();
                        if (CMD_LINK_BUILD_SEND.equals(received)) {
                            // The listening socket is closed before the reply. Address reuse is
                            // set before bind so the same port can be bound again at once, and the
                            // reply leaves from PORT_META.
                            mDatagramSocket = new DatagramSocket(null);
                            mDatagramSocket.setReuseAddress(true);
                            mDatagramSocket.bind(new InetSocketAddress(PORT_META));
                            byte[] buffer = CMD_LINK_BUILD_SUCCESS.getBytes("UTF-8");
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, toClientAddress, PORT_META);
                            Thread.sleep(500);
                            mDatagramSocket.send(packet);
                            mDatagramSocket.close();
                        } else if (isNotEmptyString(received)) {
                            mDatagramSocket = new DatagramSocket(null);
                            mDatagramSocket.setReuseAddress(true);
                            mDatagramSocket.bind(new InetSocketAddress(PORT_META));
                            parseFileInfoList(received);
                            byte[] data = CMD_START_SEND.getBytes("UTF-8");
                            DatagramPacket packet = new DatagramPacket(data, data.length, toClientAddress, PORT_META);
                            Thread.sleep(500);
                            mDatagramSocket.send(packet);
                            mDatagramSocket.close();
                            initReceiverServer(toClientAddress.getHostAddress());
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(MSG_RECEIVE_TITLE, "接收失败").sendToTarget();
                }
            }
        }).start();
    }

    protected boolean isNotEmptyString(String source) {
        return !TextUtils.isEmpty(source) && !source.equals("null");
    }

    protected boolean isEmptyList(List<?> list) {
        return list == null || list.size() <= 0;
    }

    private void parseFileInfoList(String json) {
        // Entries that are null or lack a file path are skipped. The list is shown only if parsing
        // produced any entries.
        List<FileInfo> list = FileInfo.toObjectList(json);
        if (!isEmptyList(list)) {
            for (FileInfo info : list) {
                if (info != null && isNotEmptyString(info.getFilePath())) {
                    AppContext.getAppContext().addReceiverFileInfo(info);
                }
            }
            handler.sendEmptyMessage(MSG_RECEIVE_START);
        }
    }

    private void initReceiverServer(final String serverIP) {
        try {
            // Waits three seconds after the start command before connecting. It then sorts the
            // registered files with Constant.DEFAULT_COMPARATOR, so each row index comes from that
            // sorted order.
            Thread.sleep(3000);
            List<Map.Entry<String, FileInfo>> list = AppContext.getAppContext().getReceiverFileInfoMap();
            Collections.sort(list, Constant.DEFAULT_COMPARATOR);
            for (final Map.Entry<String, FileInfo> info : list) {
                final int index = list.indexOf(info);
                // Each file gets its own TCP connection to the sender, opened in sorted order on
                // this thread; mClientSocket keeps only the latest one.
                mClientSocket = new Socket(serverIP, PORT_DATA);
                final FileReceiver receiver = new FileReceiver(this, mClientSocket, info.getValue());
                receiver.setOnReceiveListener(new FileReceiver.OnReceiveListener() {
                    @Override
                    public void onStart() {
                        handler.obtainMessage(MSG_RECEIVE_TITLE, "开始接收 " + info.getValue().getFileName()).sendToTarget();
                    }

                    @Override
                    public void onProgress(FileInfo receiverFileInfo, long finished, long contentLength) {
                        // Percentage of bytes received so far; 512 of 2048 bytes gives 25.
                        // Multiplying before dividing keeps integer division from dropping partial
                        // progress to 0.
                        int progress = (int) (finished * 100 / contentLength);
                        handler.obtainMessage(MSG_RECEIVE_UPDATE, index, progress).sendToTarget();
                    }

                    @Override
                    public void onSuccess(FileInfo receiverFileInfo) {
                        handler.obtainMessage(MSG_RECEIVE_TITLE, "文件：" + receiverFileInfo.getFileName() + " 接收成功").sendToTarget();
                        // Result 1 marks success and -1 marks failure in the stored FileInfo. The
                        // row then gets a final 100 or -1, which the handler counts toward
                        // completion.
                        receiverFileInfo.setResult(1);
                        AppContext.getAppContext().updateReceiverFileInfo(receiverFileInfo);
                        handler.obtainMessage(MSG_RECEIVE_UPDATE, index, 100).sendToTarget();
                    }

                    @Override
                    public void onFailure(Throwable error, FileInfo receiverFileInfo) {
                        if (receiverFileInfo != null) {
                            handler.obtainMessage(MSG_RECEIVE_TITLE, "文件：" + receiverFileInfo.getFileName() + " 接收失败").sendToTarget();
                            receiverFileInfo.setResult(-1);
                            AppContext.getAppContext().updateReceiverFileInfo(receiverFileInfo);
                            handler.obtainMessage(MSG_RECEIVE_UPDATE, index, -1).sendToTarget();
                        }
                    }
                });
                mFileReceiverList.add(receiver);
                // Receivers run on the shared executor, so this loop only opens connections and
                // does not wait for any transfer to finish.
                AppContext.MAIN_EXECUTOR.execute(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.obtainMessage(MSG_RECEIVE_TITLE, "接收失败").sendToTarget();
        }
    }
}
