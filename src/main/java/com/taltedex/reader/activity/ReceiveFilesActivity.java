/*
 * Receives files from a sender over a Wi-Fi hotspot. A worker thread started in onCreate joins the
 * open network Constant.SSID and takes the gateway as the sender's address. It then sends
 * MSG_CONNECT_INIT over UDP, waits for one datagram holding the file list, replies with
 * MSG_START_SEND, and opens one TCP connection per file, running a FileReceiver for each on
 * AppContext.MAIN_EXECUTOR. The worker and the receivers report only through handler messages,
 * which copy the shared receiver map from AppContext into fileInfos. onDestroy clears isRunning to
 * stop the retry loops, closes the socket, stops the receivers and clears the shared map.
 */
package com.taltedex.reader.activity;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.adapter.ShareFilesAdapter;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.FileInfo;
import com.taltedex.reader.utils.AppContext;
import com.taltedex.reader.utils.FileReceiver;
import com.taltedex.reader.utils.ToastUtils;
import com.taltedex.reader.utils.TransferFragmentHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 热点传书的接收端：连上发送端（ShareFilesActivity）的热点 Constant.SSID，
 * 发 AP_BUILD_CONNECT，收到文件列表后回 MSG_START_SEND，再逐个连 8284 收文件。
 */
public class ReceiveFilesActivity extends BaseActivity implements View.OnClickListener {

    private TextView receiveTitle;
    private View tipView;
    private ShareFilesAdapter adapter;
    private List<Map.Entry<String, FileInfo>> fileInfos = new ArrayList<>();
    private DatagramSocket mDatagramSocket;
    private List<FileReceiver> mFileReceiverList = new ArrayList<>();
    /**
     * Volatile because the worker thread reads it while onDestroy clears it on the main thread.
     */
    private volatile boolean isRunning = true;

    /**
     * Created on the main thread, so every branch below runs there and may change views; worker
     * code posts messages here instead of touching views.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.MSG_CONNECT_SUCCESS:
                    receiveTitle.setText("连接成功，等待对方发送...");
                    break;
                case Constant.MSG_UPDATE_ADAPTER:
                    tipView.setVisibility(View.INVISIBLE);
                    // Rebuilt from the shared map, so rows keep that list's order, which receive()
                    // also uses to give each file its row position.
                    fileInfos.clear();
                    fileInfos.addAll(AppContext.getAppContext().getReceiverFileInfoMap());
                    adapter.notifyDataSetChanged();
                    break;
                case Constant.MSG_SET_STATUS:
                    receiveTitle.setText(String.valueOf(msg.obj));
                    break;
                case Constant.MSG_UPDATE_PROGRESS:
                    int position = msg.arg1;
                    // Positions arrive from other threads, so they are checked against the current
                    // list before use.
                    if (position >= 0 && position < adapter.getItemCount()) {
                        // arg2 is a percentage: 100 on success and -1 on failure.
                        fileInfos.get(position).getValue().setProgress(msg.arg2);
                        adapter.notifyItemChanged(position);
                        // Checked after every update, so the completion notice appears once the
                        // last file reports either success or failure.
                        if (allFilesDone()) {
                            receiveTitle.setText("所有文件接收完毕");
                            ToastUtils.showToastShort(ReceiveFilesActivity.this, "所有文件接收完毕");
                            setResult(Constant.RECEIVE_FILE_RESULT_CODE);
                        }
                    }
                    break;
                // Sent by receive() when joinAp returns no host.
                case 12:
                    receiveTitle.setText("未找到热点 " + Constant.SSID);
                    break;
            }
            return true;
        }
    });

    @Override
    protected int getLayoutId() {
        return R.layout.activity_get_files;
    }

    @Override
    protected void onCreate() {
        // Clears entries left in the shared map before a new session starts.
        AppContext.getAppContext().clearReceiverFileInfoMap();
        receiveTitle = (TextView) findViewById(R.id.receive_files_status);
        tipView = findViewById(R.id.wait_tip);
        findViewById(R.id.receive_return).setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ShareFilesAdapter(this, fileInfos);
        recyclerView.setAdapter(adapter);
        receiveTitle.setText("正在连接热点 " + Constant.SSID);
        // The Wi-Fi waits and network calls run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }).start();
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
     * 连热点，握手，收列表，再收文件（工作线程）
     */
    private void receive() {
        try {
            String host = joinAp();
            if (host == null) {
                handler.sendEmptyMessage(12);
                return;
            }
            InetAddress hostAddress = InetAddress.getByName(host);
            mDatagramSocket = new DatagramSocket();
            byte[] connect = Constant.MSG_CONNECT_INIT.getBytes("UTF-8");
            // Announces this device on the sender's UDP port; the same socket then waits for the
            // reply.
            mDatagramSocket.send(new DatagramPacket(connect, connect.length, hostAddress, Constant.DEFAULT_SERVER_UDP_PORT));
            handler.sendEmptyMessage(Constant.MSG_CONNECT_SUCCESS);

            // The whole list must arrive in one datagram of at most 64 KiB. receive blocks until
            // it arrives or until onDestroy closes the socket.
            byte[] receiveData = new byte[64 * 1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            mDatagramSocket.receive(receivePacket);
            // Only the received length is decoded, so leftover buffer bytes are not parsed.
            List<FileInfo> list = FileInfo.toObjectList(new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8"));
            if (isEmptyList(list)) {
                return;
            }
            for (FileInfo info : list) {
                AppContext.getAppContext().addReceiverFileInfo(info);
            }
            handler.sendEmptyMessage(Constant.MSG_UPDATE_ADAPTER);

            byte[] start = Constant.MSG_START_SEND.getBytes("UTF-8");
            mDatagramSocket.send(new DatagramPacket(start, start.length, hostAddress, Constant.DEFAULT_SERVER_UDP_PORT));

            List<Map.Entry<String, FileInfo>> entries = AppContext.getAppContext().getReceiverFileInfoMap();
            for (final Map.Entry<String, FileInfo> entry : entries) {
                // The row index comes from the same shared list the handler copies into fileInfos,
                // so progress messages address the matching row.
                final int position = entries.indexOf(entry);
                // connect(host) runs here on the worker, so files are connected one after another,
                // each on its own socket, before each receiver is queued.
                FileReceiver fileReceiver = new FileReceiver(this, connect(host), entry.getValue());
                fileReceiver.setOnReceiveListener(new FileReceiver.OnReceiveListener() {
                    @Override
                    public void onStart() {
                        handler.obtainMessage(Constant.MSG_SET_STATUS, "开始接收 " + entry.getValue().getFileName()).sendToTarget();
                    }

                    @Override
                    public void onProgress(FileInfo fileInfo, long progress, long total) {
                        // Percentage of bytes received, computed in long before the cast: 512 of
                        // 2048 gives 25.
                        handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, position, (int) (100 * progress / total)).sendToTarget();
                    }

                    @Override
                    public void onSuccess(FileInfo fileInfo) {
                        handler.obtainMessage(Constant.MSG_SET_STATUS, "文件：" + fileInfo.getFileName() + " 接收成功").sendToTarget();
                        // Result 1 marks success and -1 marks failure; allFilesDone treats 0 as
                        // still pending.
                        fileInfo.setResult(1);
                        handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, position, 100).sendToTarget();
                    }

                    @Override
                    public void onFailure(Throwable throwable, FileInfo fileInfo) {
                        handler.obtainMessage(Constant.MSG_SET_STATUS, "文件：" + fileInfo.getFileName() + " 接收失败").sendToTarget();
                        fileInfo.setResult(-1);
                        handler.obtainMessage(Constant.MSG_UPDATE_PROGRESS, position, -1).sendToTarget();
                    }
                });
                mFileReceiverList.add(fileReceiver);
                AppContext.MAIN_EXECUTOR.execute(fileReceiver);
            }
        } catch (Exception e) {
            // Any exception ends the worker after printing its trace, and the status text keeps
            // its last value.
            e.printStackTrace();
        }
    }

