/*
 * Exercises the transfer page and the screens it opens over the loopback address. Wi-Fi state
 * comes from Robolectric shadows, and the test plays the other phone: it sends UDP messages to
 * port 8204 and serves or receives files on port 8284 with the app's own FileSender and
 * FileReceiver. Every activity is built through open and kept in controllers, with index 0 as the
 * transfer page's host. This lets started pause and stop the host around a new screen, and lets
 * back close the top one and resume the host, in Android's lifecycle order. Only one socket can
 * hold 8204 at a time, so helpers wait until a page has bound it before closing that page. Network
 * code runs on real threads, so waitFor polls while idling the main looper.
 */
package com.taltedex.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltedex.reader.R;
import com.taltedex.reader.activity.QRCodeActivity;
import com.taltedex.reader.activity.QRCodeResultActivity;
import com.taltedex.reader.activity.ReceiveFilesActivity;
import com.taltedex.reader.activity.ScanActivity;
import com.taltedex.reader.activity.ShareFilesActivity;
import com.taltedex.reader.entities.BookrackBean;
import com.taltedex.reader.entities.FileInfo;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.taltedex.reader.utils.AppContext;
import com.taltedex.reader.utils.FileReceiver;
import com.taltedex.reader.utils.FileSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

/**
 * 传输页（J26、J28、J29、J30）。Wi-Fi 由影子扮演，本机地址是 127.0.0.1；对方由测试按程序自己的协议扮演。
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferFragmentTest.ShadowHotspotWifiManager.class)
public class TransferFragmentTest {

    /** 热点：系统打开热点后发出 WIFI_AP_STATE_CHANGED（13 = 已打开） */
    @Implements(WifiManager.class)
    public static class ShadowHotspotWifiManager extends ShadowWifiManager {
        /**
         * Instead of starting an access point, reports by broadcast that the hotspot is on, so
         * pages waiting for that broadcast go on.
         */
        @Implementation
        protected boolean startSoftAp(WifiConfiguration config) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
            return true;
        }
    }

    private static final int LOOPBACK = 0x0100007F; // 127.0.0.1，低位在前

    private Context context;
    /**
     * Every activity built by open, in start order. tearDown closes them all, and started and back
     * treat element 0 as the page to pause and resume.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The folder under external files where received files are expected to land; assertArrived
     * reads from it.
     */
    private File transmit;
    private File bookA;
    private File bookB;

    @Before
    public void setUp() throws Exception {
        // 别的测试打开主页面后没关，里面的传输页还在 8204 上等包（收到一个就关）：叫醒它们，等 8204 空出来
        for (int i = 0; ; i++) {
            // Binding a socket and closing it at once only probes the port. While the bind fails,
            // an empty UDP packet wakes any page still waiting, and after 600 rounds of about 100
            // ms, roughly a minute, the assertion fails the test.
            try (DatagramSocket free = new DatagramSocket(8204)) {
                break;
            } catch (java.net.BindException e) {
                assertTrue("8204 一直被占用", i < 600);
                udp("");
                Thread.sleep(100);
            }
        }
        context = RuntimeEnvironment.getApplication();
        // getExternalFilesDir returns a folder only for mounted storage, and both transmit and the
        // book files depend on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        transmit = new File(context.getExternalFilesDir(""), "transmit");
        // 连着 Wi-Fi "home"，地址 127.0.0.1
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        wifi("home");
        File books = new File(context.getExternalFilesDir(""), "books");
        books.mkdirs();
        bookA = new File(books, "a.txt");
        Files.write(bookA.toPath(), "第一本书".getBytes(StandardCharsets.UTF_8));
        bookB = new File(books, "b.txt");
        // The second book is 300 * 1024 + 7 = 307207 bytes of 'x', so its length is not a multiple
        // of 1024.
        byte[] big = new byte[300 * 1024 + 7];
        Arrays.fill(big, (byte) 'x');
        Files.write(bookB.toPath(), big);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
    }

    private void wifi(String ssid) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = LOOPBACK;
        dhcpInfo.serverAddress = LOOPBACK;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    /** 传输页放在一个普通的 activity 里 */
    private AppCompatActivity transferPage() throws Exception {
        // Called before any other open, so this plain host becomes element 0 of controllers.
        AppCompatActivity host = open(AppCompatActivity.class, null);
        TransferFragment fragment = new TransferFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitFor(() -> listening(fragment)); // 停下时它才关得掉 8204
        return host;
    }

    /** 按 Android 的顺序打开 from 启动的页面：from 暂停，新页面打开，ready 成立（新页面显示出来）后 from 停下 */
    private <T extends Activity> T started(Activity from, Class<T> type, Predicate<T> ready) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The host is paused but not stopped while the new page starts; a page that gives up 8204
        // on pause has therefore done so before the new one needs the port.
        controllers.get(0).pause();
        T page = open(type, intent);
        waitFor(() -> ready.test(page));
        controllers.get(0).stop();
        return page;
    }

    private <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
        return started(from, type, page -> true);
    }

    /** 关上最上面的页面（等它开好 8204，关页面时才关得掉），回到传输页 */
    private void back() throws Exception {
        Activity top = controllers.get(controllers.size() - 1).get();
        waitFor(() -> listening(top));
        controllers.remove(controllers.size() - 1).close();
        // restart then resume brings the stopped host back the way Android does when the screen
        // above it closes.
        controllers.get(0).restart().resume();
    }

    /** 页面在自己的线程里开 UDP 口，开好了才有 mDatagramSocket */
    private static boolean listening(Object page) {
        // Reads a private field by reflection, so it works for the fragment and for any activity
        // that has a field of this name.
        return ReflectionHelpers.getField(page, "mDatagramSocket") != null;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * 主线程跑消息，直到条件成立（网络在真线程上，最多等 60 秒）。给了 udp 就每半秒向 8204 发一次，
     * 因为对方何时开好 8204 不定，开好之前的包会丢。
     */
    private static void waitFor(Callable<Boolean> condition, String... udp) throws Exception {
        // The condition is checked right after the looper idles, so results posted to the main
        // thread count. The message goes out on rounds 0, 10, 20 and so on, starting at once.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (udp.length > 0 && i % 10 == 0) {
                udp(udp[0]);
            }
            Thread.sleep(50);
        }
        fail("60 秒内条件没有成立");
    }

    private static void udp(String text) throws Exception {
        // Each message is sent from a new socket that is closed right away, so nothing replies to
        // it.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8204));
        }
    }

    /** 扮演发送方：等接收页收下文件列表（listed 成立），再在 8284 上把文件逐个发过去 */
    private static void send(Callable<Boolean> listed, File... files) throws Exception {
        List<FileInfo> list = new ArrayList<>();
        for (File file : files) {
            // Each FileInfo takes its list index as id, plus the file's absolute path, name,
            // length and an initial status; the JSON of the whole list is the message announced on
            // 8204.
            list.add(new FileInfo(list.size(), file.getAbsolutePath(), file.getName(), file.length(), "", "待发送"));
        }
        // 8284 is bound before the list is announced, so the receiver cannot connect too early.
        // The 60-second timeout stops accept from waiting forever.
        try (ServerSocket server = new ServerSocket(8284)) {
            server.setSoTimeout(60000);
            waitFor(listed, FileInfo.toJsonStr(list));
            for (FileInfo info : list) {
                // Accepts one connection per file, in list order. Each FileSender runs on the test
                // thread, so files go out one after another.
                new FileSender(server.accept(), info).run();
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void shelf(File... books) {
        List<BookrackBean> beans = new ArrayList<>();
        for (File book : books) {
            BookrackBean bean = new BookrackBean();
            bean.filePath = book.getAbsolutePath();
            bean.name = book.getName();
            beans.add(bean);
        }
        // Stores the books as JSON BookrackBean entries in the list the send screens show.
        SharePreferenceHelper.setBookrackTestList(context, new Gson().toJson(beans));
    }

    /** 文件列表，排好版 */
    private static RecyclerView rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Measures, then lays the list out in a fixed 1000 by 2000 area, so rows exist for the
        // items that fit.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void tickAll(Activity activity) {
        RecyclerView list = rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A tap toggles the checkbox, so rows are expected to start unchecked in order to end
            // up all selected.
            list.getChildAt(i).findViewById(R.id.selector_checkbox).performClick();
        }
    }

    private void assertArrived(String name, File source) throws Exception {
        assertTrue(Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(transmit, name).toPath())));
    }

    /** J26：传输页显示本机地址和它的二维码，复制地址 */
    @Test
    public void showsAddressAndQrCode() throws Exception {
        AppCompatActivity host = transferPage();
        // The page shows an HTTP address on port 8080 and the SSID set by wifi("home").
        assertEquals("http://127.0.0.1:8080", text(host, R.id.computer_ip));
        assertTrue(text(host, R.id.transfer_hint).contains("home"));
        ImageView qr = host.findViewById(R.id.qr_code_view);
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The QR bitmap is decoded back and must hold the bare address, without scheme or port.
        assertEquals("127.0.0.1", QRCodeDecoder.syncDecodeQRCode(bitmap));

        host.findViewById(R.id.ip_copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:8080", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** J28：扫对方二维码发书；测试扮演接收方 */
    @Test
    public void sendsBooksToScannedPhone() throws Exception {
        shelf(bookA, bookB);
        AppCompatActivity host = transferPage();
        host.findViewById(R.id.reader_transfer).performClick();
        ScanActivity scan = started(host, ScanActivity.class);

        // Passes the scanned text directly instead of a camera result.
        scan.onScanQRCodeSuccess("127.0.0.1");
        // The test answers as the receiving phone, repeating link_build_success until the send
        // panel appears.
        waitFor(() -> scan.findViewById(R.id.send_file).getVisibility() == View.VISIBLE, "link_build_success");
        tickAll(scan);
        scan.findViewById(R.id.btn_send_files).performClick();
        // MSG_START_SEND is repeated until the scan page has opened its server socket; only then
        // does the test connect as the receiver.
        waitFor(() -> ReflectionHelpers.getField(scan, "mServerSocket") != null, "MSG_START_SEND");

        // For each file the app put in the shared send map, connects to 8284 and receives it with
        // FileReceiver on the test thread, in map order.
        for (Map.Entry<String, FileInfo> entry : AppContext.getAppContext().getSendFileInfoMap()) {
            new FileReceiver(context, new Socket("127.0.0.1", 8284), entry.getValue()).run();
        }
        waitFor(() -> "传输完成".equals(text(scan, R.id.btn_send_files)));
        assertEquals("所有文件发送完毕", text(scan, R.id.send_files_status));
        assertArrived("a.txt", bookA);
        assertArrived("b.txt", bookB);
    }

    /** J29：传输页听到握手，打开接收页收书并解压；测试扮演扫码发送方 */
    @Test
    public void receivesBooksFromScanningPhone() throws Exception {
        File zip = new File(bookA.getParentFile(), "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("inner.txt"));
            out.write("包里的书".getBytes(StandardCharsets.UTF_8));
        }
        AppCompatActivity host = transferPage();
        // 专用接收页（二维码收书）：传输页暂停时就要让出 8204，它才收得到
        host.findViewById(R.id.qr_code).performClick();
        // ready is listening, so the QR page holds 8204 before the host is stopped.
        QRCodeActivity qr = started(host, QRCodeActivity.class, TransferFragmentTest::listening);
        send(() -> qr.findViewById(R.id.parent_view).getVisibility() == View.VISIBLE, bookB);
        waitFor(() -> "所有文件接收完毕".equals(text(qr, R.id.receive_files_status)));
        assertArrived("b.txt", bookB);
        back(); // 8204 还给传输页
        // link_build_send alone makes the transfer page start QRCodeResultActivity. peek leaves
        // the intent in place for started to take.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, "link_build_send");
        QRCodeResultActivity result = started(host, QRCodeResultActivity.class);
        // The second round sends a text file and the zip; the wait ends only once the zip is
        // unpacked and the receive button shows.
        send(() -> result.findViewById(R.id.wait_tip).getVisibility() != View.VISIBLE, bookA, zip);
        waitFor(() -> result.findViewById(R.id.btn_receive_files).getVisibility() == View.VISIBLE
                && new File(transmit, "pack/inner.txt").exists());
        assertEquals("所有文件接收完毕", text(result, R.id.receive_files_status));
        assertArrived("a.txt", bookA);
        assertArrived("pack.zip", zip);
    }

    /** J30：热点发书（share_file）和热点收书（get_file），两边都是本程序 */
    @Test
    public void hotspotSendAndReceive() throws Exception {
        shelf(bookA, bookB);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppCompatActivity host = transferPage();
        host.findViewById(R.id.share_file).performClick();
        ShareFilesActivity share = started(host, ShareFilesActivity.class);
        waitFor(() -> listening(share)); // 接收页只发一次 AP_BUILD_CONNECT

        // Switches the connection to the hotspot's SSID before the receiving page opens, so that
        // page sees itself on that network.
        wifi("ddnNovelReader");
        host.findViewById(R.id.get_file).performClick();
        // The receive page is built straight from the host's next intent, without pausing the
        // host, so it runs alongside the share page.
        ReceiveFilesActivity receive = open(ReceiveFilesActivity.class, shadowOf(host).getNextStartedActivity());

        waitFor(() -> share.findViewById(R.id.btn_receive_files).getVisibility() == View.VISIBLE);
        tickAll(share);
        share.findViewById(R.id.btn_receive_files).performClick();
        waitFor(() -> "所有文件接收完毕".equals(text(receive, R.id.receive_files_status))
                && "所有文件发送完毕".equals(text(share, R.id.receive_files_status)));
        RecyclerView sent = rows(share); // 发送方的每一行显示传输状态
        // Checks two rows because two books were put on the shelf and both were ticked.
        for (int i = 0; i < 2; i++) {
            TextView status = sent.getChildAt(i).findViewById(R.id.selector_status);
            assertEquals(View.VISIBLE, status.getVisibility());
            assertEquals("传输成功", status.getText().toString());
        }
        assertArrived("a.txt", bookA);
        assertArrived("b.txt", bookB);
    }

    /** 传输格式：中途断开报失败且不留半个文件；对方给的名字只取最后一段，存进 transmit/ */
    @Test
    public void receiverFailsOnCutAndKeepsNamesInside() throws Exception {
        final List<String> results = new ArrayList<>();
        FileReceiver.OnReceiveListener listener = new FileReceiver.OnReceiveListener() {
            public void onStart() {
            }

            public void onProgress(FileInfo fileInfo, long progress, long total) {
            }

            public void onSuccess(FileInfo fileInfo) {
                results.add("success");
            }

            public void onFailure(Throwable throwable, FileInfo fileInfo) {
                results.add("failure");
            }
        };
        // Runs two rounds on a fresh socket pair. Round 0 announces 1000 bytes but sends 4; round
        // 1 announces exactly 4 under a name with parent-directory parts. The header is a 4-byte
        // name length, the UTF-8 name, then an 8-byte size, followed by the data and end of
        // stream.
        for (int cut = 0; cut < 2; cut++) {
            try (ServerSocket server = new ServerSocket(0);
                 Socket client = new Socket("127.0.0.1", server.getLocalPort());
                 Socket peer = server.accept()) {
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                byte[] name = (cut == 0 ? "half.txt" : "../../evil.txt").getBytes(StandardCharsets.UTF_8);
                out.writeInt(name.length);
                out.write(name);
                out.writeLong(cut == 0 ? 1000 : 4);
                out.write("abcd".getBytes(StandardCharsets.UTF_8));
                peer.shutdownOutput();
                // The FileInfo here has x as its name; the name saved on disk comes from the
                // stream header, as the final checks show.
                FileReceiver receiver = new FileReceiver(context, client, new FileInfo(0, "x", "x", 4, "", ""));
                receiver.setOnReceiveListener(listener);
                receiver.run();
                // In both the failing and the succeeding round, run returns with the receiver no
                // longer running.
                assertFalse(receiver.isRunning());
            }
        }
        // Exactly one failure for the cut stream and one success, in that order.
        assertEquals(Arrays.asList("failure", "success"), results);
        assertFalse(new File(transmit, "half.txt").exists());
        // The second file lands directly in transmit as evil.txt, so only the last segment of the
        // given name is used.
        assertEquals("abcd", new String(Files.readAllBytes(new File(transmit, "evil.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** 最后一个文件没收成（对方那边文件没了）：别的收完后照样报接收完毕 */
    @Test
    public void reportsDoneWhenLastFileFails() throws Exception {
        AppCompatActivity host = transferPage();
        // No tap is needed; link_build_send sent to the transfer page alone opens
        // QRCodeResultActivity.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, "link_build_send");
        QRCodeResultActivity result = started(host, QRCodeResultActivity.class);
        // gone.txt does not exist, so it is announced with length 0 and cannot be read on the
        // sending side; the page must still report that receiving is done.
        send(() -> result.findViewById(R.id.wait_tip).getVisibility() != View.VISIBLE, bookA, new File(bookA.getParentFile(), "gone.txt"));
        waitFor(() -> "所有文件接收完毕".equals(text(result, R.id.receive_files_status)));
        assertArrived("a.txt", bookA);
    }

    /** 热点发书页在等热点地址时关掉：地址来了以后开的 8204 也要放掉 */
    @Test
    public void shareClosedWhileWaitingForHotspotFreesPort() throws Exception {
        // An empty DhcpInfo gives the share page no hotspot address yet, so it waits.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo()); // 0.0.0.0
        ShareFilesActivity share = open(ShareFilesActivity.class, null);
        // Waits until the page's mIsInitialized field reads true before closing it.
        waitFor(() -> ReflectionHelpers.getField(share, "mIsInitialized"));
        // Closes the page while it still waits. wifi("home") then supplies the loopback address,
        // and the page's thread goes on to open 8204 after the close.
        controllers.remove(0).close();
        wifi("home");
        waitFor(() -> listening(share));
        // Passes once 8204 can be bound again, which means the closed page released the socket it
        // opened late.
        waitFor(() -> {
            try (DatagramSocket free = new DatagramSocket(8204)) {
                return true;
            } catch (java.net.BindException e) {
                return false;
            }
        });
    }
}
