/*
 * Shows a record-style playback screen for a list of books and drives a player that it reaches
 * only through broadcasts. initData reads the start index, total length and start offset from the
 * Intent and builds one Music per Book. It then sets up the seek bar and the disc and needle
 * animations, registers MyReceiver, and starts mRunnable, which asks for playback info once a
 * second while isPlaying; the reply updates the seek bar and labels. Prev, next, pause, seek,
 * catalogue picks and alarm choices change the shared position, isPlaying, beginPos, bookProgress
 * and alarm fields and send broadcasts. Counter counts the sleep alarm down on alarmText, and
 * onDestroy releases the timer, callbacks, receiver and dialogs.
 */
package com.taltedex.reader;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.taltedex.reader.activity.CustomBaseActivity;
import com.taltedex.reader.adapter.MusicAlarmAdapter;
import com.taltedex.reader.adapter.MusicCatalogueAdapter;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.Music;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.utils.BitmapUtil;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MusicPlayActivity extends CustomBaseActivity implements View.OnClickListener, MusicAlarmAdapter.OnRecyclerViewListener, MusicCatalogueAdapter.OnRecyclerViewListener {

    @BindView(R.id.back_img)
    ImageView backImg;
    @BindView(R.id.music_seekbar)
    SeekBar seekBar;
    @BindView(R.id.music_title_tv)
    TextView titleTv;
    @BindView(R.id.music_artist_tv)
    TextView artistTv;
    @BindView(R.id.music_current_tv)
    TextView currrentTv;
    @BindView(R.id.music_total_tv)
    TextView totalTv;
    @BindView(R.id.music_prev_imgv)
    ImageView prevImgv;
    @BindView(R.id.music_next_imgv)
    ImageView nextImgv;
    @BindView(R.id.music_disc_imagv)
    ImageView discImagv;
    @BindView(R.id.music_needle_imag)
    ImageView needleImagv;
    @BindView(R.id.music_pause_imgv)
    ImageView pauseImgv;
    @BindView(R.id.music_alarm_text)
    TextView alarmText;
    @BindView(R.id.catalogue_img)
    ImageView catalogueImg;

    /**
     * 1 means previous and 2 means next; setBtnMode reads it to choose the step direction and
     * which action to broadcast.
     */
    private int buttonWitch = 2;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_music;
    }

    /**
     * Labels for the alarm dialog; each index matches a case in onItemClick (0 turns the alarm
     * off, 1 waits for the end of the current item, 2 to 6 are fixed minutes).
     */
    String[] alarms = {"不开启", "播放完当前声音", "10分钟", "20分钟", "30分钟", "60分钟", "90分钟"};
    LinearLayoutManager linearLayoutManager;

    /**
     * Index into both musicList and books; it is kept in step with the catalogue highlight.
     */
    int position = 0;
    /**
     * Total length of the current item, in the milliseconds that formatTime and the alarm
     * countdown use; beginPos is the current position in the same unit.
     */
    int bookProgress = 100;
    int beginPos = 0;
    List<Book> books = new ArrayList<>();
    public List<Music> musicList = new ArrayList<>();
    BookPreferences bookPreferences;
    BookManager bookManager;
    /**
     * Every path that restarts the countdown cancels and nulls the old timer first, so only one
     * ticks at a time.
     */
    Counter countDownTimer;

    @Override
    protected void initData() {
        MyUtils.initWindows(MusicPlayActivity.this, 0);

        Intent intent = getIntent();
        position = intent.getIntExtra("position", 0);
        bookProgress = intent.getIntExtra("progress", 100);
        beginPos = intent.getIntExtra("beginPos", 0);
        // A null or empty list leaves nothing to play, so the activity closes before touching any
        // view.
        books = (List<Book>) getIntent().getSerializableExtra("books");

        if (books == null || books.size() == 0) {
            finish();
            return;
        }
        bookPreferences = new BookPreferences(this);
        bookManager = new BookManager(this);
        // Clearing first keeps musicList index-for-index with books, which the catalogue adapter
        // shows by the same position.
        musicList.clear();

        for (int i = 0; i < books.size(); i++) {
            Book mBook = books.get(i);
            Music music = new Music();
            music.title = mBook.getBookName();
            music.path = mBook.getBookPath();
            music.begin = mBook.getBegin();
            music.isPlaying = false;
            musicList.add(music);
        }
        // An index from the Intent outside the list also closes the screen; for example position 3
        // with three books.
        if (position < 0 || musicList.size() <= position) {
            finish();
            return;

        }
        music = musicList.get(position);
        // Creates objectAnimator and both needle animations, so it must run before musicStart or
        // musicStop, which use them.
        prevAndnextplaying(music);
        // The max is 1000 past the total so the thumb can be dragged beyond the end; with
        // bookProgress 60000 the max is 61000, and any beginPos at or above 60000 counts as
        // finished.
        seekBar.setMax(bookProgress + 1000);
        seekBar.setProgress(beginPos);
        currrentTv.setText(MyUtils.formatTime(beginPos));
        totalTv.setText(MyUtils.formatTime(bookProgress));
        // Starting exactly at the end shows the stopped state instead of playing.
        if (beginPos == bookProgress) {
            musicStop();
        } else {
            musicStart();
        }
        // The stored alarm is an absolute wall-clock time, so reopening resumes the rest; an alarm
        // due 90000 ms from now restarts a 90000 ms countdown.
        long alarmRemaining = bookPreferences.getVoiceAlarmTime() - System.currentTimeMillis();
        if (alarmRemaining > 0) {
            alarmTime = (int) alarmRemaining;
            alarmText.setText(MyUtils.formatTime(alarmTime));
            countDownTimer = new Counter(alarmTime, 1000);
            countDownTimer.start();
        } else {
            alarmText.setText(getResources().getString(R.string.done));
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user act here; setProgress from the receiver reports fromUser
                // false and so does not echo back as a seek.
                if (fromUser) {
                    // Removing before posting restarts polling at once without leaving two
                    // callback chains running.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.post(mRunnable);
                    beginPos = progress;

                    Intent intent = new Intent("com.taltedex.reader.music.seek.to.positon");
                    intent.putExtra("progress", beginPos);
                    sendBroadcast(intent);

                    if (beginPos >= bookProgress) {
                        musicStop();
                    } else {
                        musicStart();
                    }
                    // An end-of-current alarm is recomputed from the new position, clamped at
                    // zero; a total of 60000 with a seek to 45000 gives a 15000 ms alarm.
                    if (isAlarmCurrent && music != null) {

                        alarmTime = Math.max(bookProgress - beginPos, 0);
                        Intent alarmIntent = new Intent("com.taltedex.reader.music.set.alarm");
                        alarmIntent.putExtra("min", alarmTime);
                        alarmIntent.putExtra("progress", beginPos);
                        sendBroadcast(alarmIntent);
                        currrentTv.setText(MyUtils.formatTime(beginPos));

                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        // While paused, the remaining time is shown without ticking; the timer is
                        // started again only when playing.
                        if (!isPlaying) {
                            alarmText.setText(MyUtils.formatTime(alarmTime));
                        } else {
                            if (alarmTime != 0) {
                                countDownTimer = new Counter(alarmTime, 1000);
                                countDownTimer.start();
                            } else {
                                musicStop();
                                alarmText.setText(getResources().getString(R.string.done));
                            }
                        }
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Registers only once; hasReceiver lets onDestroy know it must unregister.
        if (innerReceiver == null) {
            hasReceiver = true;
            innerReceiver = new MyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.taltedex.reader.alarm.stop.music");
            intentFilter.addAction("com.taltedex.reader.music.player.finish");
            intentFilter.addAction("com.taltedex.reader.music.duration");
            intentFilter.addAction("com.taltedex.reader.return.music.info");
            intentFilter.addAction("com.taltedex.reader.music.stop");
            registerReceiver(innerReceiver, intentFilter);
        }
        // Starts the once-a-second info poll that keeps the seek bar in step with the player.
        mHandler.post(mRunnable);
    }

    @Override
    protected void initListener() {

    }

    private ObjectAnimator objectAnimator = null;
    private RotateAnimation needleDropAnimation = null;
    private RotateAnimation needleLiftAnimation = null;

    /**
     * Updates only the screen to the playing state and sends nothing; callers send any player
     * broadcast themselves.
     */
    private void musicStart() {
        isPlaying = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            objectAnimator.resume();
        }
        needleImagv.startAnimation(needleDropAnimation);
        pauseImgv.setImageResource(R.drawable.music_btn_pause);
    }

    /**
     * Screen-only counterpart of musicStart: pauses the disc, lifts the needle and shows the play
     * icon.
     */
    private void musicStop() {
        isPlaying = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            objectAnimator.pause();
        }
        needleImagv.startAnimation(needleLiftAnimation);
        pauseImgv.setImageResource(R.drawable.music_play_icon);
    }

    /**
     * Rebuilds the disc image and all three animations for the given item and syncs the title,
     * play icon and catalogue highlight. Each call replaces objectAnimator, which is why callers
     * pause or cancel the old one first. A missing file shows a toast and finishes the activity.
     */
    private void prevAndnextplaying(Music musicInfo) {
        if (musicInfo != null) {
            String path = musicInfo.path;
            File file = new File(path);
            if (file == null || !file.exists()) {
                ToastUtils.showToastShort(this, "该文件不存在");
                finish();
            }
            titleTv.setText(musicInfo.title);

            if (isPlaying) {
                pauseImgv.setImageResource(R.drawable.music_btn_pause);
            } else {
                pauseImgv.setImageResource(R.drawable.music_play_icon);
            }

            if (musicCatalogueAdapter != null) {
                musicCatalogueAdapter.setSelectedPos(position);
            }

            // The disc image is the default cover merged onto the disc background for every item.
            Bitmap cover = BitmapFactory.decodeResource(getResources(), R.drawable.default_img_1);
            Bitmap discBackground = BitmapFactory.decodeResource(getResources(), R.drawable.music_img_bg);
            Bitmap disc = BitmapUtil.mergeThumbnailBitmap(discBackground, cover);
            discImagv.setImageBitmap(disc);

            // One full turn every 8000 ms at constant speed, repeating without end.
            objectAnimator = ObjectAnimator.ofFloat(discImagv, "rotation", 0f, 360f);
            objectAnimator.setDuration(8000);
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.setRepeatCount(ValueAnimator.INFINITE); //-1表示无限循环
            objectAnimator.setRepeatMode(ValueAnimator.RESTART);
            objectAnimator.start();

            // The needle pivots at 30% of its width and 10% of its height and swings from -25 to 0
            // degrees over 500 ms after a 500 ms delay; fillAfter holds the final angle.
            needleDropAnimation = new RotateAnimation(-25, 0, RotateAnimation.RELATIVE_TO_SELF, 0.3f, RotateAnimation.RELATIVE_TO_SELF, 0.1f);
            needleDropAnimation.setDuration(500);
            needleDropAnimation.setInterpolator(new LinearInterpolator());
            needleDropAnimation.setRepeatCount(0);
            needleDropAnimation.setFillAfter(true);
            needleDropAnimation.setStartOffset(500);
            // Attached and cancelled at once, so nothing runs until musicStart or musicStop calls
            // startAnimation.
            needleImagv.setAnimation(needleDropAnimation);
            needleDropAnimation.cancel();

            needleLiftAnimation = new RotateAnimation(0, -25, RotateAnimation.RELATIVE_TO_SELF, 0.3f, RotateAnimation.RELATIVE_TO_SELF, 0.1f);
            needleLiftAnimation.setDuration(500);
            needleLiftAnimation.setInterpolator(new LinearInterpolator());
            needleLiftAnimation.setRepeatCount(0);
            needleLiftAnimation.setFillAfter(true);
            needleImagv.setAnimation(needleLiftAnimation);
            needleLiftAnimation.cancel();
        }

    }

    /**
     * Moves position according to playMode and buttonWitch, clamps it to the list, then broadcasts
     * the new item and refreshes the screen.
     */
    private void setBtnMode() {
        // Mode 0 wraps at both ends; with five items, next from index 4 goes to 0 and previous
        // from 0 goes to 4.
        if (playMode == 0) {
            if (position == musicList.size() - 1) {// 循环播放，如果当前是最后一首
                if (buttonWitch == 1) {// 上一曲
                    position--;
                } else if (buttonWitch == 2) {// 下一曲
                    position = 0;
                }
            } else if (position == 0) {
                if (buttonWitch == 1) {
                    position = musicList.size() - 1;
                } else if (buttonWitch == 2) {
                    position++;
                }
            } else {
                if (buttonWitch == 1) {
                    position--;
                } else if (buttonWitch == 2) {
                    position++;
                }
            }
        } else if (playMode == 1) {
            if (buttonWitch == 1) {
                position--;
            } else if (buttonWitch == 2) {
                position++;
            }
        } else if (playMode == 2) {
            // Mode 2 ignores the direction and picks a uniform index in [0, size).
            position = (int) (Math.random() * musicList.size());
        } else if (playMode == 3) {
            // Mode 3 steps by one in the pressed direction.
            if (buttonWitch == 1) {
                position--;
            } else {
                if (position < musicList.size()) {
                    position++;
                }
            }
        }

        // An overshoot is clamped, highlighted and reported with a toast, and returns without
        // broadcasting; in mode 1, next from index 4 of five gives 5, which becomes 4.
        if (position >= musicList.size()) {
            position = musicList.size() - 1;
            if (musicCatalogueAdapter != null) {
                musicCatalogueAdapter.setSelectedPos(position);
            }
            ToastUtils.showToastShort(this, "已经是最后一条");
            return;
        } else if (position < 0) {
            position = 0;
            if (musicCatalogueAdapter != null) {
                musicCatalogueAdapter.setSelectedPos(position);
            }
            ToastUtils.showToastShort(this, "已经是第一条");
            return;
        }
        // Restarts polling, since isPlaying was set true by the button handler.
        mHandler.post(mRunnable);

        if (musicCatalogueAdapter != null) {
            musicCatalogueAdapter.setSelectedPos(position);
        }
        Music musicInfo = musicList.get(position);
        titleTv.setText(musicInfo.title);

        // The action differs by direction; the same path and position go with either.
        if (buttonWitch == 1) {
            playMusic(musicInfo.path, "com.taltedex.reader.music.precious");
        } else {
            playMusic(musicInfo.path, "com.taltedex.reader.music.next");
        }

        // The spin is stopped before prevAndnextplaying replaces objectAnimator, and the needle
        // lifts while the new item loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            objectAnimator.pause();
        } else {
            objectAnimator.cancel();
        }

        needleImagv.startAnimation(needleLiftAnimation);
        prevAndnextplaying(musicInfo);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    @OnClick({R.id.music_prev_imgv, R.id.music_next_imgv, R.id.music_pause_imgv, R.id.back_img, R.id.catalogue_img, R.id.alarm_layout})
    public void onClick(View view) {
        switch (view.getId()) {
            // Hands isPlaying and position back to the caller as the result before closing.
            case R.id.back_img:
                Intent intent = new Intent();
                intent.putExtra("isPlaying", isPlaying);
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();

                break;

            case R.id.music_prev_imgv:
                // isPlaying is set first so prevAndnextplaying shows the pause icon and polling
                // keeps running.
                buttonWitch = 1;
                isPlaying = true;
                setBtnMode();
                break;

            case R.id.music_pause_imgv:
                // Pause path: tells the player, shows the stopped state and stops polling.
                if (isPlaying) {
                    sendBroadcast(new Intent("com.taltedex.reader.music.pause"));
                    musicStop();
                    mHandler.removeCallbacks(mRunnable);

                    // An end-of-current alarm is cancelled on both sides, and the label shows the
                    // remaining length without ticking.
                    if (isAlarmCurrent) {
                        sendBroadcast(new Intent("com.taltedex.reader.music.cancel.alarm"));
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        alarmText.setText(MyUtils.formatTime(bookProgress - seekBar.getProgress()));
                    }

                } else {
                    // Resume path: asks the player to play the current item's path.
                    Intent playIntent = new Intent("com.taltedex.reader.music.player");
                    playIntent.putExtra("path", musicList.get(position).path);
                    sendBroadcast(playIntent);

                    musicStart();
                    mHandler.post(mRunnable);

                    // Re-arms the end-of-current alarm with what is left; a total of 60000 with
                    // progress 20000 gives 40000 ms.
                    if (isAlarmCurrent) {
                        alarmTime = bookProgress - seekBar.getProgress();
                        Intent alarmIntent = new Intent("com.taltedex.reader.music.set.alarm");
                        alarmIntent.putExtra("min", alarmTime);
                        sendBroadcast(alarmIntent);

                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }

                        if (alarmTime != 0) {
                            countDownTimer = new Counter(alarmTime, 1000);
                            countDownTimer.start();
                        } else {
                            alarmText.setText(getResources().getString(R.string.done));
                        }
                    }
                }
                break;

            case R.id.music_next_imgv:
                buttonWitch = 2;
                isPlaying = true;
                setBtnMode();
                break;

            case R.id.catalogue_img:
                // The dialog is built once and reused, and scrolls to the current item when shown
                // again.
                if (catalogueDialog != null) {
                    catalogueDialog.show();
                    if (linearLayoutManager != null && recyclerView != null) {
                        MyUtils.MoveToPosition(linearLayoutManager, recyclerView, position);
                    }
                } else {
                    showCatalogueDialog();
                }
                break;

            case R.id.alarm_layout:

                if (alarmDialog != null) {
                    alarmDialog.show();
                } else {
                    showAlarmDialog();
                }
                break;

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks only the current item as playing; this relies on position being a valid index.
        for (Music musicInfo : musicList) {
            musicInfo.isPlaying = false;
        }
        musicList.get(position).isPlaying = true;

    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Releases the countdown, the pending poll, the receiver and any open dialog so nothing
        // calls back into this activity.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        mHandler.removeCallbacks(mRunnable);
        if (innerReceiver != null && hasReceiver) {
            unregisterReceiver(innerReceiver);
        }

        if (catalogueDialog != null && catalogueDialog.isShowing()) {
            catalogueDialog.dismiss();
        }

        if (alarmDialog != null && alarmDialog.isShowing()) {
            alarmDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        switch (keyCode) {
            // Back key behaves like back_img and returns the same result.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra("isPlaying", isPlaying);
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();
                consumed = false;
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }
        return consumed;
    }


    MyReceiver innerReceiver;
    boolean hasReceiver = false;

    /**
     * Handles the five actions registered in initData.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An alarm stop from elsewhere clears end-of-current mode and shows the stopped state
            // without broadcasting back.
            if (intent.getAction().equals("com.taltedex.reader.alarm.stop.music")) {
                isPlaying = false;
                isAlarmCurrent = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    objectAnimator.pause();
                }
                needleImagv.startAnimation(needleLiftAnimation);
                pauseImgv.setImageResource(R.drawable.music_play_icon);

            } else if (intent.getAction().equals("com.taltedex.reader.music.player.finish")) {
                buttonWitch = 2;
                isPlaying = true;
                // The service has already moved on by its play mode; the screen follows its track.
                position = intent.getIntExtra("position", position);
                // The old spin is cancelled before prevAndnextplaying replaces objectAnimator.
                objectAnimator.cancel();
                prevAndnextplaying(musicList.get(position));

            } else if (intent.getAction().equals("com.taltedex.reader.music.duration")) {

            } else if (intent.getAction().equals("com.taltedex.reader.music.stop")) {
                musicStop();
            } else if (intent.getAction().equals("com.taltedex.reader.return.music.info")) {
                // Reply to mRunnable's request; the max is recomputed as total plus 1000 to match
                // initData, and setProgress here reports fromUser false.
                beginPos = intent.getIntExtra("currentPos", beginPos);
                bookProgress = intent.getIntExtra("progress", bookProgress);

                seekBar.setMax(bookProgress + 1000);
                seekBar.setProgress(beginPos);

                currrentTv.setText(MyUtils.formatTime(beginPos));
                totalTv.setText(MyUtils.formatTime(bookProgress));
            }
        }
    }

    /**
     * Shared by the UI methods, mRunnable and Counter; mRunnable stops rescheduling once it turns
     * false.
     */
    boolean isPlaying = true;

    private Handler mHandler = new Handler();

    /**
     * Reschedules itself only while isPlaying, so a post is needed to start it again after a stop.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying) {
                sendBroadcast(new Intent("com.taltedex.reader.music.info"));
                long now = SystemClock.uptimeMillis();
                // Aligns the next run to the next whole second of uptime; at now 12345 the next
                // run is at 13000.
                long next = now + (1000 - now % 1000);
                mHandler.postAtTime(mRunnable, next);
            }
        }
    };

    //以下是闹铃功能
    int alarmTime = 0;
    int selectedPos = 0;
    boolean isAlarmCurrent = false;

    /**
     * Applies the alarm dialog choice: index 1 waits for the rest of the current item
     * (bookProgress minus progress), and indexes 2 to 6 are fixed, for example index 2 gives 10 *
     * 60 * 1000 = 600000 ms.
     */
    @Override
    public void onItemClick(int position) {
        alarmDialog.dismiss();
        selectedPos = position;
        isAlarmCurrent = false;
        if (position == 0) {
            alarmTime = 0;
        } else if (position == 1) {
            isAlarmCurrent = true;
            alarmTime = bookProgress - seekBar.getProgress();
        } else if (position == 2) {
            alarmTime = 10 * 60 * 1000;
        } else if (position == 3) {
            alarmTime = 20 * 60 * 1000;
        } else if (position == 4) {
            alarmTime = 30 * 60 * 1000;
        } else if (position == 5) {
            alarmTime = 60 * 60 * 1000;
        } else if (position == 6) {
            alarmTime = 90 * 60 * 1000;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Stores the absolute end time so initData can resume the countdown; for index 0 this is
        // the current time, so a later remaining value of zero or less shows done.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, alarmTime);
        bookPreferences.setVoiceAlarmTime(calendar.getTimeInMillis());

        // A nonzero alarm is sent to the player with its mode and counted down here; zero cancels
        // it on both sides.
        if (alarmTime != 0) {
            Intent intent = new Intent("com.taltedex.reader.music.set.alarm");
            intent.putExtra("min", alarmTime);
            intent.putExtra("isAlarmCurrent", isAlarmCurrent);
            sendBroadcast(intent);

            countDownTimer = new Counter(alarmTime, 1000);
            countDownTimer.start();
        } else {
            alarmText.setText(getResources().getString(R.string.done));
            sendBroadcast(new Intent("com.taltedex.reader.music.cancel.alarm"));
        }

    }

    Dialog alarmDialog;
    MusicAlarmAdapter alarmAdapter;

    /**
     * Builds the alarm dialog once, full width at the bottom of the screen, with the current
     * choice highlighted by selectedPos.
     */
    private void showAlarmDialog() {

        alarmDialog = new Dialog(this, R.style.alertDialog);// 创建Dialog并设置样式主题
        View contentView = LayoutInflater.from(this).inflate(R.layout.music_alarm_layout, null);
        alarmDialog.setContentView(contentView);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);

        alarmDialog.getWindow().setGravity(Gravity.BOTTOM);
        alarmDialog.getWindow().setWindowAnimations(R.style.setting_dialog_style);
        alarmDialog.show();
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        alarmAdapter = new MusicAlarmAdapter(this, alarms, selectedPos);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(alarmAdapter);
        alarmAdapter.setOnRecyclerViewListener(this);

        TextView cancelText = (TextView) contentView.findViewById(R.id.cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmDialog.dismiss();
            }
        });
    }

    /**
     * Plays the picked catalogue item through the reset action. An index at or beyond the list
     * size skips the broadcast and keeps the previous music object.
     */
    @Override
    public void catalogueOnItemClick(int position) {
        this.position = position;
        if (musicList.size() > position) {
            mHandler.post(mRunnable);
            music = musicList.get(position);
            titleTv.setText(music.title);
            playMusic(music.path, "com.taltedex.reader.music.reset");
        }

        isPlaying = true;
        // The spin is paused before prevAndnextplaying replaces objectAnimator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            objectAnimator.pause();
        }
        prevAndnextplaying(music);
        if (catalogueDialog != null) {
            catalogueDialog.dismiss();
        }
    }

    //以下是目录功能
    Dialog catalogueDialog;
    RecyclerView recyclerView;
    Music music = null;
    /**
     * Starts at mode 3; the catalogue dialog cycles 0, 1, 2, 3 and back to 0 and broadcasts each
     * change.
     */
    int playMode = 3;
    MusicCatalogueAdapter musicCatalogueAdapter;
    TextView playStyle;
    ImageView playStyleIcon;

    /**
     * Builds the catalogue dialog once, scrolled to the current item, with a play-mode label that
     * cycles on each tap.
     */
    private void showCatalogueDialog() {

        catalogueDialog = new Dialog(this, R.style.alertDialog);// 创建Dialog并设置样式主题
        View contentView = LayoutInflater.from(this).inflate(R.layout.music_catalogue_layout, null);
        catalogueDialog.setContentView(contentView);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);

        catalogueDialog.getWindow().setGravity(Gravity.BOTTOM);
        catalogueDialog.getWindow().setWindowAnimations(R.style.setting_dialog_style);
        catalogueDialog.show();

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        musicCatalogueAdapter = new MusicCatalogueAdapter(this, books, position);
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(musicCatalogueAdapter);
        musicCatalogueAdapter.setOnRecyclerViewListener(this);
        MyUtils.MoveToPosition(linearLayoutManager, recyclerView, position);

        playStyleIcon = (ImageView) contentView.findViewById(R.id.play_style_icon);
        playStyle = (TextView) contentView.findViewById(R.id.play_style);
        setPlayStyle(playMode);
        playStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (playMode == 0) {
                    playMode = 1;
                } else if (playMode == 1) {
                    playMode = 2;
                } else if (playMode == 2) {
                    playMode = 3;
                } else {
                    playMode = 0;
                }
                setPlayStyle(playMode);
                Intent intent = new Intent("com.taltedex.reader.music.play.style");
                intent.putExtra("playMode", playMode);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Sets the label and icon for the mode and shows it as a toast; modes 2 and 3 share one icon.
     * It also runs when the dialog is first built, so opening it shows a toast.
     */
    private void setPlayStyle(int playMode) {
        String st = "循环播放";
        if (playMode == 0) {
            st = "循环播放";
            playStyleIcon.setBackgroundResource(R.drawable.play_round_icon);
        } else if (playMode == 1) {
            st = "单曲循环";
            playStyleIcon.setBackgroundResource(R.drawable.play_single_icon);
        } else if (playMode == 2) {
            st = "随机播放";
            playStyleIcon.setBackgroundResource(R.drawable.play_random_icon);
        } else if (playMode == 3) {
            st = "顺序播放";
            playStyleIcon.setBackgroundResource(R.drawable.play_random_icon);
        }

        playStyle.setText(st);
        ToastUtils.showToastShort(MusicPlayActivity.this, st);
    }

    /**
     * Sends the current position field with the path, so callers set position before calling.
     */
    private void playMusic(String path, String action) {

        Intent intent = new Intent(action);
        intent.putExtra("path", path);
        intent.putExtra("position", position);
        sendBroadcast(intent);
    }

    /**
     * Updates alarmText every 1000 ms. On finish it marks the screen stopped, resets the alarm
     * choice to index 0 and broadcasts music.stop, which MyReceiver also listens for and answers
     * by calling musicStop.
     */
    public class Counter extends CountDownTimer {
        public Counter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            alarmText.setText(MyUtils.formatTime(millisUntilFinished));
        }

        @Override
        public void onFinish() {
            // With isPlaying false, mRunnable stops rescheduling at its next run.
            isPlaying = false;
            selectedPos = 0;
            alarmText.setText(getResources().getString(R.string.done));
            if (alarmAdapter != null) {
                alarmAdapter.setSelectedPos(0);
            }
            Intent intent = new Intent("com.taltedex.reader.music.stop");
            sendBroadcast(intent);

        }
    }
}
