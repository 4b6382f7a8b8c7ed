/*
 * Runs the sending side of a hotspot book transfer: onCreate opens an access point, and the first
 * hotspot-enabled broadcast starts a background loop that binds a UDP socket and waits for a peer.
 * A peer's "AP_BUILD_CONNECT" datagram records its address and port and shows the book list loaded
 * from preferences. Pressing the button narrows the list to the selected rows, stores them in the
 * app-wide send map and sends them as JSON over the same UDP socket. When that peer replies
 * "MSG_START_SEND", a TCP server accepts one connection per file and hands each to a FileSender on
 * an executor. Background threads touch the UI only through the handler, and finishActivity closes
 * both sockets, stops the senders, turns the hotspot off and re-enables Wi-Fi.
 */
package com.taltedex.reader.activity;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.adapter.ReceiverFilesAdapter;
import com.taltedex.reader.entities.BookrackBean;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.FileInfo;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.taltedex.reader.receiver.HotSpotBroadcaseReceiver;
import com.taltedex.reader.utils.AppContext;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.FileSender;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.ReceiveFilesHelper;
import com.taltedex.reader.utils.ToastUtils;
import com.taltedex.reader.utils.TransferFragmentHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareFilesActivity extends BaseActivity implements View.OnClickListener {

    private TextView receiveTitle;
    private RecyclerView recyclerView;
    protected ReceiverFilesAdapter adapter;
    private Button sendButton;

    private ServerSocket mServerSocket;
    private DatagramSocket mDatagramSocket;
    private HotSpotBroadcaseReceiver mHotSpotBroadcaseShare;
    /**
     * Guards onHotSpotEnabled so the UDP listener and the "匹配" dialog start once, even if the AP
     * state broadcast fires again.
     */
    private boolean mIsInitialized;

    /**
     * Peer address and UDP port from the latest "AP_BUILD_CONNECT" datagram; written on the
     * listener thread and read on the UI thread as the file-list destination, and used to ignore
     * start requests and TCP connections from other hosts.
     */
    protected int port;
    protected InetAddress inetAddress;
    private List<FileInfo> mAllFileInfos;
    /**
     * Loop flag for the UDP receive loop; the loop exits through its break on "MSG_START_SEND" or
     * through an exception from receive once the socket is closed.
     */
    private boolean isRunning = true;
    /**
     * One entry per accepted TCP connection; copy-on-write so the UI thread can iterate it in
     * hasFileSending and stopAllFileSendingTask while the accept thread appends.
     */
    private List<FileSender> mFileSenderList = new CopyOnWriteArrayList<>();
    /**
     * Compared with the size of the send map to detect when every selected file has reported a
     * final state.
     */
    private int finishedCount; // 已有结果（成功或失败）的文件数

    /**
     * Created during construction on the UI thread, so messages posted from the UDP, accept and
     * sender threads are handled there and can safely change views.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.RECEIVE_OPEN_AP_SUCCESS: {
                    ToastUtils.showToastShort(ShareFilesActivity.this, "创建匹配环境成功");
                }
                break;

                case Constant.RECEIVE_OPEN_AP_FAIL: {
                    if (!isFinishing()) { // 关页面时关口，等包随之失败，不算创建失败
                        BookrackDialogHelper.dismissProgressDialog();
                        ToastUtils.showToastShort(ShareFilesActivity.this, "创建失败");
                    }
                }
                break;

                case Constant.MSG_CONNECT_SUCCESS: {
                    BookrackDialogHelper.dismissProgressDialog();
                    ToastUtils.showToastLong(ShareFilesActivity.this,"匹配成功");
                    // Each further "AP_BUILD_CONNECT" lands here again and reloads the list from
                    // preferences.
                    initShareData();
                }
                break;

                case Constant.MSG_SET_STATUS: {
                    receiveTitle.setText(String.valueOf(msg.obj));
                }
                break;

                case Constant.MSG_UPDATE_PROGRESS: {
                    int position = msg.arg1;
                    int progress = msg.arg2;
                    // arg1 is the row index assigned in onClick after mAllFileInfos was replaced
                    // by the selection, so the bounds check drops positions outside the current
                    // rows.
                    if (position >= 0 && position < adapter.getItemCount()) {
                        mAllFileInfos.get(position).setProgress(progress);
                        adapter.notifyItemChanged(position);
                        // Only progress 100 (success) or -1 (failure) reaches the pre-increment,
                        // so intermediate percentages never count; for example, with three
                        // selected files the third such message makes the count equal the map size
                        // of 3 and shows the completion text.
                        if ((progress == 100 || progress == -1) && ++finishedCount == AppContext.getAppContext().getSendFileInfoMap().size()) {
                            receiveTitle.setText("所有文件发送完毕");
                            ToastUtils.showToastShort(ShareFilesActivity.this, "所有文件发送完毕");
                        }
                    }
                }
                break;
            }
            return true;
        }
    });

    @Override
    protected int getLayoutId() {
        return R.layout.activity_receive_files;
    }

    @Override
    protected void onDestroy() {
        // finishActivity also runs when the activity is destroyed without the back key, so
        // sockets, senders and the hotspot are released on every exit path.
        super.onDestroy();

        finishActivity();
        if(mHotSpotBroadcaseShare != null) {
            unregisterHotSpotShare( );
        }
    }

    @Override
    protected void onCreate() {
//        显示匹配对话框
        BookrackDialogHelper.showProgressDialog(this,"创建匹配环境");
        if (mHotSpotBroadcaseShare == null) {
            registerHotSpotShare();
        }

        initId();
//        打开热点
        ReceiveFilesHelper.OpenAp(handler,ShareFilesActivity.this);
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

        // The same list instance is handed to the adapter, so later code clears and refills it
        // instead of replacing it.
        mAllFileInfos = new ArrayList<>();
        receiveTitle = (TextView) findViewById(R.id.receive_files_status);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        sendButton = (Button) findViewById(R.id.btn_receive_files);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReceiverFilesAdapter(ShareFilesActivity.this,mAllFileInfos);
        recyclerView.setAdapter(adapter);
        sendButton.setOnClickListener(this);

    }

    private void initShareData(){

        initData();
        receiveTitle.setText("匹配成功，等待发送数据...");
        sendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the rows from the JSON array of books in preferences; a missing or empty string
     * gives an empty list and an empty adapter.
     */
    private void initData(){
        mAllFileInfos.clear();
        List<BookrackBean> bookrackBeanList;
        String bookrackTestListString = SharePreferenceHelper.getBookrackTestList(this);
        if(TextUtils.isEmpty(bookrackTestListString)) {
            bookrackBeanList = new ArrayList<>();
        }else {
            bookrackBeanList = new Gson().fromJson(bookrackTestListString,new TypeToken<List<BookrackBean>>(){}.getType());
        }
        // Running index starting at 1: the first book gets 1 and the second 2, passed as
        // FileInfo's first constructor argument.
        int index = 0;
        for (BookrackBean bookrackBean : bookrackBeanList){
            index = index + 1;
            File file = new File(bookrackBean.filePath);
            long fileSize = FileUtils.getFileSizes(file);
            FileInfo fileInfo = new FileInfo(index
                    ,bookrackBean.filePath
                    , bookrackBean.name
                    ,fileSize
                    ,FileUtils.fileSizeConvert(fileSize)
                    , "待发送");
            mAllFileInfos.add(fileInfo);
        }
        adapter.notifyDataSetChanged();

    }

    private void registerHotSpotShare() {
        mHotSpotBroadcaseShare = new HotSpotBroadcaseReceiver() {
            @Override
            public void onHotSpotEnabled() {
                if (!mIsInitialized) {
                    mIsInitialized = true;
                    BookrackDialogHelper.showProgressDialog(ShareFilesActivity.this,"匹配");
                    // The UDP loop blocks on receive, so it runs on MAIN_EXECUTOR instead of the
                    // broadcast callback's UI thread.
                    AppContext.MAIN_EXECUTOR.execute(shareInitSuccessOrderRunnable());
                }
            }
        };
        // Hotspot state broadcast action, delivered when the access point is switched on or off.
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        registerReceiver(mHotSpotBroadcaseShare, filter);
    }

    private void unregisterHotSpotShare() {
        if(mHotSpotBroadcaseShare != null) {
            unregisterReceiver(mHotSpotBroadcaseShare);
            mHotSpotBroadcaseShare = null;
        }
    }

    /**
     * Any exception from the loop, including receive failing after closeUdpSocket, is reported as
     * RECEIVE_OPEN_AP_FAIL; the handler hides that toast while the activity is finishing.
     */
    private Runnable shareInitSuccessOrderRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    shareInitSuccessOrder(Constant.DEFAULT_SERVER_UDP_PORT);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(Constant.RECEIVE_OPEN_AP_FAIL);
                }
            }
        };
    }

    private void shareInitSuccessOrder(int serverPort) throws Exception {
        int tryCount = 0;
        WifiManager wifiManager =  (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        String ipAddress=TransferFragmentHelper.getHotspotLocalIpAddress(wifiManager);
        while ("0.0.0.0".equals(ipAddress) && tryCount < Constant.DEFAULT_TRY_COUNT) {
            Thread.sleep(1000);
            ipAddress =TransferFragmentHelper.getHotspotLocalIpAddress(wifiManager);
            tryCount++;
        }
        mDatagramSocket = new DatagramSocket(serverPort);
        if (isDestroyed()) {
            mDatagramSocket.close(); // 等热点地址时页面已关，清理已经跑过
        }
        while (isRunning) {
            // A fresh 1024-byte buffer per datagram; longer messages are cut to 1024 bytes, and
            // the string is built from the whole buffer with the default charset, so trim strips
            // the trailing zero padding as well as whitespace.
            byte [] receiveData= new byte[1024];
            DatagramPacket receivePacket=new DatagramPacket(receiveData,receiveData.length);
            mDatagramSocket.receive(receivePacket);
            String msg = new String(receivePacket.getData()).trim();
            if (!isNotEmptyString(msg)) {
                continue;
            }
            // Handshake: the sender becomes the peer for the file list, the start request and the
            // TCP connections.
            if ("AP_BUILD_CONNECT".equals(msg)) {
                inetAddress = receivePacket.getAddress();
                port = receivePacket.getPort();
                handler.obtainMessage(Constant.MSG_CONNECT_SUCCESS, msg).sendToTarget();
            }else if ("MSG_START_SEND".equals(msg) && receivePacket.getAddress().equals(inetAddress)) {
                sendFileToFileReceive();
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_receive_files: {
                // Nothing happens when no row is selected.
                if (adapter.hasSelect()) {
                    // Disables the button and the adapter's selection so a second tap cannot send
                    // another list while this one is in progress.
                    sendButton.setClickable(false);
                    sendButton.setText("正在传书");
                    adapter.clickable = false;
                    AppContext.getAppContext().clearSendFileInfoMap();
                    List<FileInfo> selectFileList = adapter.getSelect();
                    for (FileInfo fileInfo : selectFileList) {
                        // indexOf gives the element's first index in the selection, which becomes
                        // the row that later progress messages update once mAllFileInfos holds
                        // exactly this list.
                        fileInfo.setPosition(selectFileList.indexOf(fileInfo));
                        AppContext.getAppContext().addSendFileInfo(fileInfo);
                    }
//                    重置待发送的文件数据
                    mAllFileInfos.clear();
                    mAllFileInfos.addAll(selectFileList);
                    adapter.notifyDataSetChanged();

//                    发送文件信息列表
                    sendFileListToFileReceive(inetAddress, port);
                }
            }
            break;
        }
    }


    /**
     * 发送所有文件信息到连接成功的设备
     * @param address
     * @param port
     */
    private void sendFileListToFileReceive(final InetAddress address,final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends nothing for an empty list; the JSON goes out as one datagram from the
                // bound listener socket, so the peer's reply arrives at the receive loop.
                if (!isEmptyList(mAllFileInfos)) {
                    String fileInfosStr = FileInfo.toJsonStr(mAllFileInfos);
                    DatagramPacket sendFileInfoPacket = new DatagramPacket(fileInfosStr.getBytes(), fileInfosStr.getBytes().length,address,port);
                    try {
                        mDatagramSocket.send(sendFileInfoPacket);
                        handler.obtainMessage(Constant.MSG_SET_STATUS, "成功发送文件列表...").sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.obtainMessage(Constant.MSG_SET_STATUS, "传输失败").sendToTarget();
                    }
                }
            }
        }).start();
    }

    private void sendFileToFileReceive() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The entries come from the app-wide map filled in onClick; after sorting with
                    // DEFAULT_COMPARATOR, each accepted connection receives the next file in that
                    // order.
                    List<Map.Entry<String, FileInfo>> infoList = AppContext.getAppContext().getSendFileInfoMap();