    /**
     * 加入开放热点 Constant.SSID，连上后返回发送端（网关）地址；超过尝试次数返回 null
     */
    private String joinAp() throws InterruptedException {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        wifiManager.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in double quotes, and getSSID reports the
        // connected name in the same quoted form, which is why the check below compares against
        // config.SSID.
        config.SSID = "\"" + Constant.SSID + "\"";
        // No key management means an open network with no password.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
        // Polls once a second for up to DEFAULT_TRY_COUNT tries, and stops early once the activity
        // is destroyed.
        for (int i = 0; i < Constant.DEFAULT_TRY_COUNT && isRunning; i++) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // Counts as joined only when the current network is the hotspot and DHCP has supplied
            // a gateway; that gateway is the sender's address.
            if (wifiInfo != null && config.SSID.equals(wifiInfo.getSSID()) && dhcpInfo != null && dhcpInfo.gateway != 0) {
                return TransferFragmentHelper.intToIp(dhcpInfo.gateway);
            }
            Thread.sleep(1000);
        }
        return null;
    }

    /**
     * 发送端收到 MSG_START_SEND 后才开 8284，连不上就稍后再试
     */
    private Socket connect(String host) throws Exception {
        // Retries only ConnectException, 500 ms apart. If DEFAULT_TRY_COUNT were 3, attempts 1 and
        // 2 would sleep and the third failure would be thrown; a stop rethrows at once, and other
        // exceptions go straight to the caller.
        for (int i = 1; ; i++) {
            try {
                return new Socket(host, Constant.DEFAULT_FILE_RECEIVE_SERVER_PORT);
            } catch (java.net.ConnectException e) {
                if (i >= Constant.DEFAULT_TRY_COUNT || !isRunning) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * 每个文件都有了结果（成功或失败）
     */
    private boolean allFilesDone() {
        for (Map.Entry<String, FileInfo> entry : fileInfos) {
            // 0 means no result yet; an empty list counts as done.
            if (entry.getValue().getResult() == 0) {
                return false;
            }
        }
        return true;
    }

    private boolean hasFileReceiving() {
        for (FileReceiver fileReceiver : mFileReceiverList) {
            if (fileReceiver.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.receive_return) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while any receiver reports it is still running.
        if (hasFileReceiving()) {
            ToastUtils.showToastShort(this, "有文件正在接收，无法退出");
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so the worker's retry loops stop; closing the datagram socket makes a
        // blocked receive throw, which ends the worker.
        isRunning = false;
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }
        for (FileReceiver fileReceiver : mFileReceiverList) {
            fileReceiver.stop();
        }
        AppContext.getAppContext().clearReceiverFileInfoMap();
    }
}
