/*
 * Receives a batch of files from a peer device whose address arrives in the launching intent, and
 * shows per-file progress. A background thread first runs a UDP handshake on one fixed port: it
 * announces itself, waits for a packet carrying the file list as JSON, stores the entries in the
 * AppContext receiver map, then replies with a start signal. It then opens one TCP connection per
 * file and runs a FileReceiver for each on AppContext.MAIN_EXECUTOR. Receiver callbacks post
 * messages to the main-thread handler, which updates the list and unpacks received .rar and .zip
 * files once every file has a result. The shared receiver map is cleared on entry and again on
 * exit.
 */
package com.taltedex.reader.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.adapter.ShareFilesAdapter;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.FileInfo;
import com.taltedex.reader.utils.AppContext;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.FileReceiver;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles clicks for both its buttons itself; network work runs off the main thread, and all view
 * changes go through the handler.
 */
public class QRCodeResultActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Starts as the intent's "inetAddress" extra and is replaced by the source address of the
     * file-list packet, which then becomes the TCP host.
     */
    protected InetAddress inetAddress;
    /**
     * The adapter holds this exact list, so the handler refills it in place with clear and addAll
     * rather than assigning a new list.
     */
    protected List<Map.Entry<String, FileInfo>> fileInfos;
    protected ShareFilesAdapter adapter;
    protected View tipView;//提示控件
    protected TextView receiveTitle;//接收文件状态名字
    protected RecyclerView recyclerView;
    protected View receiveButton;

    protected View receiveButtonDes;

    /**
     * Reassigned several times during the handshake; keeping it in a field lets closeUdpSocket
     * close whichever socket is current when the page ends.
     */
    private DatagramSocket mDatagramSocket;
    /**
     * Holds only the most recently opened TCP connection, because each file's socket is assigned
     * here in turn.
     */
    private Socket mClientSocket;
    /**
     * Copy-on-write, so the main thread can iterate it in hasFileReceiving and
     * stopAllFileReceivingTask while the handshake thread is still adding receivers.
     */
    private List<FileReceiver> mFileReceiverList = new CopyOnWriteArrayList<FileReceiver>();
    /**
     * Changed only inside the handler on the main thread, and compared against the receiver map's
     * size to detect that every file has ended.
     */
    private int finishedCount; // 已有结果（成功或失败）的文件数


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_result);
        MyUtils.initWindows(this, Color.parseColor("#08B294"));
        // Drops entries from an earlier session, so the completion count below compares against
        // this session's files only.
        AppContext.getAppContext().clearReceiverFileInfoMap();
        inetAddress = (InetAddress) getIntent().getSerializableExtra("inetAddress");
        receiveTitle = (TextView) findViewById(R.id.receive_files_status);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        tipView = findViewById(R.id.wait_tip);
        findViewById(R.id.receive_return).setOnClickListener(this);

        receiveButton = findViewById(R.id.btn_receive_files);
        receiveButtonDes = findViewById(R.id.btn_receive_files_des);
        receiveButton.setOnClickListener(this);

        fileInfos = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ShareFilesAdapter(this, fileInfos);

        recyclerView.setAdapter(adapter);
        socketDialog();
        // Default result, replaced by TRANSFER_RESULT_CODE only when the receive button is tapped.
        setResult(Constant.UNUSED_CODE);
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

    /**
     * Runs the handshake on a new thread because the UDP receive blocks. The order is announce,
     * wait for the list, store it, acknowledge, then start the TCP receivers. Any exception ends
     * the sequence and sets the failure status.
     */
    private void socketDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] sendData;
                    byte[] receiveData;
                    DatagramPacket sendPacket;
                    DatagramPacket receivePacket;

                    // Created unbound so that reuse-address can be set before binding; this lets
                    // the fixed port be bound again right after the previous socket on it closed.
                    mDatagramSocket = new DatagramSocket(null);
                    mDatagramSocket.setReuseAddress(true);
                    mDatagramSocket.bind(new InetSocketAddress(Constant.DEFAULT_SERVER_UDP_PORT));
                    sendData = "link_build_success".getBytes("UTF-8");
                    sendPacket = new DatagramPacket(sendData, sendData.length, inetAddress, Constant.DEFAULT_SERVER_UDP_PORT);
                    Thread.sleep(500);// 延迟 500 毫秒发包
                    mDatagramSocket.send(sendPacket);
                    mDatagramSocket.close();

                    // Listens on the same port for the peer's reply. If closeUdpSocket closes this
                    // socket while receive is blocked, receive throws and control goes to the
                    // catch.
                    mDatagramSocket = new DatagramSocket(Constant.DEFAULT_SERVER_UDP_PORT);
                    if (isDestroyed()) {
                        mDatagramSocket.close(); // 页面已关，清理已经跑过
                    }
                    // A datagram longer than 10 KB is cut to this buffer's length, so the
                    // file-list JSON must fit in 10240 bytes.
                    receiveData = new byte[10 * 1024];
                    receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    mDatagramSocket.receive(receivePacket);
                    // The buffer's unused tail is zero bytes; trim removes characters up to a
                    // space, which includes U+0000. For example, a 300-byte payload becomes a
                    // 300-character string.
                    String msg = new String(receivePacket.getData()).trim();
                    inetAddress = receivePacket.getAddress();
                    mDatagramSocket.close();

                    // 建立 TCP 连接，传输文件
                    if (isNotEmptyString(msg)) {
                        // Binds again with reuse-address, for the same reason as the first send.
                        mDatagramSocket = new DatagramSocket(null);
                        mDatagramSocket.setReuseAddress(true);
                        mDatagramSocket.bind(new InetSocketAddress(Constant.DEFAULT_SERVER_UDP_PORT));
                        // Runs before the start signal is sent, so the list is already in the
                        // shared map and already posted to the UI when the peer starts sending.
                        parseFileInfoList(msg);

                        sendData = "MSG_START_SEND".getBytes("UTF-8");
                        sendPacket = new DatagramPacket(sendData, sendData.length, inetAddress, Constant.DEFAULT_SERVER_UDP_PORT);
                        Thread.sleep(500);// 延迟 500 毫秒发包
                        mDatagramSocket.send(sendPacket);
                        mDatagramSocket.close();

                        // Continues on this same thread, so its three-second wait and its socket
                        // connects also stay off the main thread.
                        initReceiverServer(inetAddress.getHostAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(Constant.MSG_SET_STATUS, "接收失败").sendToTarget();
                }
            }
        }).start();

    }

    protected boolean isNotEmptyString(String str) {
        // Also treats the literal text "null" as empty, which covers a value serialized as that
        // word.
        return !TextUtils.isEmpty(str) && !str.equals("null");
    }

    protected boolean isEmptyList(List<?> list) {
        return list == null || list.size() <= 0;
    }

    /**
     * 解析收到的文件信息
     *
     * @param msg 文件信息 json
     */
    private void parseFileInfoList(String msg) {
        // This local list shadows the fileInfos field; only the shared map receives the entries.
        List<FileInfo> fileInfos = FileInfo.toObjectList(msg);
        if (!isEmptyList(fileInfos)) {
            for (FileInfo info : fileInfos) {
                // Entries that are null or have no path are dropped, so the map and the later
                // completion count hold only usable files.
                if (info != null && isNotEmptyString(info.getFilePath())) {
                    AppContext.getAppContext().addReceiverFileInfo(info);
                }
            }
            // Posted once after all entries are added, which gives the list a single refresh.
            handler.sendEmptyMessage(Constant.MSG_UPDATE_ADAPTER);
        }
    }

    /**
     * Built in a field initializer, so it uses the main looper of the thread that creates the
     * activity; the worker threads reach the views only by posting here.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.MSG_UPDATE_ADAPTER: {
                    fileInfos.clear();
                    fileInfos.addAll(AppContext.getAppContext().getReceiverFileInfoMap());
                    tipView.setVisibility(View.INVISIBLE);
                    adapter.notifyDataSetChanged();
                    break;

                }
                case Constant.MSG_SET_STATUS:
                    receiveTitle.setText(String.valueOf(msg.obj));
                    break;

                case Constant.MSG_UPDATE_PROGRESS: {
                    int position = msg.arg1;
                    int progress = msg.arg2;
                    // Progress for a position outside the list is ignored, for example a message
                    // that arrives before MSG_UPDATE_ADAPTER has filled the list.
                    if (position >= 0 && position < adapter.getItemCount()) {
                        FileInfo  info = fileInfos.get(position).getValue();
                        info.setProgress(progress);
                        adapter.notifyItemChanged(position);
                        // Because && short-circuits, finishedCount grows only on a final value of
                        // 100 or -1. With three files, the third such message brings it to 3 and
                        // shows the completion state.
                        if ((progress == 100 || progress == -1) && ++finishedCount == AppContext.getAppContext().getReceiverFileInfoMap().size()){
                            setVisibility(View.VISIBLE);
                            receiveTitle.setText("所有文件接收完毕");
                            ToastUtils.showToastShort(QRCodeResultActivity.this,"所有文件接收完毕");
                            List<Map.Entry<String,FileInfo>> fileInfoList = AppContext.getAppContext().getReceiverFileInfoMap();
                            List<String> compressFile = new ArrayList<String>();
                            for(Map.Entry<String,FileInfo> fileInfoMap :fileInfoList){
                                // The map key is used as the file path; only archives that exist
                                // on disk are queued for unpacking.
                                if((fileInfoMap.getKey().endsWith(".rar") || fileInfoMap.getKey().endsWith(".zip"))&&
                                        new File(fileInfoMap.getKey()).exists()){
                                    compressFile.add(fileInfoMap.getKey());
                                }
                            }
                            if(compressFile.size()>0){
                                BookrackDialogHelper.showProgressDialog(QRCodeResultActivity.this,"解压");
                                // The handler is passed in so that unpacking reports back through
                                // the UN_COMPRESS cases below.
                                FileUtils.unCompress(QRCodeResultActivity.this,handler,compressFile);
                            }
                        }
                    }
                }
                break;
                case Constant.UN_COMPRESS_OVER:
                    // Every unpacking outcome closes the progress dialog opened before
                    // FileUtils.unCompress.
                    BookrackDialogHelper.dismissProgressDialog();
                    ToastUtils.showToastShort(QRCodeResultActivity.this,"文件已全部解压");
                    break;
                case Constant.UN_COMPRESS_ERROR:
                    BookrackDialogHelper.dismissProgressDialog();
                    ToastUtils.showToastLong(QRCodeResultActivity.this,"请检查，压缩文件受损");
                    break;
                case Constant.UN_COMPRESS_ERROR_PORTION:
                    BookrackDialogHelper.dismissProgressDialog();
                    ToastUtils.showToastLong(QRCodeResultActivity.this,"部分压缩文件受损");
                    break;
                default:
                    break;
            }
            return true;
        }
    });


    /**
     * Runs on the handshake thread. It waits three seconds, sorts the shared list in place, then
     * opens a TCP connection for each entry and hands a FileReceiver to the executor. Each
     * listener captures its row position.
     */
    private void initReceiverServer(String host) {
        try {
            Thread.sleep(3000);
            List<Map.Entry<String, FileInfo>> fileInfoList = AppContext.getAppContext().getReceiverFileInfoMap();
            Collections.sort(fileInfoList, Constant.DEFAULT_COMPARATOR);
            for (final Map.Entry<String, FileInfo> fileInfoMap : fileInfoList) {
                // Gives the entry's index in the sorted list; this index is sent as arg1 to select
                // the adapter row.
                final int position = fileInfoList.indexOf(fileInfoMap);
                // Each connect blocks this thread, and a failed connect ends the loop, so the
                // files after it get no receiver.
                mClientSocket = new Socket(host, Constant.DEFAULT_FILE_RECEIVE_SERVER_PORT);

                FileReceiver fileReceiver = new FileReceiver(this, mClientSocket, fileInfoMap.getValue());
                fileReceiver.setOnReceiveListener(new FileReceiver.OnReceiveListener() {

                    @Override
                    public void onStart() {
                        handler.obtainMessage(Constant.MSG_SET_STATUS,
                                "开始接收 " + fileInfoMap.getValue().getFileName()).sendToTarget();
                    }

                    @Override
                    public void onProgress(FileInfo fileInfo, long progress, long total) {
                        // update progress
                        int currentProgress = (int) (100 * progress / total);
                        handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, position, currentProgress).sendToTarget();
                    }

                    @Override
                    public void onSuccess(FileInfo fileInfo) {
                        handler.obtainMessage(Constant.MSG_SET_STATUS,
                                "文件：" + fileInfo.getFileName() + " 接收成功").sendToTarget();

                        // Result 1 marks success and -1 marks failure; the value is written back
                        // into the shared map.
                        fileInfo.setResult(1);
                        AppContext.getAppContext().updateReceiverFileInfo(fileInfo);
                        // Posts 100 directly so the handler counts this file as finished, whatever
                        // the last progress value was.
                        handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, position, 100).sendToTarget();
                    }

                    @Override
                    public void onFailure(Throwable throwable, FileInfo fileInfo) {
                        // With a null fileInfo nothing is posted, so that file never adds to
                        // finishedCount.
                        if (fileInfo != null) {
                            handler.obtainMessage(Constant.MSG_SET_STATUS,
                                    "文件：" + fileInfo.getFileName() + " 接收失败").sendToTarget();
                            fileInfo.setResult(-1);
                            AppContext.getAppContext().updateReceiverFileInfo(fileInfo);
                            handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, position, -1).sendToTarget();
                        }
                    }
                });
                mFileReceiverList.add(fileReceiver);
                AppContext.MAIN_EXECUTOR.execute(fileReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.obtainMessage(Constant.MSG_SET_STATUS, "接收失败").sendToTarget();
        }
    }


    /**
     * Returns true while any receiver reports running; this is what blocks leaving the page in
     * onBackPressed.
     */
    private boolean hasFileReceiving() {
        for (FileReceiver fileReceiver : mFileReceiverList) {
            if (fileReceiver != null && fileReceiver.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finishActivity can also run from onBackPressed before onDestroy. Its steps null-check
        // the sockets or skip ones already closed, so a second call does no extra work.
        finishActivity();
    }

    @Override
    public void onBackPressed() {
        if (hasFileReceiving()) {
            ToastUtils.showToastShort(this,"有文件正在接收，无法退出");
        } else {
            finishActivity();
        }
    }

    private void finishActivity() {
        // UDP is closed first so that a blocked handshake receive throws and its thread ends. The
        // receivers are stopped before the shared map is cleared.
        closeUdpSocket();
        stopAllFileReceivingTask();
        closeClientSocket();
        AppContext.getAppContext().clearReceiverFileInfoMap();
        finish();
    }

    private void closeUdpSocket() {
        if (mDatagramSocket != null) {
            if (!mDatagramSocket.isClosed()) {
                mDatagramSocket.close();
            }
            mDatagramSocket.disconnect();
            mDatagramSocket = null;
        }
    }

    private void stopAllFileReceivingTask() {
        for (FileReceiver fileReceiver : mFileReceiverList) {
            if (fileReceiver != null) {
                fileReceiver.stop();
            }
        }
    }

    private void closeClientSocket() {
        if (mClientSocket != null) {
            try {
                mClientSocket.close();
                mClientSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_receive_files:
                // The result is set before onBackPressed; if a file is still arriving, the page
                // stays open but keeps this result code.
                setResult(Constant.TRANSFER_RESULT_CODE);
                onBackPressed();
                break;
            case R.id.receive_return:
                onBackPressed();
                break;
        }
    }

    /**
     * Shows or hides the receive button and its description together; it is called only once all
     * files have ended.
     */
    private void setVisibility(int visibility) {
        receiveButton.setVisibility(visibility);
        receiveButtonDes.setVisibility(visibility);
    }

}
