/*
 * Transfer tab: it shows the phone's Wi-Fi address as an http URL on port 8080 with a QR code for
 * it, and starts the scan, share, receive and QR flows. A receiver registered at view creation
 * watches Wi-Fi state. On a connection it reruns initIp one second later through the handler; on a
 * disconnect it shows the error placeholder. While the fragment is started, a background thread
 * listens on a UDP port, and when the text link_build_send arrives it saves the sender's address
 * and the handler opens QRCodeResultActivity with it. The socket is closed on pause and stop, and
 * reopened on start or on a resume that follows only a pause.
 */
package com.taltedex.reader.fragments;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedex.reader.R;
import com.taltedex.reader.activity.QRCodeActivity;
import com.taltedex.reader.activity.QRCodeResultActivity;
import com.taltedex.reader.activity.ReceiveFilesActivity;
import com.taltedex.reader.activity.ScanActivity;
import com.taltedex.reader.activity.ShareFilesActivity;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.utils.ActivityUtils;
import com.taltedex.reader.utils.QRCodeThread;
import com.taltedex.reader.utils.ToastUtils;
import com.taltedex.reader.utils.Wifi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TransferFragment extends BaseFragment implements View.OnClickListener {

    protected ImageView qrCodeImageView;
    protected TextView ipText;
    protected TextView transferTip;
    /**
     * Address of the last UDP sender. It is written on the socket thread and read on the main
     * thread when the handler starts QRCodeResultActivity.
     */
    protected InetAddress inetAddress;
    protected View view;
    /**
     * Created in a field initializer, so it runs on the main looper. Message 1000 is the delayed
     * IP refresh from the Wi-Fi receiver, and TRANSFER_ACTIVITY is posted by the socket thread so
     * that the activity starts here rather than on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    initIp();
                    break;
                case Constant.TRANSFER_ACTIVITY:
                    Intent QRCodeResultIntent = new Intent(getContext(), QRCodeResultActivity.class);
                    QRCodeResultIntent.putExtra("inetAddress", inetAddress);
                    // getActivity can return null if the fragment is detached by the time the
                    // message runs. The result is delivered to the host activity with
                    // TRANSFER_REQUEST_CODE, not to this fragment.
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        fragmentActivity.startActivityForResult(QRCodeResultIntent, Constant.TRANSFER_REQUEST_CODE);
                    }
                    break;
            }
            return true;
        }
    });

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // ipText is null until onCreateView runs. Its text equals the ipError placeholder when no
        // usable address was found, so becoming visible repeats that hint as a toast.
        if (isVisibleToUser && ipText != null) {
            CharSequence text = ipText.getText();
            if ("请连接局域网".equals(text)) {
                ToastUtils.showToastShort(getContext(), "请连接局域网");
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_transfer, container, false);
        initId();
        initData();
        return view;
    }

    private void initId() {
        qrCodeImageView = (ImageView) view.findViewById(R.id.qr_code_view);
        ipText = (TextView) view.findViewById(R.id.computer_ip);
        transferTip = (TextView) view.findViewById(R.id.transfer_hint);
        view.findViewById(R.id.ip_copy_btn).setOnClickListener(this);
        view.findViewById(R.id.reader_transfer).setOnClickListener(this);
        view.findViewById(R.id.qr_code).setOnClickListener(this);
        view.findViewById(R.id.share_file).setOnClickListener(this);
        view.findViewById(R.id.get_file).setOnClickListener(this);
    }

    private void initData() {
        networkListener();
        initIp();
    }

    @Override
    public String getTitle() {
        return "传输";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qr_code:
                if (ActivityUtils.isWifi(getContext())) {
                    startActivity(new Intent(getContext(), QRCodeActivity.class));
                } else {
                    ToastUtils.showToastShort(getContext(), "请连接局域网");
                }
                break;
            case R.id.share_file:
                startActivity(new Intent(getContext(), ShareFilesActivity.class));
                break;
            case R.id.ip_copy_btn:
                CharSequence text = ipText.getText();
                if ("请连接局域网".equals(text)) {
                    ToastUtils.showToastShort(getContext(), "请连接局域网");
                } else {
                    Context mContext = getContext();
                    if (mContext != null) {
                        ClipboardManager mClipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (mClipboardManager != null) {
                            ClipData mClipData = ClipData.newPlainText("text/plain", text);
                            mClipboardManager.setPrimaryClip(mClipData);
                            ToastUtils.showToastShort(getContext(), "已复制");
                        }
                    }
                }
                break;
            case R.id.reader_transfer:
                if (ActivityUtils.isWifi(getContext())) {
                    startActivity(new Intent(getContext(), ScanActivity.class));
                } else {
                    ToastUtils.showToastShort(getContext(), "请连接局域网");
                }
                break;
            case R.id.get_file:
                Context context = getContext();
                if (context != null) {
                    // From Android M (API 23) on, receiving requires the GPS provider to be
                    // enabled, and the activity is started for RECEIVE_FILE_REQUEST_CODE. Older
                    // versions start ReceiveFilesActivity without asking for a result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        if (locManager != null) {
                            boolean gps = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            if (gps) {
                                startActivityForResult(new Intent(context, ReceiveFilesActivity.class), Constant.RECEIVE_FILE_REQUEST_CODE);
                            } else {
                                Toast.makeText(context, "未打开GPS,无法接收文件", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "未打开GPS,无法接收文件", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        startActivity(new Intent(context, ReceiveFilesActivity.class));
                    }
                }
                break;
        }
    }

    private void initIp() {
        if (ActivityUtils.isWifi(getContext())) {
            String ip = ActivityUtils.getIP();
            if (ip != null) {
                ipText.setText("http://" + ip + ":8080");
                new QRCodeThread(getContext(), qrCodeImageView).execute(ip);
                transferTip.setText("局域网名称：" + Wifi.getWifiName(getContext()) + "\n请确保手机和传输设备在同一局域网");
            } else {
                ipError();
            }
        } else {
            ipError();
        }
    }

    private void ipError() {
        ipText.setText("请连接局域网");
        transferTip.setText("无效局域网\n请确保手机和传输设备在同一局域网");
        // The app icon replaces the QR code so that no code for an old address stays on screen.
        qrCodeImageView.setImageResource(R.mipmap.main_icon);
    }

    private void networkListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        Context context = getContext();
        if (context != null) {
            // Registered here and unregistered in onDestroy, and each step is skipped when there
            // is no context.
            context.registerReceiver(mWifiBroadcaseReceiver, intentFilter);
        }
    }

    private BroadcastReceiver mWifiBroadcaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // "networkInfo" is the key behind WifiManager.EXTRA_NETWORK_INFO.
                    NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                    if (info != null) {
                        if (NetworkInfo.State.CONNECTED.equals(info.getState())) {
                            // A CONNECTED state schedules message 1000 one second later, and the
                            // handler then runs initIp on the main thread.
                            handler.sendEmptyMessageDelayed(1000, 1000);
                        } else if (NetworkInfo.State.DISCONNECTED.equals(info.getState())) {
                            ipError();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(mWifiBroadcaseReceiver);
        }
    }

    /**
     * Bound to Constant.DEFAULT_SERVER_UDP_PORT. Both the listener thread and the lifecycle
     * callbacks that close it use this socket.
     */
    private DatagramSocket mDatagramSocket;

    @Override
    public void onStart() {
        super.onStart();
        socketDialog();
    }

    /**
     * These flags record whether the last move away from the screen was only a pause. onResume
     * reopens the socket only in that case, because after a stop onStart has already reopened it.
     */
    private boolean isPaused = false;
    private boolean isStopped = false;

    @Override
    public void onResume() {
        super.onResume();
        if (isPaused && !isStopped) {
            socketDialog();
        }
        isPaused = false;
        isStopped = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        closeSocket(); // 8204 让给这时打开的页面（二维码收书）
        isPaused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        closeSocket();
        isStopped = true;
    }

    private void closeSocket() {
        try {
            // Closing from the main thread also unblocks a listener waiting in receive, which then
            // ends through its empty catch block.
            if (mDatagramSocket != null) {
                mDatagramSocket.close();
            }
            mDatagramSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void socketDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // A socket left over from an earlier start is closed so the port can be bound
                    // again.
                    if (mDatagramSocket != null) {
                        mDatagramSocket.close();
                        mDatagramSocket = null;
                    }
                } catch (Exception e) {
                }
                try {
                    mDatagramSocket = new DatagramSocket(Constant.DEFAULT_SERVER_UDP_PORT);
                    // The thread waits for a single datagram of up to 1024 bytes and then closes
                    // the socket; listening resumes only on the next start or qualifying resume.
                    byte[] buffer = new byte[1024];
                    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                    mDatagramSocket.receive(dp);
                    // The whole 1024-byte buffer is decoded, and trim then drops the zero padding
                    // after the payload, since String.trim removes every character up to U+0020,
                    // NUL included.
                    String value = new String(dp.getData());
                    value = value.trim();
                    inetAddress = dp.getAddress();
                    mDatagramSocket.close();
                    mDatagramSocket = null;
                    // Only the exact text link_build_send opens the result screen; any other
                    // payload is read and dropped.
                    if ("link_build_send".equals(value)) {
                        handler.sendEmptyMessage(Constant.TRANSFER_ACTIVITY);
                    }
                } catch (Exception e) {

                }

            }
        }).start();
    }
}
