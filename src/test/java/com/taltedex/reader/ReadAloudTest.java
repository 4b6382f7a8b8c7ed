/*
 * Exercises read-aloud through AutoReadService, which the test creates itself and registers so the
 * reader's bind request connects to that instance. The tts.stub.msPerChar system property is set
 * to 1 for every test and raised to 5 where a test must act in the middle of a page. waitFor polls
 * in real time while idling the main looper until the reader turns a page. Tests either write the
 * speech files into the app's speech directory first, or leave them absent so that starting
 * read-aloud offers a download. That download is served by a local static file server or by a
 * hand-built HTTP server on port 80. The service's private progress fields are read by reflection.
 */
package com.taltedex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.PageFactory;
import com.taltedex.reader.service.AutoReadService;
import com.taltedex.reader.utils.AppContext;
import com.sun.net.httpserver.HttpServer;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import filehost.StaticFileServer;

/** J17：朗读，经 AutoReadService 和语音引擎替身一页页读下去 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest extends ReaderTestBase {

    /**
     * The three speech pack file names: written by speechFilesPresent, compared with the host's
     * copies after a download, and required absent after an aborted one.
     */
    private static final String[] SPEECH_FILES = {"bd_etts_speech_female.dat", "bd_etts_speech_yyjw.dat", "bd_etts_text.dat"};

    private File speechDir;
    private AutoReadService service;

    /**
     * Runs before each test: binds AutoReadService's component to this service's binder so the
     * activity's bindService reaches it, and resolves the speech directory from getTTPath.
     */
    @Before
    public void bindService() {
        System.setProperty("tts.stub.msPerChar", "1");
        service = Robolectric.setupService(AutoReadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AutoReadService.class), service.onBind(null));
        speechDir = new File(((AppContext) RuntimeEnvironment.getApplication()).getTTPath());
    }

    /**
     * Writes each file with its own name as contents, so all three exist and read-aloud starts
     * without offering a download.
     */
    private void speechFilesPresent() throws Exception {
        for (String name : SPEECH_FILES) {
            FileOutputStream out = new FileOutputStream(new File(speechDir, name));
            out.write(name.getBytes());
            out.close();
        }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, roughly five seconds, idling the main looper each
     * time so callbacks posted from background threads run; fails if the condition is still false.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** 一段时间内不再翻页 */
    private void assertStaysAt(long begin) throws Exception {
        // Gives background speech 400 ms of real time and a main-looper drain, then requires the
        // page not to have moved.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(begin, page().getBegin());
    }

    @Test
    public void readsPageAfterPageUntilStopped() throws Exception {
        // Five milliseconds per character slows speech enough for progress to be sampled mid-page.
        System.setProperty("tts.stub.msPerChar", "5");
        speechFilesPresent();
        open(book);
        PageFactory.Page first = page();
        click(activity, R.id.action_read_book);

        // 拖语速条（每一格都调一次）：从这页读到的地方接着读，不从头
        waitFor(() -> (int) ReflectionHelpers.getField(service, "speechProgress") >= 20);
        int before = ReflectionHelpers.getField(service, "speechProgress");
        DiscreteSeekBar speed = activity.findViewById(R.id.voice_seekbar);
        speed.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        speed.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue((int) ReflectionHelpers.getField(service, "oldSpeechProgress") >= before);
        // Despite both speed changes, reading must still finish the first page and turn to the
        // next.
        waitFor(() -> page().getBegin() == first.getEnd());
        PageFactory.Page second = page();

        // 换成女声，从当前位置接着读，读完这页翻到下一页
        click(activity, R.id.female_voice);
        // The female voice button stores voice type 0.
        assertEquals(0, Config.getInstance().getVoiceType());
        waitFor(() -> page().getBegin() == second.getEnd());

        // After stopping, the page must stay where it is.
        click(activity, R.id.tv_stop_read);
        assertStaysAt(page().getBegin());
    }

    @Test
    public void firstUseDownloadsTheSpeechPackFromTheHost() throws Exception {
        // Start is retried every 500 ms while its ports are bound, for up to 61 attempts (about 30
        // seconds of waiting); the last failure is rethrown.
        StaticFileServer server = new StaticFileServer(new File(StaticFileServer.DEFAULT_ROOT));
        for (int i = 0; ; i++) {
            try {
                server.start(new File(StaticFileServer.DEFAULT_KEYSTORE));
                break;
            } catch (BindException e) {
                // 另一个测试进程正用着这两个端口
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        try {
            open(book);
            PageFactory.Page first = page();
            click(activity, R.id.action_read_book);
            AlertDialog offer = (AlertDialog) latestDialog();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs a single queued main-looper task after the offer is accepted, after which the
            // loading view must be visible.
            shadowOf(Looper.getMainLooper()).runOneTask();
            View loading = activity.findViewById(R.id.loading);
            assertEquals(View.VISIBLE, loading.getVisibility());

            // The first page turning shows that the download finished and speech ran; the spinner
            // must be gone and each file byte-equal to the served copy.
            waitFor(() -> page().getBegin() == first.getEnd());
            assertEquals(View.GONE, loading.getVisibility());
            for (String name : SPEECH_FILES) {
                assertArrayEquals(Files.readAllBytes(new File(StaticFileServer.DEFAULT_ROOT, name).toPath()),
                        Files.readAllBytes(new File(speechDir, name).toPath()));
            }
        } finally {
            // Stopped in finally so the ports are freed even when an assertion fails.
            server.stop();
        }
    }

    /** 没有网络（提示），或语音包的主机连不上：转圈消失，返回时不当作还在下载 */
    @Test
    public void failedDownloadEndsTheDownload() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Runs twice: first with no active network, which gives a toast, then with the original
        // network but no host started by this test, so the download fails either way.
        for (boolean network : new boolean[]{false, true}) {
            shadowOf(cm).setActiveNetworkInfo(network ? connected : null);
            open(book);
            click(activity, R.id.action_read_book);
            ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).runOneTask();
            View loading = activity.findViewById(R.id.loading);
            assertEquals(View.VISIBLE, loading.getVisibility());
            waitFor(() -> loading.getVisibility() == View.GONE);
            if (!network) {
                assertEquals("请检查网络状态", ShadowToast.getTextOfLatestToast());
            }
            // BACK finishing the activity is the check that the failed download is no longer
            // treated as running.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(activity.isFinishing());
            // Tearing down and clearing controller before the next pass means the second iteration
            // opens a fresh reader.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void sleepTimerStopsReading() throws Exception {
        speechFilesPresent();
        open(book);
        PageFactory.Page first = page();
        click(activity, R.id.action_read_book);
        // Choosing the first sleep option schedules an alarm; integer division by 60000 truncates,
        // so for example 14.9 minutes ahead counts as 14, and 14 or 15 passes.
        click(activity, R.id.alarm_min1);
        waitFor(() -> page().getBegin() == first.getEnd());
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 14 && minutes <= 15);

        // Sending the PendingIntent fires the alarm at once; reading must stop and the close
        // option must take the selected button colour.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStaysAt(page().getBegin());
        TextView close = (TextView) activity.findViewById(R.id.alarm_close);
        assertEquals(activity.getResources().getColor(R.color.read_dialog_button_select), close.getCurrentTextColor());
    }

    /** 下载语音包时阅读页被关掉（不经返回的提示框）：下载停下，不再写出文件 */
    @Test
    public void closingTheReaderStopsTheSpeechPackDownload() throws Exception {
        // asked reaches zero after three requests arrive; answer holds every handler until the
        // reader has been destroyed, after which each replies with a two-byte body.
        CountDownLatch asked = new CountDownLatch(SPEECH_FILES.length);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer host = null;
        // Binds port 80 with the same retry scheme as the static server.
        for (int i = 0; host == null; i++) {
            try {
                host = HttpServer.create(new InetSocketAddress(80), 0);
            } catch (BindException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        host.createContext("/", exchange -> {
            asked.countDown();
            try {
                answer.await();
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        // A cached pool gives each blocked request its own thread, because the server's default
        // executor runs handlers on its single dispatcher thread.
        host.setExecutor(Executors.newCachedThreadPool());
        host.start();
        try {
            open(book);
            click(activity, R.id.action_read_book);
            ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Waits up to ten seconds for all three requests to be in flight, then destroys the
            // reader before any response is released.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            controller.pause().stop().destroy();
            controller = null;
            answer.countDown();
            // Half a second of grace for late writes, after which none of the files may exist.
            Thread.sleep(500);
            for (String name : SPEECH_FILES) {
                assertFalse(name, new File(speechDir, name).exists());
            }
        } finally {
            // Releases the handlers if the test failed before reaching the earlier countDown;
            // counting down a latch already at zero has no effect.
            answer.countDown();
            host.stop(0);
        }
    }

    /** 关掉阅读页再打开，朗读照样开始 */
    @Test
    public void readsAloudAgainAfterTheReaderWasClosed() throws Exception {
        speechFilesPresent();
        // Two passes against the same bound service instance: after the reader is destroyed,
        // reopening it must still read and turn the first page.
        for (int i = 0; i < 2; i++) {
            open(book);
            PageFactory.Page first = page();
            click(activity, R.id.action_read_book);
            waitFor(() -> page().getBegin() == first.getEnd());
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
