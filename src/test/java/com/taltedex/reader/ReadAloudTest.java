package com.taltedex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.PageFactory;
import com.taltedex.reader.service.AutoReadService;
import com.taltedex.reader.utils.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import filehost.StaticFileServer;

/** J17：朗读，经 AutoReadService 和语音引擎替身一页页读下去 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest extends ReaderTestBase {

    private static final String[] SPEECH_FILES = {"bd_etts_speech_female.dat", "bd_etts_speech_yyjw.dat", "bd_etts_text.dat"};

    private File speechDir;

    @Before
    public void bindService() {
        System.setProperty("tts.stub.msPerChar", "1");
        AutoReadService service = Robolectric.setupService(AutoReadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AutoReadService.class), service.onBind(null));
        speechDir = new File(((AppContext) RuntimeEnvironment.getApplication()).getTTPath());
    }

    private void speechFilesPresent() throws Exception {
        for (String name : SPEECH_FILES) {
            FileOutputStream out = new FileOutputStream(new File(speechDir, name));
            out.write(name.getBytes());
            out.close();
        }
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** 一段时间内不再翻页 */
    private void assertStaysAt(long begin) throws Exception {
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(begin, page().getBegin());
    }

    @Test
    public void readsPageAfterPageUntilStopped() throws Exception {
        speechFilesPresent();
        open(book);
        PageFactory.Page first = page();
        click(activity, R.id.action_read_book);
        waitFor(() -> page().getBegin() == first.getEnd());
        PageFactory.Page second = page();

        // 换成女声，从当前位置接着读，读完这页翻到下一页
        click(activity, R.id.female_voice);
        assertEquals(0, Config.getInstance().getVoiceType());
        waitFor(() -> page().getBegin() == second.getEnd());

        click(activity, R.id.tv_stop_read);
        assertStaysAt(page().getBegin());
    }

    @Test
    public void firstUseDownloadsTheSpeechPackFromTheHost() throws Exception {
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
            shadowOf(Looper.getMainLooper()).runOneTask();
            View loading = activity.findViewById(R.id.loading);
            assertEquals(View.VISIBLE, loading.getVisibility());

            waitFor(() -> page().getBegin() == first.getEnd());
            assertEquals(View.GONE, loading.getVisibility());
            for (String name : SPEECH_FILES) {
                assertArrayEquals(Files.readAllBytes(new File(StaticFileServer.DEFAULT_ROOT, name).toPath()),
                        Files.readAllBytes(new File(speechDir, name).toPath()));
            }
        } finally {
            server.stop();
        }
    }

    /** 没有网络：提示，转圈消失 */
    @Test
    public void downloadWithoutNetworkIsRefused() throws Exception {
        open(book);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, R.id.action_read_book);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "请检查网络状态".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void sleepTimerStopsReading() throws Exception {
        speechFilesPresent();
        open(book);
        PageFactory.Page first = page();
        click(activity, R.id.action_read_book);
        click(activity, R.id.alarm_min1);
        waitFor(() -> page().getBegin() == first.getEnd());
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 14 && minutes <= 15);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStaysAt(page().getBegin());
        TextView close = (TextView) activity.findViewById(R.id.alarm_close);
        assertEquals(activity.getResources().getColor(R.color.read_dialog_button_select), close.getCurrentTextColor());
    }
}
