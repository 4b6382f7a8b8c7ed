/*
 * Runs audiobook playback in a background service built around one MediaPlayer, driven two ways:
 * bound clients call MyBinder directly, and other components send broadcasts that MyReceiver maps
 * onto the same binder methods. Both paths share the playlist `books`, the index `position`,
 * `playMode` and the player. initMediaPlayerFile releases and rebuilds the player for each
 * non-empty path. When a track completes, the book's saved offset is written through BookManager,
 * and setPlayMode picks the next index and either starts it or ends playback. A phone-state
 * listener pauses on ringing and resumes on idle, and an AlarmManager broadcast can pause playback
 * after a delay.
 */
package com.taltedex.reader.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.StringUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class MediaService extends Service {

    private MyBinder mBinder = new MyBinder();

    /**
     * Playlist set by MyBinder.initMusic; `position` indexes into it and is also moved by
     * setPlayMode and by the reset, next and previous broadcasts.
     */
    List<Book> books;
    int position = 0;
    BookManager bookManager;
    /**
     * The alarm manager and the pending intent are kept in fields so that cancelAlarm can cancel
     * the alarm set earlier.
     */
    AlarmManager am;

    PendingIntent pendingIntent;
    /**
     * Becomes null after release, after a failed prepare or after a playback error, so callers
     * check it before use.
     */
    public MediaPlayer mMediaPlayer = new MediaPlayer();

    MyReceiver myReceiver = new MyReceiver();

    // 0: list loop, 1: single loop, 2: random, 3: in order
    int playMode = 3;
    /**
     * Written by setPlayMode and read by the completion listener to choose between the finish
     * broadcast and the stop broadcast.
     */
    boolean isContinue = false;
    /**
     * Set only when ringing paused a player that was actually playing, so the idle state resumes
     * only playback the call interrupted.
     */
    boolean isStopByPhone = false;

    BookPreferences bookPreferences;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver gets only the actions added here, so a new broadcast action has to be added
        // both here and in MyReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.taltedex.reader.music.player");
        intentFilter.addAction("com.taltedex.reader.music.pause");
        intentFilter.addAction("com.taltedex.reader.music.next");
        intentFilter.addAction("com.taltedex.reader.music.precious");
        intentFilter.addAction("com.taltedex.reader.music.set.alarm");
        intentFilter.addAction("com.taltedex.reader.music.cancel.alarm");
        intentFilter.addAction("com.taltedex.reader.music.seek.to.positon");
        intentFilter.addAction("com.taltedex.reader.music.play.style");
        intentFilter.addAction("com.taltedex.reader.alarm.stop.music");
        intentFilter.addAction("com.taltedex.reader.music.reset");
        intentFilter.addAction("com.taltedex.reader.music.info");

        registerReceiver(myReceiver, intentFilter);

        bookPreferences = new BookPreferences(getApplicationContext());

        // The call-state listener registered here is removed in onDestroy by listening again with
        // LISTEN_NONE.
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        myListener = new MyListener();
        manager.listen(myListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private TelephonyManager manager;
    private MyListener myListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent carries nothing this service reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }

        if (bookPreferences != null) {
            // Clears the stored playing flag so the preference does not report playback after the
            // service is gone.
            bookPreferences.setVoicePlaying(false);
        }

        manager.listen(myListener, PhoneStateListener.LISTEN_NONE);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Does nothing for a null or empty path. On IOException the new player is released and left
     * null, so the playMusic call that follows returns early. On success it broadcasts the
     * duration and current position in milliseconds.
     */
    private void initMediaPlayerFile(final String musicPath) {
        if (!StringUtil.isNullOrEmpty(musicPath)) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Guards against a completion callback that arrives while the player is
                    // playing again.
                    if (mMediaPlayer.isPlaying()) {
                        return;
                    }
                    // Saves the full duration as the book's start offset, which marks it finished.
                    // For example, a saved 60000 against a duration of 60000 makes playMusic
                    // restart that book from 0.
                    if (books != null
                            && books.size() > position
                            && mBinder != null
                            && bookManager != null) {
                        Book book = books.get(position);
                        book.setBegin(mBinder.getProgress());
                        bookManager.updateBook(book);
                    }
                    // setPlayMode may already start the next track through resetMusic, which
                    // replaces mMediaPlayer, before the broadcast below goes out.
                    setPlayMode();
                    if (isContinue) {
                        sendBroadcast(new Intent("com.taltedex.reader.music.player.finish").putExtra("position", position));
                    } else {
                        sendBroadcast(new Intent("com.taltedex.reader.music.stop"));
                        bookPreferences.setVoicePlaying(false);
                    }
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mMediaPlayer = null;
                    return true;
                }
            });
            try {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(musicPath);
                // prepare is synchronous and blocks the calling thread until the file is ready or
                // fails.
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mMediaPlayer.release();
                mMediaPlayer = null;
                return;
            }

            Intent intent = new Intent("com.taltedex.reader.return.music.info");
            intent.putExtra("progress", mMediaPlayer.getDuration());
            intent.putExtra("currentPos", mMediaPlayer.getCurrentPosition());
            sendBroadcast(intent);
        }
    }

    /**
     * Saves the current offset only while playing, because getPlayPosition returns 0 otherwise and
     * would overwrite the stored offset with 0.
     */
    private void updateBook() {
        if (books != null && books.size() > position && mBinder != null && bookManager != null) {
            if (!mBinder.isPlaying()) {
                return;
            }
            Book book = books.get(position);
            book.setBegin(mBinder.getPlayPosition());
            bookManager.updateBook(book);
        }
    }

    /**
     * Picks the next index from playMode. With 5 books, list loop moves 4 to 0, random picks 0 to
     * 4, and single loop keeps the index. In order moves 4 to 5, which the bounds check clamps
     * back to 4 with isContinue false, so playback ends after the last book.
     */
    private void setPlayMode() {
        isContinue = true;
        if (playMode == 0) {
            if (position == books.size() - 1) {
                position = 0;
            } else {
                ++position;
            }
        } else if (playMode == 1) {
            // single loop: keep the same position
        } else if (playMode == 2) {
            position = (int) (Math.random() * books.size());
        } else if (playMode == 3) {
            if (position < books.size()) {
                ++position;
            }
        }

        if (position >= books.size()) {
            position = books.size() - 1;
            isContinue = false;
        } else if (position < 0) {
            position = 0;
            isContinue = false;
        } else {
            if (books != null && books.get(position) != null) {
                String musicPath = books.get(position).getBookPath();
                if (FileUtils.hasFile(musicPath)) {
                    mBinder.resetMusic(musicPath);
                } else if (playMode != 1 && hasAnyFile()) {
                    setPlayMode();
                } else {
                    isContinue = false;
                }
            }
        }
    }

    /**
     * Scans the whole playlist and stops at the first book whose file exists.
     */
    private boolean hasAnyFile() {
        for (Book book : books) {
            if (book != null && FileUtils.hasFile(book.getBookPath())) {
                return true;
            }
        }
        return false;
    }

    private class MyListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:

                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            isStopByPhone = true;
                            mMediaPlayer.pause();
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // 空闲状态
                    if (mMediaPlayer != null && isStopByPhone) {
                        isStopByPhone = false;
                        mMediaPlayer.start();
                    }
                    break;
            }
        }
    }

    /**
     * Each method acts on the service fields on the caller's thread. initMusic supplies the
     * playlist and BookManager that the saving paths need.
     */
    public class MyBinder extends Binder {

        /**
         * Replaces the playlist and index, then loads and starts the given file.
         */
        public void initMusic(Context context, String musicPath, int pos, List<Book> playlist) {
            position = pos;
            books = playlist;
            bookManager = new BookManager(context);
            initMediaPlayerFile(musicPath);
            playMusic(musicPath);
        }

        /**
         * Returns early while playing, so it never restarts a running track. Otherwise it seeks to
         * the book's saved offset, records the book's uuid as the voice book being read, and
         * starts.
         */
        public void playMusic(String path) {
            if (mMediaPlayer == null || mMediaPlayer.isPlaying()) {
                return;
            }
            if (books != null && books.size() > position) {
                Book book = books.get(position);
                if (book != null) {
                    if (book.getBegin() == mMediaPlayer.getDuration()) {
                        book.setBegin(0L);
                    }
                    mMediaPlayer.seekTo((int) book.getBegin());
                    bookPreferences.setReadingVoiceBook(book.getUuid());
                }
            }
            mMediaPlayer.start();
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i1) {
                }
            });
        }

        /**
         * An IllegalStateException from the player is treated as not playing.
         */
        public boolean isPlaying() {
            try {
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (IllegalStateException e) {

            }
            return false;
        }

        public void pauseMusic() {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            }
        }

        /**
         * The player is reset here, then released and rebuilt inside initMediaPlayerFile before
         * playback starts. nextMusic and previousMusic follow the same steps.
         */
        public void resetMusic(String musicPath) {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            }
            initMediaPlayerFile(musicPath);
            playMusic(musicPath);
        }

        /**
         * The position is saved first because it can no longer be read once the player is
         * released.
         */
        public void closeMedia() {
            updateBook();
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        public void nextMusic(String musicPath) {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            }
            initMediaPlayerFile(musicPath);
            playMusic(musicPath);
        }

        public void previousMusic(String path) {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            }
            initMediaPlayerFile(path);
            playMusic(path);
        }

        /**
         * Returns the total duration in milliseconds, not the elapsed time.
         */
        public int getProgress() {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getDuration();
            }
            return 0;
        }

        /**
         * Returns 0 while paused, so callers cannot tell a paused player apart from one at the
         * start.
         */
        public int getPlayPosition() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                return mMediaPlayer.getCurrentPosition();
            }

            return 0;
        }

        /**
         * Seeking also resumes a paused player.
         */
        public void seekToPositon(int msec) {
            if (mMediaPlayer == null) {
                return;
            }
            mMediaPlayer.seekTo(msec);
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        }

        public int getBooksPlayPosition() {
            return position;
        }

        public void setBooksPlayPosition(int pos) {
            position = pos;
        }

        public void cancelAlarm() {
            if (am != null && pendingIntent != null) {
                am.cancel(pendingIntent);
            }
        }

        /**
         * alarmTime is in milliseconds and is split into days, hours, minutes and seconds added to
         * now. For example, 3723000 gives 0 days, 1 hour, 2 minutes and 3 seconds. Milliseconds
         * below a whole second are dropped, and 0 only cancels the old alarm.
         */
        public void setAlarm(Context mContext, int alarmTime) {
            cancelAlarm();
            if (alarmTime == 0) {
                return;
            }
            am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

            Intent intent = new Intent("com.taltedex.reader.alarm.stop.music");

            int dayNum = alarmTime / (24 * 60 * 60 * 1000);
            int hourNum = (alarmTime - dayNum * (24 * 60 * 60 * 1000)) / (60
                    * 60 * 1000);
            int minuteNum = (alarmTime - dayNum
                    * (24 * 60 * 60 * 1000) - hourNum * (60 * 60 * 1000)) / (60 * 1000);
            int secondNum = (alarmTime - dayNum
                    * (24 * 60 * 60 * 1000) - hourNum * (60 * 60 * 1000) - minuteNum * (60 * 1000)) / 1000;

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, dayNum);//天
            calendar.add(Calendar.HOUR_OF_DAY, hourNum);//小时
            calendar.add(Calendar.MINUTE, minuteNum);//分钟
            calendar.add(Calendar.SECOND, secondNum);//秒

            // Request code 0 and the same action give a matching PendingIntent each time, which
            // cancelAlarm can cancel.
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);


            int currentapiVersion = 0;
            try {
                currentapiVersion = Build.VERSION.SDK_INT;
            } catch (Exception e) {
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                return;
            }

            // From KITKAT on, set may deliver late, so setExact keeps the stop time precise.
            if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                try {
                    am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } catch (Exception e) {

                }
            } else {
                try {
                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } catch (Exception e) {

                }
            }
        }

    }

    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The outgoing book's offset is saved before position moves to the new index.
            if (action.equals("com.taltedex.reader.music.reset")) {
                updateBook();
                String path = intent.getStringExtra("path");
                position = intent.getIntExtra("position", position);
                mBinder.resetMusic(path);
            } else if (action.equals("com.taltedex.reader.music.pause") || action.equals("com.taltedex.reader.alarm.stop.music")) {
                updateBook();
                mBinder.pauseMusic();
            } else if (action.equals("com.taltedex.reader.music.next") || action.equals("com.taltedex.reader.music.precious")) {
                updateBook();
                String path = intent.getStringExtra("path");
                position = intent.getIntExtra("position", position);
                mBinder.nextMusic(path);

                if (mMediaPlayer != null) {
                    Intent infoIntent = new Intent("com.taltedex.reader.return.music.info");
                    infoIntent.putExtra("progress", mMediaPlayer.getDuration());
                    infoIntent.putExtra("currentPos", mMediaPlayer.getCurrentPosition());
                    sendBroadcast(infoIntent);
                }
            } else if (action.equals("com.taltedex.reader.music.set.alarm")) {
                boolean isAlarmCurrent = intent.getBooleanExtra("isAlarmCurrent", false);
                if (isAlarmCurrent) {
                    // Sets the alarm for the time left in the track. For example, a duration of
                    // 600000 at 150000 gives 450000 ms. While paused, getPlayPosition returns 0,
                    // so the full duration is used.
                    mBinder.setAlarm(context, mBinder.getProgress() - mBinder.getPlayPosition());
                } else {
                    // The "min" extra goes straight to setAlarm, which reads it as milliseconds.
                    mBinder.setAlarm(context, intent.getIntExtra("min", 0));
                }
            } else if (action.equals("com.taltedex.reader.music.cancel.alarm")) {
                mBinder.cancelAlarm();
            } else if (action.equals("com.taltedex.reader.music.seek.to.positon")) {
                int pos = intent.getIntExtra("progress", 0);
                mBinder.seekToPositon(pos);
            } else if (action.equals("com.taltedex.reader.music.play.style")) {
                // Without the extra, the mode falls back to 3, in order.
                playMode = intent.getIntExtra("playMode", 3);
            } else if (action.equals("com.taltedex.reader.music.stop")) {
                mBinder.closeMedia();
            } else if (action.equals("com.taltedex.reader.music.player")) {
                intent.getIntExtra("position", 0);
                mBinder.playMusic(intent.getStringExtra("path"));
            } else if (action.equals("com.taltedex.reader.music.info") && mMediaPlayer != null) {
                // Replies with the same duration and position fields that initMediaPlayerFile
                // sends after a successful prepare.
                Intent infoIntent = new Intent("com.taltedex.reader.return.music.info");
                infoIntent.putExtra("progress", mMediaPlayer.getDuration());
                infoIntent.putExtra("currentPos", mMediaPlayer.getCurrentPosition());
                sendBroadcast(infoIntent);
            }

        }
    }

}
