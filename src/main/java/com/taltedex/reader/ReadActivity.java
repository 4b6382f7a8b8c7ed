/*
 * Hosts the book reading screen. It opens the Book passed in the launch intent on a background
 * thread through the shared PageFactory, shows pages in a PageWidget, and turns taps, volume keys,
 * a repeating timer Runnable and speech-finished broadcasts into page turns. Menu clicks all
 * funnel into onClick, which switches on the view id. A BroadcastReceiver relays battery, clock,
 * speech, alarm and music events, and one main-thread Handler serializes progress updates, timed
 * page turns, rest reminders and hiding the loading indicator. Reading aloud goes through the
 * binder of a bound AutoReadService, which stays null until the connection arrives. The flags
 * isShow, isSpeaking, autoScrollOpening and isDownloading decide which of these paths may act.
 */
package com.taltedex.reader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.activity.CustomBaseActivity;
import com.taltedex.reader.adapter.ReadContentAdapter;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.download.DownloadCallback;
import com.taltedex.reader.download.DownloadDispatcher;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.BookChapter;
import com.taltedex.reader.entities.BookMarks;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.Font;
import com.taltedex.reader.entities.PageFactory;
import com.taltedex.reader.entities.RestBean;
import com.taltedex.reader.font.FontsActivity;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.preferences.SettingSharePreference;
import com.taltedex.reader.service.AutoReadService;
import com.taltedex.reader.utils.BookUtils;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.BrightnessUtil;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.NetworkControl;
import com.taltedex.reader.utils.StringUtil;
import com.taltedex.reader.view.DragFloatActionButton;
import com.taltedex.reader.view.LoadingIndicatorView;
import com.taltedex.reader.view.PageWidget;
import com.taltedex.reader.view.dialog.ReadSettingDialog;
import com.wang.avi.indicators.BallSpinFadeLoaderIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.litepal.crud.DataSupport;

public class ReadActivity extends CustomBaseActivity {

    /**
     * 请求码：字体选择
     */
    public static final int REQUEST_FONT = 1001;
    /**
     * 请求码：更多
     */
    public static final int REQUEST_MORE = 1002;
    /**
     * 更新行距
     */
    public static final int RESULT_LINESPAC = 1003;

    /**
     * 搜索
     */
    public static final int REQUEST_ENTER_SEARCH = 1004;

    /**
     * Key of the intent extra that carries the Book. The same key is used when the book is passed
     * on to the search screen, and initData reads it with the same literal.
     */
    public static final String EXTRA_BOOK = "bookList";

    @BindView(R.id.bookpage)
    PageWidget bookpage;//阅读界面

    @BindView(R.id.rv_content)
    RecyclerView recyclerView;
    @BindView(R.id.tv_day_img)
    ImageView tv_day_img;
    @BindView(R.id.tv_night_img)
    ImageView tv_night_img;
    @BindView(R.id.bookpop_bottom_layout)
    LinearLayout bookpop_bottom;
    @BindView(R.id.rl_bottom)
    RelativeLayout rl_bottom;//上下菜单弹层
    @BindView(R.id.rl_read_bottom)
    LinearLayout rl_read_bottom;//语音底部
    @BindView(R.id.voice_seekbar)
    DiscreteSeekBar voiceSeekBar;
    @BindView(R.id.title_layout)
    RelativeLayout titleLayout;
    @BindView(R.id.action_add_bookmark)
    TextView addBookmark;

