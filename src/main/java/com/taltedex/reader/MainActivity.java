/*
 * Runs the app's home screen: a four-page swipeable pager tied to a bottom navigation bar, plus a
 * floating music control whose disc spins while voice playback is active. onCreate builds the
 * pages in initView, starts TransferServerService and registers MyReceiver, then either opens a
 * passed-in book in ReadActivity or starts the disc animation. Results from child activities come
 * back through onActivityResult and are forwarded to the bookrack and document fragments, often
 * through moveFragmentPosition. The system screen-off timeout read at startup is written back on
 * Home/Recents, back press and destroy.
 */
package com.taltedex.reader;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.adapter.FileAdapter;
import com.taltedex.reader.adapter.ViewPagerAdapter;
import com.taltedex.reader.callback.BookrackCallback;
import com.taltedex.reader.callback.CatalogDeleteCallback;
import com.taltedex.reader.callback.DocumentMoveCallback;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.MyActions;
import com.taltedex.reader.fragments.BaseFragment;
import com.taltedex.reader.fragments.BookrackFragment;
import com.taltedex.reader.fragments.BookrackVoiceFragment;
import com.taltedex.reader.fragments.DocumentFragment;
import com.taltedex.reader.fragments.SettingFragment;
import com.taltedex.reader.fragments.TransferFragment;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.service.TransferServerService;
import com.taltedex.reader.utils.ActivityUtils;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.BookrackUtils;
import com.taltedex.reader.utils.BottomNavigationViewHelper;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.SettingScreenUtils;
import com.taltedex.reader.utils.ToastUtils;
import com.taltedex.reader.view.DragFloatActionButton;
import com.taltedex.reader.view.LoadingIndicatorView;
import com.taltedex.reader.view.ScrollableViewPager;
import com.wang.avi.indicators.LineScalePulseOutIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Serves as listener for both the navigation bar and the pager, and is handed to the fragments and
 * FileAdapter as their callback, so page switches and list refreshes triggered inside them come
 * back here.
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener,
        ViewPager.OnPageChangeListener, BookrackCallback, DocumentMoveCallback, CatalogDeleteCallback {

    /**
     * Request code for the ReadActivity started from onCreate; a RESULT_OK reply makes the
     * bookrack reload its data.
     */
    public static final int REQUEST_ENTER_READ_BOOK = 1;

    /**
     * Extra key of ACTION_CLOSE_SYSTEM_DIALOGS broadcasts; its value is compared with the home and
     * recent-apps constants below.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    /**
     * 常量
     * HOME键对应的值
     */
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private ViewPagerAdapter adapter;
    /**
     * Item currently drawn as selected, kept so onPageSelected can uncheck it before checking the
     * new one.
     */
    private MenuItem menuItem;

    protected BottomNavigationView bottomNavigationView; //底部视图
    protected View bottomNavigationViewParent; //底部视图父类,整个ViewGroup
    protected View middleBottomView; //底部提示View

    protected BookrackFragment bookrackFragment; // 书架
    protected DocumentFragment documentFragment; // 文档
    protected TransferFragment transferFragment; // 传输
    private ScrollableViewPager viewPager;

    Book book;

    BookPreferences bookPreferences;

    /**
     * Hidden in initView; a tap opens the music play screen through the bookrack fragment.
     */
    DragFloatActionButton discImagv;
    protected ImageView musicProgress;
    protected View musicTrangle;
    protected LoadingIndicatorView loadingIndicatorView;

    /**
     * Built lazily by playMusic and reused afterwards, so repeated play calls drive one animator.
     */
    protected ObjectAnimator objectAnimator;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only delivers while the activity
     * exists.
     */
    private MyReceiver receiver = new MyReceiver();

    /**
     * Playback state and track position returned by the music play screen; see onActivityResult.
     */
    boolean isPlaying = false;

    int playPos = 0;

    /**
     * Handles three broadcasts: system dialogs closing, a request to open music play, and finished
     * book transfers.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    // 监听Home键，屏保时间
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        // The single | evaluates both comparisons, but the outcome matches a
                        // logical or.
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)
                                | reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                            isHomeKey = true;
                            // Writes back the timeout captured in onCreate; a stored value of -1
                            // skips the write.
                            if (bookPreferences != null && bookPreferences.getSystemScreenOffTimeout() != -1) {
                                SettingScreenUtils.setDormant(bookPreferences.getSystemScreenOffTimeout());
                            }
                        }
                    }
                    break;
                case MyActions.TALTEDEX_ACTION_OPEN_MUSIC_PLAY:
                    if (bookrackFragment != null && bookrackFragment.isAdded()) {
                        bookrackFragment.openMusicPlayActivity(MainActivity.this);
                    }
                    break;
                case TransferServerService.ACTION_TRANSFER_BOOKS:
                    // -1 refreshes the bookrack without changing the visible page.
                    moveFragmentPosition(-1);
                    break;
            }
        }
    }

    /**
     * Only PERMISSION_CHECK does anything; returning true marks every message as handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 检查权限
                case Constant.PERMISSION_CHECK:
                    ActivityUtils.initPermission(MainActivity.this);
                    break;

            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyUtils.initWindows(MainActivity.this, Color.parseColor("#08b294"));

        // Permission setup runs on a new thread, so it does not hold up the rest of onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityUtils.initPermission(MainActivity.this);
            }
        }).start();

        if (getIntent() != null) {
            if (getIntent().hasExtra("bookList")) {
                book = (Book) getIntent().getSerializableExtra("bookList");
            }
        }

        bookPreferences = new BookPreferences(MainActivity.this);
        // Saves the device's current screen-off timeout for the later restores in MyReceiver,
        // onBackPressed and onDestroy.
        bookPreferences.setSystemScreenOffTimeout(SettingScreenUtils.getDormant());

        initView();

        startService(new Intent(this, TransferServerService.class));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(MyActions.TALTEDEX_ACTION_OPEN_MUSIC_PLAY);
        filter.addAction(TransferServerService.ACTION_TRANSFER_BOOKS);

        registerReceiver(receiver, filter);

        // A BOOKSHELF_BOOK opens straight into ReadActivity; any other type only starts the disc
        // animation, after a 500 ms sleep on the calling thread.
        if (book != null) {
            if (book.getType() == Constant.BOOKSHELF_BOOK) {
                // 跳转到阅读
                Intent startIntent = new Intent(this, ReadActivity.class);
                startIntent.putExtra("bookList", book);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent.putExtra("isPlaying", false);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                startActivityForResult(startIntent, REQUEST_ENTER_READ_BOOK);
            } else {
                // 播放语音
                if (bookrackFragment != null) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    playMusic();
                }
            }
        }

        // Registers this activity in FileAdapter's static callback slot.
        FileAdapter.setCallback(this);

        StatService.onEventStart(this, "MainActivity", "主页面");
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bookPreferences != null && bookPreferences.getSystemScreenOffTimeout() != -1) {
            SettingScreenUtils.setDormant(bookPreferences.getSystemScreenOffTimeout());
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        StatService.onEventEnd(this, "MainActivity", "主页面");
    }

    /**
     * Time of the last back press that showed the exit toast; 0 means there has been none.
     */
    private long firstTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - firstTime > 2000) {
                ToastUtils.showToastShort(this, getString(R.string.quit));
                firstTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            case R.id.navigation_bookrack:
                menuItem = item;
                recoverBottomView();
                item.setIcon(R.drawable.bookrack_2);
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.navigation_document:
                menuItem = item;
                recoverBottomView();
                item.setIcon(R.drawable.document_2);
                viewPager.setCurrentItem(1, false);
                break;

            case R.id.navigation_setting:
                menuItem = item;
                recoverBottomView();
                item.setIcon(R.drawable.setting_2);
                viewPager.setCurrentItem(3, false);
                break;

            case R.id.navigation_transfer:
                menuItem = item;
                recoverBottomView();
                item.setIcon(R.drawable.transmit_2);
                viewPager.setCurrentItem(2, false);
                break;
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (menuItem != null) {
            menuItem.setChecked(false);
        }

        // 菜单第3项为中间按钮，页面2之后的菜单下标需后移一位
        if (position >= 2) {
            menuItem = bottomNavigationView.getMenu().getItem(position + 1);
        } else {
            menuItem = bottomNavigationView.getMenu().getItem(position);
        }

        menuItem.setChecked(true);

        recoverBottomView();

        switch (position) {
            case 0:
                menuItem.setIcon(R.drawable.bookrack_2);
                break;
            case 1:
                menuItem.setIcon(R.drawable.document_2);
                break;
            case 2:
                menuItem.setIcon(R.drawable.transmit_2);
                break;
            case 3:
                menuItem.setIcon(R.drawable.setting_2);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Resets the four page items to their plain icons; index 2 is skipped because it holds the
     * middle button.
     */
    private void recoverBottomView() {
        bottomNavigationView.getMenu().getItem(0).setIcon(R.drawable.bookrack);
        bottomNavigationView.getMenu().getItem(1).setIcon(R.drawable.document);
        bottomNavigationView.getMenu().getItem(3).setIcon(R.drawable.transmit);
        bottomNavigationView.getMenu().getItem(4).setIcon(R.drawable.setting);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomNavigationView);
        bottomNavigationViewParent = findViewById(R.id.bottomNavigationView_parent);
        middleBottomView = findViewById(R.id.middle_view);
        // A null tint list keeps the drawables' own colours instead of the bar's tint.
        bottomNavigationView.setItemIconTintList(null);
        bottomNavigationView.getMenu().getItem(0).setIcon(R.drawable.bookrack_2);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);

        viewPager = (ScrollableViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);

        List<BaseFragment> mFragments = new ArrayList<BaseFragment>();

        bookrackFragment = new BookrackFragment(); // 书架
        bookrackFragment.setBookrackBookFragmentCallback(this);
        mFragments.add(bookrackFragment);

        documentFragment = new DocumentFragment(); // 文档
        documentFragment.setMoveCallback(this);
        mFragments.add(documentFragment);

        transferFragment = new TransferFragment(); // 传输
        mFragments.add(transferFragment);

        mFragments.add(new SettingFragment());

        adapter = new ViewPagerAdapter(getSupportFragmentManager(), mFragments);
        viewPager.setAdapter(adapter);
        // With four pages the limit is 3, so every fragment stays alive and the direct fragment
        // calls elsewhere reach attached instances.
        viewPager.setOffscreenPageLimit(mFragments.size() - 1);

        discImagv = (DragFloatActionButton) findViewById(R.id.music_img);
        discImagv.setVisibility(View.GONE);
        discImagv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bookrackFragment != null && bookrackFragment.isAdded()) {
                    bookrackFragment.openMusicPlayActivity(MainActivity.this);
                }
            }
        });

        // 判断是否第一次启动
        final SharedPreferences preferences = getSharedPreferences("boot", Context.MODE_PRIVATE);
        boolean boot = preferences.getBoolean("boot", true);
        if (boot) {
            if (BookrackUtils.hasBook(MainActivity.this)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("boot", false);
                editor.apply();
            } else {
                final View guideView = findViewById(R.id.guide_view);
                guideView.setVisibility(View.VISIBLE);
                final View guideView1 = findViewById(R.id.guide_view_1);
                final View guideView2 = findViewById(R.id.guide_view_2);
                guideView.setOnClickListener(new View.OnClickListener() {

                    // Tap counter: the first tap swaps guide step 1 for step 2, and the second
                    // hides the guide and saves the flag.
                    int count = 0;

                    @Override
                    public void onClick(View view) {
                        if (count == 0) {

                            guideView1.setVisibility(View.GONE);
                            guideView2.setVisibility(View.VISIBLE);

                            count++;
                        } else if (count == 1) {
                            guideView.setVisibility(View.GONE);

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("boot", false);
                            editor.apply();
                        }
                    }
                });

            }
        }

        musicProgress = (ImageView) findViewById(R.id.music_inside);
        musicTrangle = findViewById(R.id.music_inside_trangle);
        loadingIndicatorView = (LoadingIndicatorView) findViewById(R.id.loading_1);
        // The indicator is started once and only hidden; playMusic and stopMusic then just toggle
        // its visibility.
        loadingIndicatorView.setIndicator(new LineScalePulseOutIndicator());
        loadingIndicatorView.show();
        loadingIndicatorView.setVisibility(View.GONE);

        findViewById(R.id.music_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If there is no last track to resume, the user is sent to the bookrack's voice
                // tab when voice documents exist, or else to document tab 3 to import music.
                boolean status = bookrackFragment.openLastMusic(MainActivity.this);
                if (!status) {
                    if (bookrackFragment.hasVoiceDoc()) {
                        bookrackFragment.changeViewPagerPosition(1);
                        ToastUtils.showToastShort(MainActivity.this, "选择需要播放的音乐");
                    } else {
                        documentFragment.downloadedClickPosition(3);
                        ToastUtils.showToastShort(MainActivity.this, "导入需要播放的音乐");
                    }
                }
            }
        });
    }

    @Override
    public void changeStatus(boolean status) {
        if (status) {
            bottomNavigationView.setVisibility(View.GONE);
            bottomNavigationViewParent.setVisibility(View.GONE);
            middleBottomView.setVisibility(View.GONE);
            viewPager.setScroll(false);
        } else {
            bottomNavigationView.setVisibility(View.VISIBLE);
            bottomNavigationViewParent.setVisibility(View.VISIBLE);
            middleBottomView.setVisibility(View.VISIBLE);
            viewPager.setScroll(true);
        }
    }

    @Override
    public void changeTitle() {
    }

    @Override
    public void changePosition(int position) {
        if (position == 1) {
            documentFragment.onActivityResult(Constant.IMPORT_BOOK_REQUEST_CODE, Constant.COMPRESS_RESULT_CODE, null);
        } else if (position == 2) {
            viewPager.setCurrentItem(2, false);
        }
    }

    @Override
    public void moveFragmentPosition(int position) {
        BookrackDialogHelper.showProgressDialog(this, "更新界面");
        if (position == -1) {
            bookrackFragment.updateBook(0);
        } else {
            viewPager.setCurrentItem(0, false);
            bookrackFragment.updateBook(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        bookrackFragment.voiceGroupDispose(requestCode, resultCode);

        switch (requestCode) {
            case REQUEST_ENTER_READ_BOOK:
                if (resultCode == RESULT_OK) {
                    if (bookrackFragment != null && bookrackFragment.isAdded()) {
                        bookrackFragment.updateData();
                    }
                }
                break;
            case BookrackVoiceFragment.REQUEST_MUSIC_PLAY:
                if (resultCode == RESULT_OK) {
                    // The music screen's reply decides the disc state. The playing flag is
                    // persisted, the disc spins or stops, and the bookrack's music list is updated
                    // with the returned position.
                    isPlaying = data.getBooleanExtra("isPlaying", false);
                    playPos = data.getIntExtra("position", 0);

                    bookPreferences.setVoicePlaying(isPlaying);

                    if (isPlaying) {
                        playMusic();
                    } else {
                        stopMusic();
                    }

                    if (bookrackFragment != null && bookrackFragment.isAdded()) {
                        bookrackFragment.updateMusicUI(playPos);
                    }
                }
                break;
        }

        // Book imports and book syncs land on bookrack tab 0, and voice imports and voice syncs on
        // tab 1. A general sync first refreshes the document list and then refreshes the bookrack
        // without switching page.
        if (requestCode == Constant.IMPORT_BOOK_REQUEST_CODE) {
            if (resultCode == Constant.IMPORT_BOOK_RESULT_CODE) {
                moveFragmentPosition(0);
            } else if (resultCode == Constant.IMPORT_BOOK_RESULT_CODE_VOICE) {
                moveFragmentPosition(1);
            } else if (resultCode == Constant.COMPRESS_RESULT_CODE_SYNC_BOOK) {
                moveFragmentPosition(0);
            } else if (resultCode == Constant.COMPRESS_RESULT_CODE_SYNC_VOICE) {
                moveFragmentPosition(1);
            } else if (resultCode == Constant.COMPRESS_RESULT_CODE_SYNC) {
                documentFragment.onActivityResult(requestCode, resultCode, null);
                moveFragmentPosition(-1);
            } else if (resultCode == Constant.COMPRESS_RESULT_CODE) {
                documentFragment.onActivityResult(requestCode, resultCode, null);
            }
        } else if (requestCode == Constant.TRANSFER_REQUEST_CODE) {
            // A completed transfer moves to the document page and refreshes its list.
            if (resultCode == Constant.TRANSFER_RESULT_CODE) {
                viewPager.setCurrentItem(1, false);
                documentFragment.onActivityResult(Constant.IMPORT_BOOK_REQUEST_CODE, Constant.COMPRESS_RESULT_CODE, null);
            }
        }
    }

    // 解析html数据
    private List<EpubBean> indexTitleList = new ArrayList<>();

    private void parseHtmlData(String strHtml) throws IOException {
        //利用jsoup将纯文本数据转标签树类型数据
        org.jsoup.nodes.Document document = Jsoup.parse(strHtml);
        //得到所有a标签数据
        Elements eles = document.getElementsByTag("a");

        for (Element link : eles) {
            String linkHref = link.attr("href");
            String text = link.text();

            EpubBean epubBean = new EpubBean();
            epubBean.href = linkHref;
            epubBean.tilte = text;
            indexTitleList.add(epubBean);

        }
    }

    @Override
    public void catalogDelete() {
        bookrackFragment.updateAllData();
    }

    /**
     * Set to true by MyReceiver when Home or Recents closes system dialogs.
     */
    boolean isHomeKey = false;

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        if (bookPreferences != null && bookPreferences.getSystemScreenOffTimeout() != -1) {
            SettingScreenUtils.setDormant(bookPreferences.getSystemScreenOffTimeout());
        }
    }


    /**
     * One anchor's link target and text, as collected by parseHtmlData.
     */
    public class EpubBean {
        public String href;
        public String tilte;
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the first row's value, falling
     * back to the URI's own path when the query yields no cursor. managedQuery ties the cursor's
     * lifecycle to the activity.
     */
    private static String getRealPathFromURI(Activity act, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // android多媒体数据库的封装接口
        Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);

        if (cursor == null) {
            return contentUri.getPath();
        } else {
            // 获得数据列的索引值
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // 将光标移至开头
            cursor.moveToFirst();
            // 最后根据索引值获取文件路径
            return cursor.getString(column_index);
        }
    }

    private void playMusic() {
        // One full turn every 8000 ms at constant speed, repeating endlessly from 0 degrees.
        if (objectAnimator == null) {
            objectAnimator = ObjectAnimator.ofFloat(musicProgress, "rotation", 0f, 360.0f);
            objectAnimator.setDuration(8000);
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimator.setRepeatMode(ValueAnimator.RESTART);
        }

        // Starting only when idle avoids snapping a spinning disc back to 0 on repeat calls.
        if (!objectAnimator.isRunning()) {
            objectAnimator.start();
        }
        // While playing, the play triangle is hidden and the pulsing indicator shown; stopMusic
        // reverses both.
        musicTrangle.setVisibility(View.INVISIBLE);
        loadingIndicatorView.setVisibility(View.VISIBLE);
    }

    private void stopMusic() {
        // cancel leaves the disc at its current angle; the next playMusic start resumes from 0
        // degrees.
        if (objectAnimator != null && objectAnimator.isRunning()) {
            objectAnimator.cancel();
        }
        musicTrangle.setVisibility(View.VISIBLE);
        loadingIndicatorView.setVisibility(View.GONE);
    }

}