//                    排序
                    Collections.sort(infoList, Constant.DEFAULT_COMPARATOR);
//                    发送文件
                    mServerSocket = new ServerSocket(Constant.DEFAULT_FILE_RECEIVE_SERVER_PORT);
                    if (isDestroyed()) {
                        mServerSocket.close(); // 页面已关，清理已经跑过
                    }
                    for (Map.Entry<String, FileInfo> fileInfoMap : infoList) {
                        final FileInfo fileInfo = fileInfoMap.getValue();
                        // Connections from any host other than the handshake peer are closed and
                        // the next accept is awaited, so each file goes only to the peer.
                        Socket socket = mServerSocket.accept();
                        while (!socket.getInetAddress().equals(inetAddress)) {
                            socket.close();
                            socket = mServerSocket.accept();
                        }
                        final FileSender fileSender = new FileSender(socket, fileInfo);
                        fileSender.setOnSendListener(new FileSender.OnSendListener() {
                            @Override
                            public void onStart() {
                                handler.obtainMessage(Constant.MSG_SET_STATUS, "开始发送 " + fileInfo.getFileName()).sendToTarget();
                            }

                            @Override
                            public void onProgress(long progress, long total) {
                                // Percentage rounded to the nearest whole number, for example 512
                                // of 2048 bytes gives 25.
                                int p = (int) Math.round((progress * 100.0 / total));
                                handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, fileInfo.getPosition(), p).sendToTarget();
                            }

                            @Override
                            public void onSuccess(FileInfo fileInfo) {
                                handler.obtainMessage(Constant.MSG_SET_STATUS, "文件：" + fileInfo.getFileName() + " 发送成功").sendToTarget();
                                // Result 1 marks success and -1 marks failure in the app-wide map
                                // entry, next to the matching final progress value sent to the
                                // handler.
                                fileInfo.setResult(1);
                                AppContext.getAppContext().updateSendFileInfo(fileInfo);
                                handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, fileInfo.getPosition(), 100).sendToTarget();
                            }

                            @Override
                            public void onFailure(Throwable throwable, FileInfo fileInfo) {
                                handler.obtainMessage(Constant.MSG_SET_STATUS, "文件：" + fileInfo.getFileName() + " 发送失败").sendToTarget();
                                fileInfo.setResult(-1);
                                AppContext.getAppContext().updateSendFileInfo(fileInfo);
                                handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, fileInfo.getPosition(), -1).sendToTarget();
                            }
                        });
                        mFileSenderList.add(fileSender);
                        // Each sender runs on FILE_SENDER_EXECUTOR, so the loop goes on to accept
                        // the next connection without waiting for the current file to finish.
                        AppContext.FILE_SENDER_EXECUTOR.execute(fileSender);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(Constant.MSG_SET_STATUS, "传输失败").sendToTarget();
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back is refused while any sender still reports running, so a transfer cannot be cut off
        // by the back key.
        if (hasFileSending()) {
            ToastUtils.showToastShort(this, "有文件正在发送");
        } else {
            finishActivity();
        }
    }


    /**
     * Closing the UDP and server sockets makes any blocked receive or accept throw, ending those
     * threads; the map is cleared so a later transfer starts empty.
     */
    private void finishActivity() {
        closeUdpSocket();
        stopAllFileSendingTask();
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
                mServerSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        WifiManager mWifiManager =  (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        TransferFragmentHelper.closeAp(mWifiManager);
        if (mWifiManager!=null){
            mWifiManager.setWifiEnabled(true);
        }

        AppContext.getAppContext().clearSendFileInfoMap();
        finish();
    }


    private void closeUdpSocket() {
        if (mDatagramSocket != null) {
            if (!mDatagramSocket.isClosed()) {
                mDatagramSocket.close();
            }
            // disconnect runs after close, and the field is nulled so a second call does nothing.
            mDatagramSocket.disconnect();
            mDatagramSocket = null;
        }
    }

    private void stopAllFileSendingTask() {
        for (FileSender fileSender : mFileSenderList) {
            if (fileSender != null) {
                fileSender.stop();
            }
        }
    }

    /**
     * True as soon as one sender is running; an empty list gives false.
     */
    private boolean hasFileSending() {
        for (FileSender fileSender : mFileSenderList) {
            if (fileSender != null && fileSender.isRunning()) {
                return true;
            }
        }
        return false;
    }
}
