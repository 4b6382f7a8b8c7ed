/*
 * Lets the user scan a QR code carrying a receiver's IP address, and once it is on the same
 * subnet, sends the chosen files to that receiver. A background thread does a UDP handshake on a
 * fixed port and loads the shareable files into the list. The button then sends the selected list
 * as JSON over UDP and waits for a start reply. After that, one TCP connection is accepted per
 * file and each is handed to a FileSender on a shared executor. Background threads report to the
 * UI only through handler messages. finishActivity closes the shared sockets so that any blocked
 * receive or accept throws and its thread ends.
 */
package com.taltedex.reader.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.adapter.ReceiverFilesAdapter;
import com.taltedex.reader.callback.TransferProtocol;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.FileInfo;
import com.taltedex.reader.utils.ActivityUtils;
import com.taltedex.reader.utils.AppContext;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.FileSender;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.ToastUtils;
import com.taltedex.reader.utils.TransferFragmentHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanActivity extends AppCompatActivity implements QRCodeView.Delegate, View.OnClickListener,
        TransferProtocol {
    private ZXingView mZXingView;
    private View parentView;
    private Button sendButton;
    protected RecyclerView recyclerView;
    protected ReceiverFilesAdapter adapter;
    private TextView sendTitle;
    /**
     * Shared by the handshake and list-sending threads, and replaced at each step. closeUdpSocket
     * closes whichever instance is current.
     */
    private DatagramSocket mDatagramSocket;
    /**
     * Stays true while the scanner view is live. It is cleared once a same-subnet code is accepted
     * and the view has been destroyed, so the lifecycle callbacks stop calling into it.
     */
    private boolean useFlag = true;
    /**
     * Set by the handshake thread from the scanned string. It is later the destination of the file
     * list and the only host whose TCP connections are kept.
     */
    protected InetAddress ipAddress;
    private ServerSocket mServerSocket;
    /**
     * Copy-on-write because the accept thread adds senders while the main thread iterates in
     * hasFileSending and stopAllFileSendingTask.
     */
    private List<FileSender> mFileSenderList;
    /**
     * Backs the adapter. It first holds every shareable file and is then replaced by the user's
     * selection before sending.
     */
    private List<FileInfo> mAllFileInfos;
    /**
     * Keeps the handshake loop going. It is cleared by a successful reply or by onDestroy.
     */
    private boolean isRunning = true;
    private int finishedCount; // files that have ended, sent or failed

    /**
     * Built on the main thread, so these messages run there. Background threads post
     * MSG_SET_STATUS (status text), MSG_UPDATE_PROGRESS (arg1 position, arg2 progress),
     * QR_READY_PREFIX (show the preparing dialog) and QR_READY (show the loaded list).
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.MSG_SET_STATUS:
                    // 更新发送状态
                    sendTitle.setText(String.valueOf(msg.obj));
                    break;
                case Constant.MSG_UPDATE_PROGRESS:
                    // 更新发送进度
                    int position = msg.arg1;
                    int progress = msg.arg2;
                    // Progress for a position outside the current list is ignored instead of
                    // throwing.
                    if (position >= 0 && position < adapter.getItemCount()) {
                        mAllFileInfos.get(position).setProgress(progress);
                        adapter.notifyItemChanged(position);
                        // Each file ends with one 100 (sent) or -1 (failed). Completion is reached
                        // when every file in the send map has ended, whatever the order.
                        if ((progress == 100 || progress == -1)
                                && ++finishedCount == AppContext.getAppContext().getSendFileInfoMap().size()) {
                            // 文件发送完毕
                            sendTitle.setText("所有文件发送完毕");
                            sendButton.setText("传输完成");
                            // Re-enables the button that was disabled when sending began, so the
                            // "传输完成" click can leave the screen.
                            sendButton.setClickable(true);
                            ToastUtils.showToastShort(ScanActivity.this, "所有文件发送完毕");
                        }
                    }
                    break;
                case Constant.QR_READY_PREFIX:
                    //~~ 准备数据
                    BookrackDialogHelper.showProgressDialog(ScanActivity.this, "准备数据");
                    break;
                case Constant.QR_READY:
                    // The list was filled on the background thread, so the adapter is refreshed
                    // here before the preparing dialog is dismissed.
                    initShareData();
                    BookrackDialogHelper.dismissProgressDialog();

                    break;
                default:
                    break;
            }

            return true;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        MyUtils.initWindows(this, Color.parseColor("#08B294"));

        mZXingView = (ZXingView) findViewById(R.id.zxingview);
        parentView = findViewById(R.id.send_file);
        sendTitle = (TextView) findViewById(R.id.send_files_status);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        sendButton = (Button) findViewById(R.id.btn_send_files);

        findViewById(R.id.scan_return).setOnClickListener(this);

        mZXingView.setDelegate(this);

        mFileSenderList = new CopyOnWriteArrayList<>();

        mAllFileInfos = new ArrayList<FileInfo>();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds this same list, so clearing or filling mAllFileInfos changes the rows
        // once it is notified. Passing this as the TransferProtocol lets selection changes reach
        // syncClick.
        adapter = new ReceiverFilesAdapter(this, mAllFileInfos,this);
        recyclerView.setAdapter(adapter);

        sendButton.setOnClickListener(this);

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
     * Reveals the send panel and shows the tip image when nothing shareable was loaded.
     */
    private void initShareData() {
        parentView.setVisibility(View.VISIBLE);

        if (mAllFileInfos.size() == 0) {
            findViewById(R.id.tip_img).setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After a successful scan useFlag is false, so returning to the foreground does not
        // restart the destroyed camera view.
        if (useFlag) {
            mZXingView.startCamera(); // 打开后置摄像头开始预览，但是并未开始识别
            mZXingView
                    .startSpotAndShowRect(); // 显示扫描框，并开始识别
        }
    }

    @Override
    protected void onStop() {
        if (useFlag) {
            mZXingView.stopCamera(); // 关闭摄像头预览，并且隐藏扫描框
        }
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        if (useFlag) {
            mZXingView.onDestroy(); // 销毁二维码扫描控件
        }
        super.onDestroy();
        // Closes the sockets and stops the senders. Clearing isRunning also ends the handshake
        // loop after its current pass.
        finishActivity();
        isRunning = false;
    }


    @Override
    public void onScanQRCodeSuccess(String info) {
        String localIp = ActivityUtils.getIP();
        vibrate();

        // Both strings need a dot so that lastIndexOf finds the subnet boundary. A local IP
        // without a dot makes substring throw, which is caught below and scanning resumes.
        if (localIp != null && info != null && info.contains(".")) {
            try {
                String localSubnet = localIp.substring(0, localIp.lastIndexOf("."));
                String scannedSubnet = info.substring(0, info.lastIndexOf("."));
                if (localSubnet.equals(scannedSubnet)) {
                    mZXingView.stopCamera(); // 关闭摄像机预览，并且隐藏扫描框
                    mZXingView.onDestroy();
                    useFlag = false;
                    // The scanner is torn down before the handshake starts, and this path returns
                    // so recognition is not restarted.
                    transferInit(info);
                    return;
                }
                ToastUtils.showToastShort(ScanActivity.this, "请位于同一局域网");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.showToastShort(ScanActivity.this, "请扫描合法的二维码");
        }
        // Reached on every path except a match, so recognition resumes after a wrong or unreadable
        // code.
        mZXingView.startSpot(); // 重新开始识别
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        ToastUtils.showToastShort(this, "是否打开“相机”权限（也有可能是“相机”资源损坏或被占用）");
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }

    private void transferInit(final String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRunning) {
                        // Reuse lets this socket bind the same fixed UDP port that is bound again
                        // for the reply. The handshake is sent to that same port on the scanned
                        // host.
                        mDatagramSocket = new DatagramSocket(null);
                        mDatagramSocket.setReuseAddress(true);
                        mDatagramSocket.bind(new InetSocketAddress(Constant.DEFAULT_SERVER_UDP_PORT));
                        ipAddress = InetAddress.getByName(ip);
                        byte[] sendData = "link_build_send".getBytes("UTF-8");
                        // 建立连接
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, Constant.DEFAULT_SERVER_UDP_PORT);
                        mDatagramSocket.send(sendPacket);
                        mDatagramSocket.close();

                        // A fresh socket on the same port listens for the receiver's answer.
                        mDatagramSocket = new DatagramSocket(Constant.DEFAULT_SERVER_UDP_PORT);
                        if (isDestroyed()) {
                            mDatagramSocket.close(); // Cleanup already ran, so receive throws and ends
                        }
                        byte[] receData = new byte[1024];
                        DatagramPacket recePacket = new DatagramPacket(receData, receData.length);
                        // Blocks until a packet arrives, or until closing the socket makes it
                        // throw.
                        mDatagramSocket.receive(recePacket);
                        // The buffer is 1024 bytes, and trim strips the trailing zero characters
                        // that a shorter reply leaves behind.
                        String connectionResult = new String(recePacket.getData()).trim();
                        // Any other reply leaves isRunning true, so the loop sends the handshake
                        // again.
                        if ("link_build_success".equals(connectionResult)) {
                            isRunning = false;
                            // 准备分享数据
                            handler.obtainMessage(Constant.QR_READY_PREFIX).sendToTarget();
                            // Filled on this background thread between QR_READY_PREFIX and
                            // QR_READY. The adapter is only notified once QR_READY runs
                            // initShareData on the main thread.
                            mAllFileInfos.clear();
                            TransferFragmentHelper.getTransferData(ScanActivity.this, mAllFileInfos);
                            handler.obtainMessage(Constant.QR_READY).sendToTarget();
                        }
                        mDatagramSocket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure ends the thread and shows "传输失败" as the status.
                    handler.obtainMessage(Constant.MSG_SET_STATUS, "传输失败").sendToTarget();
                }
            }
        }).start();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //~~ 开始传书
            case R.id.btn_send_files:
                // The button label doubles as state: "传输完成" appears only after every file has
                // ended.
                if ("传输完成".equals(sendButton.getText())) {

                    onBackPressed();

                } else if (sendButton.getText().toString().startsWith("开始传书") && adapter.hasSelect()) {
                    sendButton.setClickable(false);
                    sendButton.setText("正在传书");

                    adapter.clickable = false;
                    // The send map is rebuilt from the selection, so its size is what the
                    // completion check counts against.
                    AppContext.getAppContext().clearSendFileInfoMap();
                    //~~ 获取传输列表
                    List<FileInfo> selectFileList = adapter.getSelect();
                    for (FileInfo fileInfo : selectFileList) {
                        // Each position is the file's index in the selection. For example, the
                        // third selected file gets 2, which is its row once the list below is
                        // replaced.
                        fileInfo.setPosition(selectFileList.indexOf(fileInfo));
                        AppContext.getAppContext().addSendFileInfo(fileInfo);
                    }
                    // Replacing the list with the selection makes adapter rows line up with the
                    // positions sent back in MSG_UPDATE_PROGRESS.
                    mAllFileInfos.clear();
                    mAllFileInfos.addAll(selectFileList);
                    adapter.notifyDataSetChanged();
                    //~~ 发送文件列表
                    sendFileListToFileReceive(ipAddress, Constant.DEFAULT_SERVER_UDP_PORT);
                }
                break;

            case R.id.scan_return:
                onBackPressed();
                break;
            default:
                break;
        }

    }

    private void sendFileListToFileReceive(final InetAddress ipAddress, final int serverPort) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With an empty list nothing is sent and the thread ends.
                if (!isEmptyList(mAllFileInfos)) {
                    String jsonStr = FileInfo.toJsonStr(mAllFileInfos);
                    // The JSON is encoded with the platform default charset.
                    DatagramPacket sendFileInfoPacket = new DatagramPacket(jsonStr.getBytes(), jsonStr.getBytes().length,
                            ipAddress, serverPort);
                    try {
                        mDatagramSocket = new DatagramSocket(null);
                        mDatagramSocket.setReuseAddress(true);
                        mDatagramSocket.bind(new InetSocketAddress(Constant.DEFAULT_SERVER_UDP_PORT));
                        mDatagramSocket.send(sendFileInfoPacket);
                        handler.obtainMessage(Constant.MSG_SET_STATUS, "成功发送文件列表...").sendToTarget();
                        mDatagramSocket.close();

                        // Listens on the same port for the receiver's go-ahead. Any reply other
                        // than "MSG_START_SEND" ends the thread without sending files.
                        mDatagramSocket = new DatagramSocket(Constant.DEFAULT_SERVER_UDP_PORT);
                        if (isDestroyed()) {
                            mDatagramSocket.close(); // Cleanup already ran, so receive throws and ends
                        }
                        byte[] receData = new byte[1024];
                        DatagramPacket recePacket = new DatagramPacket(receData, receData.length);
                        mDatagramSocket.receive(recePacket);
                        String recString = new String(recePacket.getData()).trim();
                        if ("MSG_START_SEND".equals(recString)) {
                            sendFileToFileReceive();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.obtainMessage(Constant.MSG_SET_STATUS, "传输失败").sendToTarget();
                    }
                }
            }
        }).start();
    }

    /**
     * Treats both null and size zero as empty.
     */
    protected boolean isEmptyList(List<?> list) {
        return list == null || list.size() <= 0;
    }

    private void sendFileToFileReceive() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = null;
                    // Sorting with DEFAULT_COMPARATOR fixes the order in which accepted
                    // connections are paired with files.
                    List<Map.Entry<String, FileInfo>> fileInfoList = AppContext.getAppContext().getSendFileInfoMap();
                    Collections.sort(fileInfoList, Constant.DEFAULT_COMPARATOR);
                    // A single server socket serves every file, one accepted connection each.
                    mServerSocket = new ServerSocket(Constant.DEFAULT_FILE_RECEIVE_SERVER_PORT);
                    if (isDestroyed()) {
                        mServerSocket.close(); // Cleanup already ran, so accept throws and ends
                    }
                    // Each iteration waits for the next connection and binds it to the next file
                    // in sorted order.
                    for (final Map.Entry<String, FileInfo> fileInfoMap : fileInfoList) {
                        final FileInfo fileInfo = fileInfoMap.getValue();
                        socket = mServerSocket.accept();
                        // Connections from any host other than the scanned receiver are closed,
                        // and accept is called again.
                        while (!socket.getInetAddress().equals(ipAddress)) {
                            socket.close();
                            socket = mServerSocket.accept();
                        }
                        FileSender fileSender = new FileSender(socket, fileInfo);
                        fileSender.setOnSendListener(new FileSender.OnSendListener() {
                            @Override
                            public void onStart() {
                                handler.obtainMessage(Constant.MSG_SET_STATUS, "开始发送 " + fileInfo.getFileName()).sendToTarget();
                            }

                            @Override
                            public void onProgress(long sendSize, long totalSize) {
                                // For example, 512 of 2048 bytes gives round(25.0) = 25.
                                int progress = (int) Math.round(100.0 * sendSize / totalSize);
                                handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, fileInfo.getPosition(), progress).sendToTarget();
                            }

                            @Override
                            public void onSuccess(FileInfo fileInfo) {
                                handler.obtainMessage(Constant.MSG_SET_STATUS, "文件：" + fileInfo.getFileName() + " 发送成功").sendToTarget();
                                // The result is 1 for success and -1 for failure. It is written
                                // back into the shared send map.
                                fileInfo.setResult(1);
                                AppContext.getAppContext().updateSendFileInfo(fileInfo);
                                handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, fileInfo.getPosition(), 100).sendToTarget();
                            }

                            @Override
                            public void onFailure(Throwable e, FileInfo fileInfo) {
                                handler.obtainMessage(Constant.MSG_SET_STATUS, "文件：" + fileInfo.getFileName() + " 发送失败").sendToTarget();
                                fileInfo.setResult(-1);
                                AppContext.getAppContext().updateSendFileInfo(fileInfo);
                                // Progress -1 marks a failed row; it also counts as the file's end
                                // for the completion check in MSG_UPDATE_PROGRESS.
                                handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, fileInfo.getPosition(), -1).sendToTarget();
                            }
                        });

                        // Tracked so that a back press can tell a send is running and cleanup can
                        // stop it.
                        mFileSenderList.add(fileSender);
                        AppContext.FILE_SENDER_EXECUTOR.execute(fileSender);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(Constant.MSG_SET_STATUS, "传输失败").sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Returns true if any tracked sender reports running; null entries are skipped.
     */
    private boolean hasFileSending() {
        for (FileSender fileSender : mFileSenderList) {
            if (fileSender != null && fileSender.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused with a toast while any sender still runs.
        if (hasFileSending()) {
            ToastUtils.showToastShort(this, "有文件正在发送");
        } else {
            finishActivity();
        }
    }

    /**
     * Closing the UDP socket first, then stopping senders, then closing the server socket unblocks
     * any waiting background thread. The global send map is cleared so a later session starts
     * empty.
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
        AppContext.getAppContext().clearSendFileInfoMap();
        finish();
    }

    private void closeUdpSocket() {
        if (mDatagramSocket != null) {
            if (!mDatagramSocket.isClosed()) {
                mDatagramSocket.close();
            }
            // Nulling the field afterwards makes a second call, such as from onDestroy, skip this
            // block.
            mDatagramSocket.disconnect();
            mDatagramSocket = null;
        }
    }

    /**
     * Asks each tracked sender to stop; null entries are skipped.
     */
    private void stopAllFileSendingTask() {
        for (FileSender fileSender : mFileSenderList) {
            if (fileSender != null) {
                fileSender.stop();
            }
        }
    }

    /**
     * Called through TransferProtocol to keep the label in step with the selection. For example,
     * three selected files give "开始传书（3）" and none gives "开始传书", and the prefix check in onClick
     * accepts both.
     */
    @Override
    public void syncClick() {
        int len = adapter.getSelect().size();

        if(len <= 0){
            sendButton.setText("开始传书");
        }else {
            sendButton.setText("开始传书（" + len + "）");
        }
    }

}
