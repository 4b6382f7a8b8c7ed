/*
 * Robolectric tests of audio playback. MediaService is built directly and driven through its
 * binder, its broadcasts, phone states and alarms, while MusicPlayActivity is opened on the
 * service's current book and checked for what its controls show. setUp writes two WAV tracks of
 * TRACK_MS, stores them as books and registers their length with ShadowMediaPlayer. Idling the
 * main looper is what moves playback time forward. plays combines the binder's state with the data
 * source of the service's player. The tests assert on that, on saved positions, alarms and toasts
 * after user actions, track ends, calls and errors.
 */
package com.taltedex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.fragments.BookrackVoiceFragment;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.service.MediaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J20: the player screen drives MediaService (the platform MediaPlayer, Robolectric's player on the host)
 * through its broadcasts; two short WAV files make the playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayActivityTest {

    /**
     * 11 minutes, 660000 ms; the screen shows it as 11:00, and a finished track saves it as its
     * position.
     */
    private static final int TRACK_MS = 11 * 60 * 1000;

    Application app;
    BookManager bookManager;
    /**
     * Playlist given to the service and the player, with index i holding track i.
     */
    List<Book> books = new ArrayList<>();
    MediaService service;
    /**
     * Binder from onBind, used to start, query and close playback as a shelf would.
     */
    MediaService.MyBinder binder;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Calls in a wrong state throw, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        bookManager = new BookManager(app);
        for (int i = 0; i < 2; i++) {
            Book book = new Book();
            book.setUuid("voice-" + i);
            book.setType(2);
            book.setCharset("UTF-8");
            // Titles 第1集 and 第2集, which the title view is checked against.
            book.setBookName("第" + (i + 1) + "集");
            book.setBookPath(wav(new File(app.getFilesDir(), "track" + i + ".wav"), TRACK_MS).getPath());
            bookManager.createBook(book);
            books.add(book);
        }
        // Only created, not started; the tests reach it through the binder and broadcasts.
        service = Robolectric.buildService(MediaService.class).create().get();
        binder = (MediaService.MyBinder) service.onBind(new Intent(app, MediaService.class));
    }

    /** A mono 8-bit PCM WAV of n ms at 1000 samples a second, known to the host's player. */
    private static File wav(File file, int n) throws IOException {
        // 44-byte header plus one byte per sample; at 1000 samples a second, n ms need n bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + n, the file length minus 8. The fmt chunk gives PCM format 1, one
        // channel, 1000 Hz, 1000 bytes a second, block align 1 and 8 bits.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            // 8-bit PCM is unsigned around 128, so the wave stays between 68 and 188 and fits a
            // byte.
            b.put((byte) (128 + 60 * Math.sin(i * 0.9)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        // ShadowMediaPlayer plays only sources it knows about; this registers the file with a
        // length of n ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(n, 0));
        return file;
    }

    private MusicPlayActivity openPlayer(int position) {
        // As the audio shelf does: the service plays the book, then the player opens on it.
        binder.initMusic(app, books.get(position).getBookPath(), position, books);
        Intent intent = new Intent(app, MusicPlayActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("books", (Serializable) books);
        // Start position and progress are read from the binder after initMusic, so the screen
        // opens in step with the service.
        intent.putExtra("beginPos", binder.getPlayPosition());
        intent.putExtra("progress", binder.getProgress());
        return Robolectric.buildActivity(MusicPlayActivity.class, intent).setup().get();
    }

    private static void idle(Duration d) {
        // Runs the main-looper tasks due within d and advances the clock; this is how playback
        // time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(ImageView imageView) {
        // The resource id the drawable came from, used to tell the play icon from the pause icon.
        return shadowOf(imageView.getDrawable()).getCreatedFromResId();
    }

    /** Taps a row of the list in the dialog shown last. */
    private static void tapRow(int row) {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // getChildAt counts laid-out rows, so row is an index among the rows shown.
        list.getChildAt(row).performClick();
        // Leaves time for the click to reach the service.
        idle(Duration.ofMillis(300));
    }

    private boolean plays(int track) {
        // Playing is not enough: the service's list index and its player's data source must both
        // be the given track.
        return binder.isPlaying() && binder.getBooksPlayPosition() == track
                && shadowOf(service.mMediaPlayer).getDataSource().equals(DataSource.toDataSource(books.get(track).getBookPath()));
    }

    @Test
    public void playPauseSeekNextCatalogueReachServiceAndScreen() {
        MusicPlayActivity activity = openPlayer(0);
        // Three seconds of play, so that a pause saves a position of at least 3000.
        idle(Duration.ofSeconds(3));
        assertTrue(plays(0));
        assertEquals("第1集", text(activity, R.id.music_title_tv));
        assertEquals("11:00", text(activity, R.id.music_total_tv));
        ImageView pause = view(activity, R.id.music_pause_imgv);
        assertEquals(R.drawable.music_btn_pause, icon(pause));

        // Pause: the service stops and the position is saved to the Book.
        pause.performClick();
        idle(Duration.ofMillis(100));
        assertFalse(binder.isPlaying());
        assertEquals(R.drawable.music_play_icon, icon(pause));
        long saved = bookManager.getBookByUUid("voice-0").getBegin();
        // The pause stores the player's current position as the Book's begin.
        assertEquals(service.mMediaPlayer.getCurrentPosition(), saved);
        assertTrue(saved >= 3000);
        pause.performClick();
        idle(Duration.ofMillis(100));
        assertTrue(plays(0));

        // A drag of the bar seeks the player; the next tick shows the new time.
        SeekBar seekBar = view(activity, R.id.music_seekbar);
        // setProgress from code does not count as a user change, so the listener is called again
        // with fromUser true, as a drag would. The bar is in ms: 300000 is five minutes.
        seekBar.setProgress(300000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300000, true);
        idle(Duration.ofMillis(1000));
        // One more second of play gives 301000 ms, which is 301 in whole seconds.
        assertEquals(301, service.mMediaPlayer.getCurrentPosition() / 1000);
        assertEquals("05:00", text(activity, R.id.music_current_tv));

        view(activity, R.id.music_next_imgv).performClick();
        idle(Duration.ofMillis(100));
        assertTrue(plays(1));
        assertEquals("第2集", text(activity, R.id.music_title_tv));

        // Pick the first track from the catalogue.
        view(activity, R.id.catalogue_img).performClick();
        idle(Duration.ofMillis(100));
        tapRow(0);
        assertTrue(plays(0));
        assertEquals("第1集", text(activity, R.id.music_title_tv));

        view(activity, R.id.back_img).performClick();
        idle(Duration.ofMillis(100));
        Intent result = shadowOf(activity).getResultIntent();
        // Back returns the playing state and the current index in the result intent.
        assertTrue(result.getBooleanExtra("isPlaying", false));
        assertEquals(0, result.getIntExtra("position", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sleepTimerCountsDownAndStopsThePlayer() {
        MusicPlayActivity activity = openPlayer(0);
        idle(Duration.ofSeconds(1));
        // 定时关闭 is the label while no timer is set.
        assertEquals("定时关闭", text(activity, R.id.music_alarm_text));

        view(activity, R.id.alarm_layout).performClick();
        idle(Duration.ofMillis(100));
        long now = System.currentTimeMillis();
        tapRow(2); // 10分钟
        assertEquals("09:59", text(activity, R.id.music_alarm_text));
        // The end is stored as an absolute time, now + 600000 ms, checked within 2 s.
        long end = new BookPreferences(app).getVoiceAlarmTime();
        assertTrue(Math.abs(end - now - 600000) < 2000);
        // The service also sets the system alarm that pauses it at that time.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(Math.abs(shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() - now - 600000) < 2000);

        idle(Duration.ofSeconds(300));
        // After 300 s of the 600 s, about five minutes remain, shown as 04:59.
        assertEquals("04:59", text(activity, R.id.music_alarm_text));
        assertTrue(binder.isPlaying());
        idle(Duration.ofSeconds(300));
        // The system alarm comes due with the countdown's end.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        idle(Duration.ofSeconds(1));
        assertEquals("定时关闭", text(activity, R.id.music_alarm_text));
        assertFalse(binder.isPlaying());
        ImageView pause = view(activity, R.id.music_pause_imgv);
        assertEquals(R.drawable.music_play_icon, icon(pause));
        pause.performClick();
        idle(Duration.ofMillis(100));
        assertTrue(plays(0));

        // Turning the timer off cancels the service's alarm too.
        view(activity, R.id.alarm_layout).performClick();
        idle(Duration.ofMillis(100));
        tapRow(3);
        // Picking row 3 leaves exactly one alarm scheduled.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        view(activity, R.id.alarm_layout).performClick();
        idle(Duration.ofMillis(100));
        // Row 0 turns the timer off, which clears the label and the alarm.
        tapRow(0);
        assertEquals("定时关闭", text(activity, R.id.music_alarm_text));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void playModesAtTheEndsOfTheList() {
        // With the player screen closed, in order (mode 3): a finished track hands on to the next file
        // and saves its end; the last one stops.
        binder.initMusic(app, books.get(0).getBookPath(), 0, books);
        // The extra 500 ms let track 0 end and its completion be handled.
        idle(Duration.ofMillis(TRACK_MS + 500));
        assertTrue(plays(1));
        // A finished track saves its full length as its position.
        assertEquals(TRACK_MS, bookManager.getBookByUUid("voice-0").getBegin());
        idle(Duration.ofMillis(TRACK_MS + 500));
        assertFalse(binder.isPlaying());
        // Stopping after the last track keeps its index, 1.
        assertEquals(1, binder.getBooksPlayPosition());

        // In order, next at the last track stays there.
        MusicPlayActivity activity = openPlayer(1);
        idle(Duration.ofMillis(100));
        view(activity, R.id.music_next_imgv).performClick();
        idle(Duration.ofMillis(100));
        // The custom toast says this is already the last track, and playback stays on track 1.
        assertTrue(ShadowToast.showedCustomToast("已经是最后一条", R.id.toast_text));
        assertTrue(plays(1));

        // The catalogue cycles the mode: 循环播放 wraps from the last track to the first.
        view(activity, R.id.catalogue_img).performClick();
        idle(Duration.ofMillis(100));
        TextView style = ShadowDialog.getLatestDialog().findViewById(R.id.play_style);
        // Each tap on play_style cycles the mode; one tap from in order gives 循环播放.
        style.performClick();
        idle(Duration.ofMillis(100));
        assertEquals("循环播放", style.getText().toString());
        view(activity, R.id.music_next_imgv).performClick();
        idle(Duration.ofMillis(100));
        assertTrue(plays(0));

        // 单曲循环: the finished track plays again and the screen stays on it.
        style.performClick();
        idle(Duration.ofMillis(100));
        assertEquals("单曲循环", style.getText().toString());
        // Track 0 runs to its end and starts over on the same file.
        idle(Duration.ofMillis(TRACK_MS + 500));
        assertTrue(plays(0));
        assertEquals("第1集", text(activity, R.id.music_title_tv));
    }

    @Test
    public void singleLoopStopsWhenItsFileIsGone() {
        binder.initMusic(app, books.get(0).getBookPath(), 0, books);
        // The style broadcast sets mode 1. With the file deleted, the end of the track does not
        // lead to another play.
        app.sendBroadcast(new Intent("com.taltedex.reader.music.play.style").putExtra("playMode", 1));
        new File(books.get(0).getBookPath()).delete();
        idle(Duration.ofMillis(TRACK_MS + 500));
        assertFalse(binder.isPlaying());
    }

    @Test
    public void playbackPausedByACallResumesWhenItEnds() {
        binder.initMusic(app, books.get(0).getBookPath(), 0, books);
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // The ringing state pauses playback through the service's phone-state listener, and the
        // idle state resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(Duration.ofMillis(100));
        assertFalse(binder.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(Duration.ofMillis(100));
        assertTrue(plays(0));
    }

    @Test
    public void closedPlayerPlaysAgain() {
        binder.initMusic(app, books.get(0).getBookPath(), 0, books);
        binder.closeMedia();
        // initMusic after closeMedia has to be able to play again, here track 1.
        binder.initMusic(app, books.get(1).getBookPath(), 1, books);
        assertTrue(plays(1));
    }

    @Test
    public void playerErrorThenInfoAndNext() {
        binder.initMusic(app, books.get(0).getBookPath(), 0, books);
        // Calls the player's error listener as a device error would.
        shadowOf(service.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        app.sendBroadcast(new Intent("com.taltedex.reader.music.info"));
        idle(Duration.ofMillis(100));
        // After the error, the info broadcast leaves the binder's progress at 0.
        assertEquals(0, binder.getProgress());
        // The next broadcast names both the file and its index.
        app.sendBroadcast(new Intent("com.taltedex.reader.music.next").putExtra("path", books.get(1).getBookPath()).putExtra("position", 1));
        idle(Duration.ofMillis(100));
        assertTrue(plays(1));
    }

    @Test
    public void fileThatCannotBeOpenedIsNotPlayed() throws IOException {
        File bad = new File(app.getFilesDir(), "bad.mp3");
        new FileOutputStream(bad).close();
        // The shadow player throws this IOException when the file is set as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("cannot open"));
        // The playlist entry points at the empty file too, so the service's list and the path
        // agree.
        books.get(1).setBookPath(bad.getPath());
        binder.initMusic(app, bad.getPath(), 1, books);
        assertFalse(binder.isPlaying());
    }

    @Test
    public void destroyReleasesPlayerAndCallListener() throws Exception {
        binder.initMusic(app, books.get(0).getBookPath(), 0, books);
        MediaPlayer player = service.mMediaPlayer;
        service.onDestroy();
        // The player is in the END state only after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // getListenersForFlags is not public, so reflection is used to show that no call-state
        // listener remains after onDestroy.
        Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        listeners.setAccessible(true);
        Object phone = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
        assertFalse(((Iterable<?>) listeners.invoke(phone, PhoneStateListener.LISTEN_CALL_STATE)).iterator().hasNext());
    }

    @Test
    public void shelfClosedBeforeTheServiceConnects() {
        // Binding to MediaService now fails, so the shelf never gets a connection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaService.class));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(Duration.ofMillis(100));
        assertTrue(Ui.fragment(main.get(), BookrackVoiceFragment.class).isAdded());
        // Destroying the main screen without a service connection must not throw.
        main.destroy();
    }
}