    /**
     * The one click handler for every menu view that the binder wires up; the branch is chosen by
     * the clicked view's id. Most branches also call hideReadSetting, so the menus close after an
     * action.
     */
    @OnClick({R.id.tv_directory, R.id.tv_dayornight, R.id.tv_setting, R.id.title_back,
            R.id.tv_stop_read, R.id.tv_progress_bt, R.id.action_read_book,
            R.id.search_bt,R.id.action_add_bookmark,
            R.id.alarm_close, R.id.alarm_min1, R.id.alarm_min2, R.id.alarm_min3, R.id.alarm_min4,
            R.id.male_voice, R.id.female_voice})
    public void onClick(View view) {
        switch (view.getId()) {
            // Reading aloud needs the offline text data file under path. Without that file, the
            // user is offered a download instead, and reading then starts from the download
            // callback.
            case R.id.action_read_book:
                //没有离线语音包时先下载
                Boolean hasFlie = FileUtils.hasFile(path + "/bd_etts_text.dat");
                if (hasFlie) {
                    // With isSpeaking set, touch and volume-key page turns stand aside, so speech
                    // drives the paging through the speech-finished broadcast.
                    isSpeaking = true;
                    if (mMyBinder != null)
                        mMyBinder.initSpeech(this, pageFactory.getCurrentPage().getLineToString());

                    // Any pending rest reminder is dropped while reading aloud; the stop-reading
                    // button arms it again.
                    mHandler.removeMessages(Constant.REMIND_REST_FLAG);

                } else {
                    speechOffileDialog();
                }
                hideReadSetting();
                break;
            case R.id.tv_directory:
                Intent intent = new Intent(this, MarkActivity.class);
                startActivity(intent);
                hideReadSetting();
                break;
            case R.id.tv_dayornight:
                changeDayOrNight();
                break;
            case R.id.tv_setting:
                hideReadSetting();
                mSettingDialog.setShowType(false, false);
                mSettingDialog.show();
                break;
            // Leaving stops speech and the timed page-turn task first, so neither keeps running
            // against a closing screen. While voice files are still downloading, back() asks for
            // confirmation instead of finishing right away.
            case R.id.title_back:

                if (isSpeaking) {
                    isSpeaking = false;
                    if (mMyBinder != null)
                        mMyBinder.stopRead();
                }

                if (task != null && mHandler != null) {
                    mHandler.removeCallbacks(task);
                }
                if(isDownloading){
                    back();
                }else{
                    Intent resultIntent = new Intent();
                    // moveToGroup tells the calling screen whether the book was moved to the
                    // finished group during this visit.
                    resultIntent.putExtra("moveToGroup", moveToGroup);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }

                break;
            case R.id.tv_stop_read:

                // 关闭播放功能
                if (restTime != 0) {
                    // restTime is in milliseconds; this arms again the rest reminder that was
                    // cleared when speech started.
                    mHandler.sendEmptyMessageDelayed(Constant.REMIND_REST_FLAG, restTime);
                }

                isSpeaking = false;
                mMyBinder.stopRead();
                hideReadSetting();
                break;

            case R.id.tv_progress_bt:
                hideReadSetting();
                mSettingDialog.setShowType(false, true);
                mSettingDialog.show();
                break;

            case R.id.search_bt:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                searchIntent.putExtra(EXTRA_BOOK, book);
                searchIntent.putExtra("bookLen",pageFactory.getBookLen());
                startActivityForResult(searchIntent, REQUEST_ENTER_SEARCH);
                hideReadSetting();
                break;
            case R.id.action_add_bookmark:
                // When the current page is marked, the click removes its bookmark. The first
                // stored mark for this book whose begin offset lies within the page's begin..end
                // range is deleted. For example, on a page spanning 1200..1850 with marks at 900
                // and 1300, the mark at 1300 is deleted.
                if (pageFactory != null && pageFactory.isMarked) {
                    addBookmark.setBackgroundResource(R.drawable.book_mark_icon);
                    bookMarksList = DataSupport.where("bookpath = ?",
                            pageFactory.getBookPath()).find(BookMarks.class);
                    int id = -1;
                    if (bookMarksList != null && bookMarksList.size() > 0) {
                        long begin = pageFactory.getCurrentPage().getBegin();
                        long end = pageFactory.getCurrentPage().getEnd();
                        for (BookMarks bookmark : bookMarksList) {
                            long beginOne = bookmark.getBegin();
                            if (beginOne <= end && beginOne >= begin) {
                                id = bookmark.getId();
                                break;
                            }
                        }
                    }
                    // id stays -1 when no mark falls inside the page range, and then nothing is
                    // deleted.
                    if (id != -1) {
                        DataSupport.delete(BookMarks.class, id);
                        pageFactory.updateMarks();
                    }
                } else {

                    // Otherwise a mark keyed by the page's begin offset is added. A query on book
                    // path and begin finds an existing mark first, and the break then leaves the
                    // switch without saving a second one.
                    addBookmark.setBackgroundResource(R.drawable.book_marked_icon);
                    if (pageFactory != null && pageFactory.getCurrentPage() != null) {
                        List<BookMarks> bookMarksList = DataSupport.where(
                                "bookpath = ? and begin = ?",
                                pageFactory.getBookPath(),
                                pageFactory.getCurrentPage().getBegin() + "").find(BookMarks.class);
                        if (!bookMarksList.isEmpty()) {
                            Toast.makeText(this, "该书签已存在", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        BookMarks bookMarks = new BookMarks();
                        // The stored text is the page's lines joined with no separator between
                        // them.
                        String line = "";
                        for (String s : pageFactory.getCurrentPage().getLines()) {
                            line += s;
                        }

                        try {
                            bookMarks.setTime(Calendar.getInstance().getTimeInMillis());
                            bookMarks.setBegin(pageFactory.getCurrentPage().getBegin());
                            bookMarks.setText(line);
                            bookMarks.setChapter(pageFactory.getCharterName());
                            bookMarks.setBookpath(pageFactory.getBookPath());
                            bookMarks.save();
                            pageFactory.updateMarks();
                            Toast.makeText(this, "书签添加成功", Toast.LENGTH_SHORT).show();
                        } catch (SQLException e) {
                            Toast.makeText(this, "该书签已存在", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(this, "添加书签失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                break;
            // The five alarm buttons map to the values 0, 15, 30, 60 and 90. The same value goes
            // to updateAlarmUI to highlight the choice and to the service's setAlarm, and 0 stands
            // for off.
            case R.id.alarm_close:
                mMyBinder.setAlarm(this, 0);
                updateAlarmUI(0);
                hideReadSetting();
                break;
            case R.id.alarm_min1:
                updateAlarmUI(15);
                hideReadSetting();
                mMyBinder.setAlarm(this, 15);
                break;
            case R.id.alarm_min2:
                updateAlarmUI(30);
                hideReadSetting();
                mMyBinder.setAlarm(this, 30);
                break;
            case R.id.alarm_min3:
                updateAlarmUI(60);
                hideReadSetting();
                mMyBinder.setAlarm(this, 60);
                break;
            case R.id.alarm_min4:
                updateAlarmUI(90);
                hideReadSetting();
                mMyBinder.setAlarm(this, 90);
                break;
            case R.id.male_voice:
                // Voice type 1 is male and 0 is female, matching the color setup in initData. The
                // selected button gets the accent color, and the service receives the switch
                // together with the current page text.
                config.setVoiceType(1);
                maleVoice.setTextColor(getResources().getColor(R.color.colorAccent));
                femaleVoice.setTextColor(getResources().getColor(R.color.white));

                mMyBinder.setMaleVoice(this, pageFactory.getCurrentPage().getLineToString());
                break;
            case R.id.female_voice:
                config.setVoiceType(0);
                maleVoice.setTextColor(getResources().getColor(R.color.white));
                femaleVoice.setTextColor(getResources().getColor(R.color.colorAccent));
                mMyBinder.setFemaleVoice(this, pageFactory.getCurrentPage().getLineToString());
                break;
        }
    }


    /**
     * 获取当前可操作的activity layout资源
     *
     * @return R.layout.xxx
     */
    @Override
    public int getLayoutRes() {
        return R.layout.activity_read_layout;
    }

    /**
     * True while the reading menus are open. Touch page turns are refused while it is set, and
     * onResume then leaves the system UI visible.
     */
    private Boolean isShow = false;

    /**
     * Read from config in initDayOrNight and flipped by changeDayOrNight; the flipped value is
     * saved to config at once.
     */
    private Boolean mDayOrNight;// true 为白天， false为夜晚，

    /**
     * 电子书放话
     */
    private boolean isSpeaking = false;

    private LinearLayoutManager mLinearLayoutManager;
    private ReadContentAdapter mReadContentAdapter;
    private long lastOnClickTime;
    /**
     * Time window in milliseconds used to tell a single tap from a double tap on the scrolling
     * list. A center tap is acted on only after this delay.
     */
    private long doubleOnClickConfirmTime = 200;
    /**
     * Raw screen coordinates of the last touch on the scrolling list. The touch listener records
     * them so the click listener can tell which band was tapped.
     */
    private float pointX, pointY;
    /**
     * 屏幕宽度
     */
    private int mScreenWidth = 0;// 屏幕宽度（像素）
    /**
     * 屏幕高度
     */
    private int mScreenHeight = 0;// 屏幕高度（像素）

    /**
     * True while timed page turning runs. It also stops the clock refresh on time ticks and
     * cancels a delayed center-tap menu toggle.
     */
    private boolean autoScrollOpening = false;


    BookPreferences bookPreferences;

    /**
     * 电量、时间、语音朗读、定时及音乐播放的广播
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Battery level and clock are drawn by the page factory only in page-turn modes, so
            // slide mode skips both updates.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                if (pageMode != Config.PAGE_MODE_SLIDE) {
                    pageFactory.updateBattery(level);
                }
            } else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                if (!autoScrollOpening && pageMode != Config.PAGE_MODE_SLIDE) {
                    pageFactory.updateTime();
                }
            } else if (intent.getAction().equals("com.taltedex.reader.speech.finish")) {
                // Speech has finished the current page. The page advances, and the turn is
                // animated unless the end is reached. Then either the new page is spoken, or, at
                // the last page, speaking stops and the finish handling runs unless the book is
                // already in group 2.
                pageFactory.nextPage();
                if (!pageFactory.islastPage()) {
                    bookpage.setNextPageXY();
                    bookpage.setNextPageAnimation();
                }
                if (pageFactory.islastPage()) {
                    isSpeaking = false;
                    if (book.getGroupId() != 2) {
                        if (moveToGroup) {
                            Toast.makeText(ReadActivity.this, "恭喜您，您已经阅读完了", Toast.LENGTH_SHORT).show();
                        } else {
                            finishDialog();
                        }
                    }
                } else {
                    isSpeaking = true;
                    mMyBinder.speak(pageFactory.getCurrentPage().getLineToString());
                }
            } else if (intent.getAction().equals("com.taltedex.reader.speech.fial")) {
                // A speech failure only clears the flag; the page is not advanced.
                isSpeaking = false;
            } else if (intent.getAction().equals("com.taltedex.reader.alarm.stop.speech")) {
                // The service alarm has run out: reading stops and the alarm buttons show the off
                // state.
                isSpeaking = false;
                mMyBinder.stopRead();
                updateAlarmUI(0);
            } else if (intent.getAction().equals("com.taltedex.reader.music.player")) {
                // The floating music button follows the player broadcasts: it is shown while music
                // plays and hidden on pause or stop. The null checks cover the field having been
                // cleared.
                if (dragFloatActionButton != null) {
                    dragFloatActionButton.setVisibility(View.VISIBLE);
                }
            } else if (intent.getAction().equals("com.taltedex.reader.music.pause")
                    || intent.getAction().equals("com.taltedex.reader.music.stop")) {
                if (dragFloatActionButton != null) {
                    dragFloatActionButton.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Sets up the screen in this order: service binding, screen metrics and tap bands, the shared
     * config and page factory, the storage path, broadcast registration and brightness. Then, only
     * if a Book came in the intent, it prepares the views, starts the background open and arms the
     * rest reminder. Without a Book, only the first part runs.
     */
    @Override
    protected void initData() {
        // Hardware layers are turned off for API levels 14 to 18 only, so the page widget draws in
        // software there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            bookpage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        autoReadServiceIntent = new Intent(this, AutoReadService.class);
        // Binding is asynchronous: mMyBinder stays null until onServiceConnected runs, which is
        // why several speech calls check it first.
        bindService(autoReadServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        mScreenWidth = metric.widthPixels;  // 屏幕宽度（像素）
        mScreenHeight = metric.heightPixels;  // 屏幕高度（像素）
        // The middle half of the screen height is the band whose taps open or close the menus in
        // the scrolling list. For example, a screen 1920 px tall gives 480 to 1440.
        settingOnClickValidFrom = mScreenHeight / 4;
        settingOnClickValidTo = mScreenHeight / 4 * 3;
        bookManager = new BookManager(this);
        mSettingDialog = new ReadSettingDialog(this);
        config = Config.getInstance();
        pageMode = config.getPageMode();
        pageFactory = PageFactory.getInstance();
        pageFactory.changeTypeface(config.getTypeface());
        // 获取书籍保存路径
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            // The voice-file check in onClick and the downloads both use this directory: the app's
            // external files directory when storage is mounted, internal files otherwise.
            path = this.getExternalFilesDir("").getAbsolutePath();

        } else {
            path = this.getFilesDir().getAbsolutePath();
        }
        IntentFilter mfilter = new IntentFilter();
        mfilter.addAction(Intent.ACTION_BATTERY_CHANGED);  //监听电池变化
        mfilter.addAction(Intent.ACTION_TIME_TICK);  //监听时间变化
        mfilter.addAction("com.taltedex.reader.speech.finish");
        mfilter.addAction("com.taltedex.reader.speech.fial");
        mfilter.addAction("com.taltedex.reader.alarm.stop.speech");
        mfilter.addAction("com.taltedex.reader.music.pause");
        mfilter.addAction("com.taltedex.reader.music.player");
        mfilter.addAction("com.taltedex.reader.music.stop");
        mfilter.addAction("open.book");
        //在onDestory方法中销毁広播。
        registerReceiver(myReceiver, mfilter);
        WindowManager manage = getWindowManager();
        Display display = manage.getDefaultDisplay();
        Point displaysize = new Point();
        display.getSize(displaysize);
        screenWidth = displaysize.x;
        screenHeight = displaysize.y;
        MyUtils.hideSystemUI(this);
        // Brightness comes from the saved setting unless the user chose to follow the system
        // level.
        if (!config.isSystemLight()) {
            BrightnessUtil.setBrightness(this, config.getLight());
        } else {
            BrightnessUtil.setBrightness(this, BrightnessUtil.getScreenBrightness(this));
        }
        bookPreferences = new BookPreferences(this);
        bookUtils = new BookUtils(this);//书籍索引
        book = (Book) getIntent().getSerializableExtra("bookList");
        if (book != null) {
            bookpage.setPageMode(config.getPageMode());
            pageFactory.setPageWidget(bookpage);

            // The chapter list is reused and cleared rather than replaced, because an existing
            // adapter holds this same list instance.
            if (bookChapters == null) {
                bookChapters = new ArrayList<>();
            }
            bookChapters.clear();
            // The page widget is the visible reader here; the list view is only prepared and stays
            // hidden.
            recyclerView.setVisibility(View.GONE);
            bookpage.setVisibility(View.VISIBLE);
            book.setOpenDate(Calendar.getInstance().getTimeInMillis());

            if (mReadContentAdapter == null) {
                mLinearLayoutManager = new LinearLayoutManager(this);
                mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(mLinearLayoutManager);
                mReadContentAdapter = new ReadContentAdapter(this, bookChapters, book);
                initReadViewOnClick();
                recyclerView.setAdapter(mReadContentAdapter);
                final int bgType = config.getBookBgType();
                // Background types 0, 1 and 3 use drawables. Any other value, 2 included, becomes
                // a plain color from MyUtils.getBgColor.
                if (bgType == 0) {
                    recyclerView.setBackgroundResource(R.drawable.book_bg_1);
                } else if (bgType == 1) {
                    recyclerView.setBackgroundResource(R.drawable.book_bg_2);
                } else if (bgType == 3) {
                    recyclerView.setBackgroundResource(R.drawable.book_bg_3);
                } else {
                    recyclerView.setBackgroundColor(MyUtils.getBgColor(this, config.getBookBgType()));
                }

            } else {
                mReadContentAdapter.notifyDataSetChangedBySetting();
            }

            loadingIndicatorView.setIndicator(new BallSpinFadeLoaderIndicator());
            loadingIndicatorView.hide();
            loadingIndicatorView.setVisibility(View.GONE);

            // The book is opened off the main thread. Only a failure is brought back to the UI
            // thread, as a toast; progress from the factory reaches the UI through mHandler.
            new Thread() {
                @Override
                public void run() {
                    try {
                        pageFactory.openBook(book);
                    } catch (IOException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ReadActivity.this, "打开电子书失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }.start();

            // initDayOrNight reads config, which was assigned above.
            initDayOrNight();

            // The alarm buttons always start in the off state on entry.
            updateAlarmUI(0);

            if (config.getVoiceType() == 1) {
                maleVoice.setTextColor(getResources().getColor(R.color.colorAccent));
                femaleVoice.setTextColor(getResources().getColor(R.color.white));
            } else {
                maleVoice.setTextColor(getResources().getColor(R.color.white));
                femaleVoice.setTextColor(getResources().getColor(R.color.colorAccent));
            }

            //判断是否在放语音
            boolean isPlaying = bookPreferences.getVoicePlaying();
            // The music button starts from the saved playing state; later changes come through the
            // music broadcasts.
            if (isPlaying) {
                dragFloatActionButton.setVisibility(View.VISIBLE);
            } else {
                dragFloatActionButton.setVisibility(View.GONE);
            }
            dragFloatActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the music button asks the music player, by broadcast, to open its
                    // player.
                    sendBroadcast(new Intent("com.taltedex.reader.open.music.play"));
                }

            });

            // The reminder is cleared before being armed again, so only one can be pending.
            // restTime is the saved rest interval in milliseconds, and 0 means no reminder.
            mHandler.removeMessages(Constant.REMIND_REST_FLAG);
            //定时休息
            String rest = SettingSharePreference.getRest(this);
            restTime = RestBean.getRestTime(rest);
            if (restTime != 0) {
                mHandler.sendEmptyMessageDelayed(Constant.REMIND_REST_FLAG, restTime);
            }

        }

    }

    /**
     * 定时休息间隔（毫秒）
     **/
    long restTime = 0;

    /**
     * Vertical bounds of the middle tap band, set in initData from the screen height.
     */
    private float settingOnClickValidFrom;
    private float settingOnClickValidTo;
    private int screenHeight;
    private int screenWidth;


    /**
     * Installs callbacks on the settings dialog, the page factory and the page widget. It uses
     * mSettingDialog, pageFactory and bookpage, so initData must have run first.
     */
    @Override
    protected void initListener() {
        // Cancelling the settings dialog also closes the menus and hides the system UI.
        mSettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideReadSetting();
            }
        });
        mSettingDialog.setSettingListener(new ReadSettingDialog.SettingListener() {
            @Override
            public void changeSystemBright(Boolean isSystem, float brightness) {
                if (!isSystem) {
                    BrightnessUtil.setBrightness(ReadActivity.this, brightness);
                } else {
                    BrightnessUtil.setBrightness(ReadActivity.this, BrightnessUtil.getScreenBrightness(ReadActivity.this));
                }
            }

            @Override
            public void changeFontSize(int fontSize) {
                pageFactory.changeFontSize(ReadActivity.this,fontSize);
            }

            // The font screen picks the font, and onActivityResult applies it, so the dialog is
            // closed before the screen is started.
            @Override
            public void changeTypeFace(Typeface typeface) {
                mSettingDialog.dismiss();
                Intent intent = new Intent(ReadActivity.this, FontsActivity.class);
                startActivityForResult(intent, REQUEST_FONT);
            }

            @Override
            public void changeBookBg(int type) {
                pageFactory.changeBookBg(type);
            }

            // Any page-mode change shows the page widget and hides the list. The stored pageMode
            // also steers the receiver and onActivityResult.
            @Override
            public void changePageMode(int pagemode) {
                pageMode = pagemode;
                recyclerView.setVisibility(View.GONE);
                bookpage.setVisibility(View.VISIBLE);
                bookpage.setPageMode(pageMode);
            }

            // Turning timed paging on schedules task after (60 - speed) seconds. For example,
            // speed 45 turns a page every 15 seconds. Turning it off closes the menus and removes
            // the pending task.
            @Override
            public void autoScroll(boolean autoScroll) {
                mSettingDialog.dismiss();
                autoScrollOpening = autoScroll;
                if (autoScrollOpening) {
                    mHandler.postDelayed(task, (60 - config.getAutoScrollSpeed()) * 1000);
                } else {
                    hideReadSetting();

                    autoScrollOpening = false;
                    mHandler.removeCallbacks(task);
                }
            }

            // A speed change drops the pending turn and schedules the next one from now with the
            // new interval.
            @Override
            public void changeSpeedState(boolean speedUp) {
                mHandler.removeCallbacks(task);
                mHandler.postDelayed(task, (60 - config.getAutoScrollSpeed()) * 1000);
            }

            @Override
            public void preChapter(boolean isPre) {
                if (isPre) {
                    pageFactory.preChapter();
                } else {
                    pageFactory.nextChapter();
                }

            }

            @Override
            public void more() {
                mSettingDialog.dismiss();
                Intent moreIntent = new Intent(ReadActivity.this, SettingMoreActivity.class);
                startActivityForResult(moreIntent, REQUEST_MORE);
            }

            @Override
            public void changeProgress(float pro) {
                pageFactory.changeProgress(pro);
            }
        });

        pageFactory.setPageEvent(new PageFactory.PageEvent() {
            // The factory's progress is handed to mHandler, which updates the dialog's seek bar
            // and the service on the main thread.
            @Override
            public void changeProgress(float progress) {
                Message message = new Message();
                message.what = MESSAGE_CHANGEPROGRESS;
                message.obj = progress;
                mHandler.sendMessage(message);
            }

            @Override
            public void getBookSuccess(boolean isSuccess) {
                if (loadingIndicatorView != null) {

                }
            }
        });
        bookpage.setTouchListener(new PageWidget.TouchListener() {

            // A center tap on the page opens the settings dialog in its timed-paging layout while
            // timed paging runs. Otherwise it toggles the menus, and when opening them sets the
            // bookmark icon from the page's marked state.
            @Override
            public void center() {
                if (autoScrollOpening) {
                    hideReadSetting();
                    mSettingDialog.setShowType(true, false);
                    mSettingDialog.show();
                } else {
                    if (isShow) {
                        hideReadSetting();
                    } else {
                        showReadSetting();

                        if (pageFactory.isMarked) {
                            addBookmark.setBackgroundResource(R.drawable.book_marked_icon);
                        } else {
                            addBookmark.setBackgroundResource(R.drawable.book_mark_icon);
                        }
                    }
                }
            }

            @Override
            public Boolean prePage() {
                Boolean bPrePage = false;
                if (!isShow && !isSpeaking) {
                    pageFactory.prePage();
                    if (pageFactory.isfirstPage()) {
                        bPrePage = false;
                    }else{
                        bPrePage = true;
                    }
                }
                return bPrePage;

            }

            @Override
            public Boolean nextPage() {
                Boolean bNextPage = false;
                if (!isShow && !isSpeaking) {
                    pageFactory.nextPage();
                    if (pageFactory.islastPage()) {
                        if (book.getGroupId() != 2) {
                            if (moveToGroup) {
                                Toast.makeText(ReadActivity.this, "恭喜您，您已经阅读完了", Toast.LENGTH_SHORT).show();
                            } else {
                                finishDialog();
                            }
                        }
                        bNextPage = false;

                    }else{
                        bNextPage = true;
                    }
                }
                return bNextPage;
            }

            @Override
            public void cancel() {
                pageFactory.cancelPage();
            }


        });
    }

    /**
     * 完本弹层提示
     */
    private void finishDialog() {
        // Shown only for books not already in group 2. Confirming stores group 2 through
        // BookManager and sets moveToGroup; later end-of-book events then show a toast instead of
        // the dialog again.
        if (book != null && book.getGroupId() != 2)
            new AlertDialog.Builder(this)
                    .setMessage("恭喜您已阅读完，是否将该书移到已阅读分组？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (book != null) {
                        book.setGroupId(2L);
                        bookManager.updateBook(book);
                        moveToGroup = true;
                    }

                }
            }).setCancelable(true).show();
    }

    /**
     * Scales the width from full to zero around the center while the height stays fixed, which
     * flips an icon edge-on; growAnimation below is the reverse.
     */
    private ScaleAnimation shrinkAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private ScaleAnimation growAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * Sent back to the calling screen in the result intent whenever this screen closes normally.
     */
    boolean moveToGroup = false;

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // The system bars stay visible while the menus are open.
        if (!isShow) {
            MyUtils.hideSystemUI(this);
        }
        if (mMyBinder != null) {
            mMyBinder.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Teardown: factory state, the receiver, timers and all handler messages, the service
        // binding and, if a voice download is still running, each known file is stopped and
        // deleted.
        super.onDestroy();
        pageFactory.clear();
        bookpage = null;
        // 广播注销
        unregisterReceiver(myReceiver);
        isSpeaking = false;
        if(task!=null &&  mHandler !=null){
            mHandler.removeCallbacks(task);
        }
        if (mHandler != null) {
            // Removing all callbacks and messages also drops the pending rest reminder and any
            // queued page turns.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mMyBinder != null) {
            mMyBinder.onDestroy();
        }
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }

        // A download still running at this point would leave partial files, so each path that has
        // been set is stopped and deleted.
        if(isDownloading){
            //进行删除
            if(!StringUtil.isNullOrEmpty(femalePath)){
                DownloadDispatcher.getInstance().stopDownLoad(femalePath);
                FileUtils.deleteFile(this,femalePath);
            }

            if(!StringUtil.isNullOrEmpty(malePath)){
                DownloadDispatcher.getInstance().stopDownLoad(malePath);
                FileUtils.deleteFile(this,malePath);
            }

            if(!StringUtil.isNullOrEmpty(textPath)){
                DownloadDispatcher.getInstance().stopDownLoad(textPath);
                FileUtils.deleteFile(this,textPath);
            }

        }
    }

    /**
     * Back always stops speech. It then closes the open menus or the settings dialog and returns;
     * only when neither is open does it leave the screen. Volume keys turn pages, except while
     * speaking, when the key is reported as not consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSpeaking) {
                isSpeaking = false;

                if (mMyBinder != null)
                    mMyBinder.stopRead();

            }
            if (isShow) {
                hideReadSetting();
                isConsumed = true;
                return isConsumed;
            } else if (mSettingDialog != null && mSettingDialog.isShowing()) {
                mSettingDialog.dismiss();
                isConsumed = true;
                return isConsumed;
            }
            // Same exit as the title back button: confirmation during a download, otherwise finish
            // with the moveToGroup result.
            if(isDownloading){
                back();
            }else{
                Intent intent = new Intent();
                intent.putExtra("moveToGroup", moveToGroup);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { //上一页
            if (isSpeaking) {
                isConsumed = false;
            } else {
                isConsumed = true;
                pageFactory.prePage();
                if (!pageFactory.isfirstPage()) {
                    bookpage.setPrePageXY();
                    bookpage.setPrePageAnimation();
                }
            }
            return isConsumed;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (isSpeaking) {
                isConsumed = false;
            } else {
                isConsumed = true;
                pageFactory.nextPage();
                if (!pageFactory.islastPage()) {
                    bookpage.setNextPageXY();
                    bookpage.setNextPageAnimation();
                } else {
                    if (book.getGroupId() != 2) {
                        if (moveToGroup) {
                            Toast.makeText(this, "恭喜您，您已经阅读完了", Toast.LENGTH_SHORT).show();
                        } else {
                            finishDialog();
                        }
                    }
                }
            }
            return isConsumed;
        }
        // Any other key keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirmation shown when leaving during a voice download. When textPath is set, confirming
     * stops the text-data download and deletes all three files, then finishes with the same result
     * as a normal exit. Cancel leaves everything running.
     */
    private void back() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage("您正在下载离线语音包，退出将停止下载");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!StringUtil.isNullOrEmpty(textPath)) {
                    DownloadDispatcher.getInstance().stopDownLoad(textPath);
                    FileUtils.deleteFile(ReadActivity.this,textPath);
                    FileUtils.deleteFile(ReadActivity.this,femalePath);
                    FileUtils.deleteFile(ReadActivity.this,malePath);
                }
                Intent intent = new Intent();
                intent.putExtra("moveToGroup", moveToGroup);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.show();
    }

    /**
     * 日夜间背景图片初始化
     */

    public void initDayOrNight() {
        // Shows the icon for the current mode and wires the flip. The shrink on the visible icon
        // ends by growing the other icon and swapping visibility, and only when the grow ends is
        // the new mode applied to the pages.
        mDayOrNight = config.getDayOrNight();
        if (mDayOrNight) {
            tv_day_img.setVisibility(View.VISIBLE);
            tv_night_img.setVisibility(View.GONE);
        } else {
            tv_day_img.setVisibility(View.GONE);
            tv_night_img.setVisibility(View.VISIBLE);
        }
        // Each half of the flip lasts 300 ms, so a full switch takes 600 ms.
        shrinkAnimation.setDuration(300);
        growAnimation.setDuration(300);
        shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The icon that was visible when the shrink ended is the one to hide; the other
                // one grows in.
                if (tv_day_img.getVisibility() == View.VISIBLE) {
                    tv_day_img.setAnimation(null);
                    tv_night_img.startAnimation(growAnimation);
                    nightImgShow();
                } else {
                    tv_night_img.setAnimation(null);
                    tv_day_img.startAnimation(growAnimation);
                    dayImgShow();
                }

            }
        });

        growAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Applying the mode here means the pages redraw only after the icon flip has
                // finished.
                pageFactory.setDayOrNight(mDayOrNight);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void dayImgShow() {
        tv_day_img.setVisibility(View.VISIBLE);
        tv_night_img.setVisibility(View.GONE);
    }

    private void nightImgShow() {
        tv_day_img.setVisibility(View.GONE);
        tv_night_img.setVisibility(View.VISIBLE);
    }

    /**
     * Flips and saves the mode at once, then starts the shrink on whichever icon is shown. The
     * pages themselves change when growAnimation ends.
     */
    public void changeDayOrNight() {
        if (mDayOrNight) {
            mDayOrNight = false;
        } else {
            mDayOrNight = true;
        }
        config.setDayOrNight(mDayOrNight);
        if (tv_day_img.isShown()) {
            tv_day_img.startAnimation(shrinkAnimation);
        } else {
            tv_night_img.startAnimation(shrinkAnimation);
        }

    }


    /**
     * While speaking, only the voice panel slides in. Otherwise the system UI, the title bar and
     * the bottom menus are shown.
     */
    private void showReadSetting() {
        isShow = true;
        if (isSpeaking) {
            Animation top = AnimationUtils.loadAnimation(this, R.anim.dialog_top_enter);
            rl_read_bottom.startAnimation(top);

            rl_read_bottom.setVisibility(View.VISIBLE);
        } else {


            MyUtils.showSystemUI(this);
            Animation bottom = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
            Animation top = AnimationUtils.loadAnimation(this, R.anim.dialog_top_enter);
            rl_bottom.startAnimation(top);
            titleLayout.startAnimation(top);

            rl_bottom.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            bookpop_bottom.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The exit animation runs only on panels that are currently visible, and then the three panels
     * are hidden.
     */
    private void hideReadSetting() {
        MyUtils.hideSystemUI(ReadActivity.this);
        isShow = false;
        Animation bottom = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);
        Animation top = AnimationUtils.loadAnimation(this, R.anim.dialog_top_exit);
        if (rl_bottom.getVisibility() == View.VISIBLE) {
            rl_bottom.startAnimation(top);
        }
        if (titleLayout.getVisibility() == View.VISIBLE) {
            titleLayout.startAnimation(top);
        }
        if (rl_read_bottom.getVisibility() == View.VISIBLE) {
            rl_read_bottom.startAnimation(bottom);
        }
        rl_bottom.setVisibility(View.GONE);
        rl_read_bottom.setVisibility(View.GONE);
        titleLayout.setVisibility(View.GONE);
    }

    Intent autoReadServiceIntent;
    /**
     * Null until the service connection arrives.
     */
    private AutoReadService.MyBinder mMyBinder;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once the binder is known, the speech-rate control can be wired, because its listener
            // calls the service.
            mMyBinder = (AutoReadService.MyBinder) service;
            readingInit();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Seeds the rate slider from config. For user moves only, it saves the new rate and passes it
     * to the service along with the current page text.
     */
    private void readingInit() {
        voiceSeekBar.setProgress(config.getReadingRate());
        voiceSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    config.setReadingRate(value);
                    String content = pageFactory.getCurrentPage().getLineToString();
                    mMyBinder.setReadingRate(value, content);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
    }

    @BindView(R.id.alarm_close)
    TextView alarmClose;
    @BindView(R.id.alarm_min1)
    TextView alarmMin1;
    @BindView(R.id.alarm_min2)
    TextView alarmMin2;
    @BindView(R.id.alarm_min3)
    TextView alarmMin3;
    @BindView(R.id.alarm_min4)
    TextView alarmMin4;
    @BindView(R.id.male_voice)
    TextView maleVoice;
    @BindView(R.id.female_voice)
    TextView femaleVoice;

    @BindView(R.id.loading)
    LoadingIndicatorView loadingIndicatorView;
    @BindView(R.id.music_img)
    DragFloatActionButton dragFloatActionButton;//音乐


    /**
     * 自动翻页任务
     */
    private Runnable task = new Runnable() {
        // Each run queues one page turn and then schedules itself again using the current speed,
        // so the interval follows speed changes. It stops only when removed from mHandler, for
        // example at the last page.
        @Override
        public void run() {
            autoScrollOpening = true;
            mHandler.sendEmptyMessage(AUTO_SCROLL);

            mHandler.postDelayed(this, (60 - config.getAutoScrollSpeed()) * 1000);

        }
    };

    /**
     * Message codes for mHandler; they must differ from Constant.REMIND_REST_FLAG, which shares
     * the same switch.
     */
    private static final int MESSAGE_CHANGEPROGRESS = 1;

    private static final int AUTO_SCROLL = 2;
    private static final int ONCLICK_CENTER = 3;

    private static final int HIDE_PROGESS_DIALOG = 4;//隐藏进度

    private static final String TAG = "ReadActivity——123";

    /**
     * Created on the main thread, so every message here runs there; background threads and
     * download callbacks go through it to touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_CHANGEPROGRESS:
                    float progress = ((float) msg.obj);
                    mSettingDialog.setSeekBarProgress(progress);
                    if (mMyBinder != null)
                        mMyBinder.updateProgress();
                    break;
                case AUTO_SCROLL: // 自动翻页

                    // A timed page turn that lands on the last page also ends timed paging.
                    pageFactory.nextPage();
                    if (!pageFactory.islastPage()) {
                        bookpage.setNextPageXY();
                        bookpage.setNextPageAnimation();
                    } else {
                        autoScrollOpening = false;
                        mHandler.removeCallbacks(task);
                    }
                    break;
                case ONCLICK_CENTER: // 点中间
                    // The delayed center tap from the list mirrors the page widget's center
                    // handling.
                    if (autoScrollOpening) {
                        hideReadSetting();
                        mSettingDialog.setShowType(true, false);
                        mSettingDialog.show();
                    } else {
                        if (isShow) {
                            hideReadSetting();
                        } else {
                            showReadSetting();
                        }
                    }
                    break;
                case HIDE_PROGESS_DIALOG:
                    if (loadingIndicatorView != null) {
                        loadingIndicatorView.hide();
                        loadingIndicatorView.setVisibility(View.GONE);
                    }
                    break;

                // The rest dialog's button arms the reminder again with the interval read fresh
                // from settings, so a change made in the meantime applies to the next reminder.
                case Constant.REMIND_REST_FLAG:
                    //弹框
                    BookrackDialogHelper.showRestDialog(ReadActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String rest = SettingSharePreference.getRest(ReadActivity.this);
                            if (RestBean.getRestTime(rest) != 0) {
                                mHandler.sendEmptyMessageDelayed(Constant.REMIND_REST_FLAG, RestBean.getRestTime(rest));
                            }
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Confirming shows the loading indicator, marks a download as running and, on a worker thread,
     * starts downloads only for voice and text files that are missing. Speech starts from the
     * download callback once all three files exist.
     */
    private void speechOffileDialog() {
        new AlertDialog.Builder(this).setTitle("离线提示")
                .setMessage("您是否要下载语音离线包")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadingIndicatorView.setVisibility(View.VISIBLE);
                        loadingIndicatorView.show();

                        isDownloading = true;
                        isSpeaking = false;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // Each path is stored before its check, so back and onDestroy
                                    // know which files to remove even if a download is still
                                    // running.
                                    femalePath = path + "/bd_etts_speech_female.dat";
                                    if (!FileUtils.hasFile(femalePath)) {
                                        download(path,"bd_etts_speech_female.dat",false);
                                    }

                                    malePath = path + "/bd_etts_speech_yyjw.dat";
                                    if (!FileUtils.hasFile(malePath)) {
                                        download(path,"bd_etts_speech_yyjw.dat",false);
                                    }

                                    textPath = path + "/bd_etts_text.dat";
                                    if (!FileUtils.hasFile(textPath)) {
                                        download(path,"bd_etts_text.dat",true);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception clears the download flag and hides the
                                    // indicator through mHandler, because this thread must not
                                    // touch views.
                                    isDownloading = false;
                                    mHandler.sendMessage(mHandler.obtainMessage(HIDE_PROGESS_DIALOG));
                                }
                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Called on the worker thread. Without a network, it shows a toast on the UI thread and resets
     * the download state. Otherwise it hands the file to DownloadDispatcher and returns at once;
     * the outcome arrives in the callback. The return value is always false.
     */
    private boolean download(String path, String fileName, boolean isText) {
        if (!NetworkControl.getNetworkState(this)) {
            runOnUiThread(() -> Toast.makeText(this, "请检查网络状态", Toast.LENGTH_LONG).show());//下载在工作线程里
            isDownloading = false;
            mHandler.sendMessage(mHandler.obtainMessage(HIDE_PROGESS_DIALOG));
        } else {

            DownloadDispatcher.getInstance().startDownload(path,
                    fileName,
                    "http://files.example/static/font//"+fileName,
                    new DownloadCallback() {
                        @Override
                        public void onProgress(long totalProgress, long currentLength) {
                            int progress = (int) (100.0 * totalProgress / currentLength);
                            ReadActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                }
                            });
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // A failure of any one file ends the whole download state and hides
                            // the indicator.
                            isDownloading = false;
                            mHandler.sendMessage(mHandler.obtainMessage(HIDE_PROGESS_DIALOG));
                        }

                        @Override
                        public void onSuccess(File file) {
                            // Every success checks all three files, so only the last one to finish
                            // starts speech. Clearing isDownloading keeps a later success from
                            // starting it twice.
                            if (isDownloading && FileUtils.hasFile(femalePath) && FileUtils.hasFile(malePath) && FileUtils.hasFile(textPath)) {//三个下载并行，都完成才开始朗读
                                isDownloading = false;
                                isSpeaking = true;
                                if (mMyBinder != null) {
                                    if (pageFactory != null && pageFactory.getCurrentPage() != null)
                                        mMyBinder.initSpeech(ReadActivity.this, pageFactory.getCurrentPage().getLineToString());
                                }

                                mHandler.removeMessages(Constant.REMIND_REST_FLAG);

                                mHandler.sendMessage(mHandler.obtainMessage(HIDE_PROGESS_DIALOG));
                            }

                        }

                        @Override
                        public void onPause(long progress, long currentLength) {
                            ReadActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                }
                            });
                        }
                    });
        }
        return false;
    }

    /**
     * True from download confirmation until a failure or until all three files exist; back and
     * onDestroy use it to decide on cleanup.
     */
    boolean isDownloading = false;
    /**
     * Storage directory chosen in initData; the voice-file paths are built from it.
     */
    String path;

    /**
     * Full paths of the three voice files. They are set on the download thread and read by back
     * and onDestroy.
     */
    String textPath;
    String malePath;
    String femalePath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FONT:         //更改字体
                if (resultCode == RESULT_OK) {
                    // The returned font is only checked for presence. The typeface actually
                    // applied is read from config, and the font's name goes to the dialog.
                    Font font = (Font) data.getSerializableExtra("font_update");
                    if (font != null) {
                        Typeface typeface = config.getTypeface();
                        pageFactory.changeTypeface(typeface);
                        mSettingDialog.setFontType(font.getName());
                    }
                }
                break;
            case REQUEST_MORE:             //更多
                if (resultCode == RESULT_OK) {
                    // Line spacing goes to the page factory in both modes; slide mode also
                    // refreshes the list adapter first.
                    if (pageMode == Config.PAGE_MODE_SLIDE) {
                        mReadContentAdapter.notifyDataSetChangedBySetting();
                        pageFactory.changeLineSpacing(config.getLineSpacingExtra());//平移模式也显示在 PageWidget 上
                    } else {
                        pageFactory.changeLineSpacing(config.getLineSpacingExtra());//设置行距
                    }
                }
                break;
            case REQUEST_ENTER_SEARCH:     //搜索内容
                if (resultCode == RESULT_OK) {
                    // pos is a position in the book handed to changeChapter; 0 is used when the
                    // result carries none.
                    long pos = data.getLongExtra("pos", 0);
                    pageFactory.changeChapter(pos);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化阅读View 阅读OnClickListener回调
     */
    private void initReadViewOnClick() {
        // The touch listener only records coordinates and returns false, so the event still
        // reaches the item click listener.
        mReadContentAdapter.setmOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pointY = event.getRawY();
                pointX = event.getRawX();
                return false;

            }
        });
        mReadContentAdapter.setmOnClickItemListener(new ReadContentAdapter.OnClickItemListener() {
            @Override
            public void onClick(View view, int positon) {
                // A tap in the middle band toggles the menus after doubleOnClickConfirmTime. A tap
                // that comes within that window of the previous tap starts no new toggle. For
                // example, with 200 ms, taps at 0 and 150 ms start one toggle. Taps below or above
                // the band scroll the list by height.
                if (pointY > settingOnClickValidFrom && pointY < settingOnClickValidTo) {
                    long curOnClickTime = System.currentTimeMillis();
                    if ((curOnClickTime - lastOnClickTime) >= doubleOnClickConfirmTime) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(doubleOnClickConfirmTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // This check runs after the delay, so if timed paging was turned
                                // on in the meantime, the toggle is dropped.
                                if (!autoScrollOpening) { // 自动滚屏是否开启
                                    mHandler.sendMessage(mHandler.obtainMessage(ONCLICK_CENTER));
                                }
                            }
                        }).start();
                    }
                    lastOnClickTime = curOnClickTime;
                } else if (pointY > settingOnClickValidTo) {
                    recyclerView.scrollBy(0, height);

                } else if (pointY < settingOnClickValidFrom) {
                    recyclerView.scrollBy(0, -height);
                }
            }
        });
    }


    /**
     * 自动滚屏
     */
    private void AutoScroll() {
        autoScrollOpening = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (autoScrollOpening) {
                    try {
                        Thread.sleep(config.getAutoScrollSpeed() + 1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(AUTO_SCROLL));

                }
            }
        }).start();
    }


    /**
     * 更新alarm
     *
     * @param alarm
     */
    private void updateAlarmUI(int alarm) {
        // Highlights the button for the given value. The chosen button gets a background and the
        // selected text color, and setTextViewSelect resets the rest. Values other than 0, 15, 30,
        // 60 and 90 change nothing.
        if (alarm == 0) {
            alarmClose.setBackgroundResource(R.drawable.dialog_style_select_bg1);
            setTextViewSelect(alarmClose, true);
            setTextViewSelect(alarmMin1, false);
            setTextViewSelect(alarmMin2, false);
            setTextViewSelect(alarmMin3, false);
            setTextViewSelect(alarmMin4, false);
        } else if (alarm == 15) {
            alarmMin1.setBackgroundResource(R.drawable.dialog_style_select_bg2);
            setTextViewSelect(alarmClose, false);
            setTextViewSelect(alarmMin1, true);
            setTextViewSelect(alarmMin2, false);
            setTextViewSelect(alarmMin3, false);
            setTextViewSelect(alarmMin4, false);
        } else if (alarm == 30) {
            alarmMin2.setBackgroundResource(R.drawable.dialog_style_select_bg2);
            setTextViewSelect(alarmClose, false);
            setTextViewSelect(alarmMin1, false);
            setTextViewSelect(alarmMin2, true);
            setTextViewSelect(alarmMin3, false);
            setTextViewSelect(alarmMin4, false);
        } else if (alarm == 60) {
            alarmMin3.setBackgroundResource(R.drawable.dialog_style_select_bg2);
            setTextViewSelect(alarmClose, false);
            setTextViewSelect(alarmMin1, false);
            setTextViewSelect(alarmMin2, false);
            setTextViewSelect(alarmMin3, true);
            setTextViewSelect(alarmMin4, false);
        } else if (alarm == 90) {
            alarmMin4.setBackgroundResource(R.drawable.dialog_style_select_bg4);
            setTextViewSelect(alarmClose, false);
            setTextViewSelect(alarmMin1, false);
            setTextViewSelect(alarmMin2, false);
            setTextViewSelect(alarmMin3, false);
            setTextViewSelect(alarmMin4, true);
        }
    }

    /**
     * textView 选中模式
     *
     * @param textView
     * @param isSelect
     */
    private void setTextViewSelect(TextView textView, Boolean isSelect) {
        // A selected view keeps the background just given to it. Only unselected views are cleared
        // to transparent, which is how the previous highlight disappears.
        if (isSelect) {
            textView.setTextColor(getResources().getColor(R.color.read_dialog_button_select));
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextColor(getResources().getColor(R.color.white));
        }
    }


    /**
     * 后台打开书籍目录
     */

    private class BookTask extends AsyncTask<Long, Void, Boolean> {
        private long begin = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(final Long... params) {
            begin = params[0];
            try {
                bookUtils.openBook(book);//打开目录
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!this.isCancelled()) {
                if (result) {
                    if (mReadContentAdapter != null) {

                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                bookChapters.clear();
                                bookChapters.addAll(bookUtils.getAllBookChapters());
                                mReadContentAdapter.notifyDataSetChanged();
                                MyUtils.MoveToPosition(mLinearLayoutManager, recyclerView, 0);
                            }
                        });
                    }
                } else {
                    Toast.makeText(ReadActivity.this, "打开书本失败！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shared instance from PageFactory.getInstance, set in initData and cleared in onDestroy.
     */
    private PageFactory pageFactory;
    private Config config;
    private ReadSettingDialog mSettingDialog;

    /**
     * Book from the launch intent; when it is null, initData prepares no reading views.
     */
    private Book book;

    /**
     * The list the adapter displays; it is cleared and refilled in place so the adapter sees the
     * changes.
     */
    List<BookChapter> bookChapters;
    BookUtils bookUtils;

    BookManager bookManager;
    private List<BookMarks> bookMarksList;

    /**
     * Copied from config in initData and updated by changePageMode; compared with
     * Config.PAGE_MODE_SLIDE by the receiver and onActivityResult.
     */
    int pageMode;//翻页模式


}
