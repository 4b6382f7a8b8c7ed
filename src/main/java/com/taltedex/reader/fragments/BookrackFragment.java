/*
 * Hosts a two-page bookshelf with tabs, where page 0 is the book list and page 1 is the voice
 * list, and passes actions between those pages and an outer listener. onCreateView inflates the
 * layout, looks up its views in initView, then builds the pages in initData, so every field used
 * later is set only after that call. The child fragments report back through the BookrackCallback
 * methods here, which adjust the header and forward to bookrackCallback. The public update and
 * voice methods let the host reach into the child pages, and updateBook refreshes them on a worker
 * thread before handing completion to mHandler.
 */
package com.taltedex.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.activity.ScanActivity;
import com.taltedex.reader.adapter.ViewPagerAdapter;
import com.taltedex.reader.callback.BookrackCallback;
import com.taltedex.reader.utils.ActivityUtils;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.BookrackUtils;
import com.taltedex.reader.utils.PopupWindowHelper;
import com.taltedex.reader.utils.TabLayoutHelper;
import com.taltedex.reader.utils.ToastUtils;
import com.taltedex.reader.view.ScrollableViewPager;

import java.util.ArrayList;
import java.util.List;

public class BookrackFragment extends BaseFragment implements View.OnClickListener, BookrackCallback, ViewPager.OnPageChangeListener {

    protected View view;
    protected View readerMode;
    protected TextView readerGroup;
    protected View readerTransfer;
    protected View bookrackTitle;

    protected ScrollableViewPager viewPager;
    protected TabLayout tabLayout;
    protected BookrackBookFragment bookrackBookFragment;
    protected BookrackVoiceFragment bookrackVoiceFragment;
    /**
     * Outer listener that receives the edit-status and position events this fragment gets from its
     * child pages; it stays null until setBookrackBookFragmentCallback is called.
     */
    private BookrackCallback bookrackCallback;
    /**
     * Page indexes that must match the order in which initData adds the book and voice fragments
     * to the adapter.
     */
    private static final int BOOKRACK_MODE_BOOKS = 0;
    private static final int BOOKRACK_MODE_VOICES = 1;

    public void setBookrackBookFragmentCallback(BookrackCallback bookrackCallback) {
        this.bookrackCallback = bookrackCallback;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bookrack, container, false);
        initView();
        initData();
        return view;
    }

    private void initView() {
        readerTransfer = view.findViewById(R.id.reader_transfer);
        readerMode = view.findViewById(R.id.reader_mode);
        readerTransfer.setOnClickListener(this);
        readerMode.setOnClickListener(this);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ScrollableViewPager) view.findViewById(R.id.view_pager);
        bookrackTitle = view.findViewById(R.id.bookrack_title);
        readerGroup = (TextView) view.findViewById(R.id.reader_group);
    }

    private void initData() {
        // Runs before the adapter is set, when getCurrentItem is still 0, so the header starts
        // with the book group title.
        changeTitle();
        tabLayout.addTab(tabLayout.newTab().setText("书籍"));
        tabLayout.addTab(tabLayout.newTab().setText("有声"));
        List<BaseFragment> mFragments = new ArrayList<>();
        bookrackBookFragment = new BookrackBookFragment();
        // Both child pages call back into this fragment, which is how their edit and title changes
        // reach changeStatus and changeTitle.
        bookrackBookFragment.setBookrackBookFragmentCallback(this);
        bookrackVoiceFragment = new BookrackVoiceFragment();
        bookrackVoiceFragment.setBookrackBookFragmentCallback(this);
        mFragments.add(bookrackBookFragment);
        mFragments.add(bookrackVoiceFragment);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), mFragments);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // With two pages the limit is 1, so the page that is not shown stays alive and its
        // fragment fields remain usable while the other page is showing.
        viewPager.setOffscreenPageLimit(mFragments.size() - 1);
        viewPager.addOnPageChangeListener(this);
        // Deferred with post so the indicator is adjusted only after the current setup pass, once
        // the tab layout has been attached.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.setIndicator(tabLayout, 30, 30);
            }
        });
    }

    @Override
    public String getTitle() {
        return "书架";
    }

    @Override
    public void onClick(View v) {
        // The first two ids belong to views found in initView. The later ids are not looked up
        // here, so they can only arrive from views that use this fragment as their listener, such
        // as the popups that receive this below.
        switch (v.getId()) {
            case R.id.reader_transfer:
                // Opening the scan screen is allowed only on Wi-Fi; otherwise a short toast is
                // shown.
                boolean isWifi = ActivityUtils.isWifi(getContext());
                if (isWifi) {
                    startActivity(new Intent(getContext(), ScanActivity.class));
                } else {
                    ToastUtils.showToastShort(getContext(), "请连接局域网");
                }
                break;
            case R.id.reader_mode:
                // The mode button opens the popup for whichever page is current, and does nothing
                // if that popup is already showing.
                if (viewPager.getCurrentItem() == 0) {
                    if (!PopupWindowHelper.isBookWindowShowing()) {
                        PopupWindowHelper.popupBookWindow(this, getContext(), readerMode);
                    }
                } else if (viewPager.getCurrentItem() == 1) {
                    if (!PopupWindowHelper.isVoiceWindowShowing()) {
                        PopupWindowHelper.popupVoiceWindow(this, getContext(), readerMode);
                    }
                }
                break;
            case R.id.bookrack_mode:
                bookrackBookFragment.changeBookrackBookMode();
                PopupWindowHelper.dismissBookWindow();
                break;
            case R.id.bookrack_group:
                bookrackBookFragment.changeBookrackGroup();
                PopupWindowHelper.dismissBookWindow();
                break;
            case R.id.bookrack_edit:
                bookrackBookFragment.changeBookrackEdit();
                PopupWindowHelper.dismissBookWindow();
                break;
            case R.id.voice_group:
                bookrackVoiceFragment.changeVoiceGroup();
                PopupWindowHelper.dismissVoiceWindow();
                break;
            case R.id.reader_edit:
                bookrackVoiceFragment.changeBookrackVoiceEdit();
                break;
            case R.id.voice_edit:
                bookrackVoiceFragment.changeBookrackVoiceEdit();
                PopupWindowHelper.dismissVoiceWindow();
                break;
        }
    }

    @Override
    public void changeStatus(boolean edit) {
        // Edit mode hides the title and tabs and stops swiping, so the user cannot switch pages
        // while an edit is under way; leaving edit mode restores all three.
        if (edit) {
            bookrackTitle.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            viewPager.setScroll(false);
        } else {
            bookrackTitle.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setScroll(true);
        }
        // Forwarding is skipped when no outer listener was set.
        if (bookrackCallback != null) {
            bookrackCallback.changeStatus(edit);
        }
    }


    @Override
    public void changeTitle() {
        // The current page picks the stored group title: page 0 uses the book group title and page
        // 1 the voice group title, and any other index leaves the text unchanged.
        int position = viewPager.getCurrentItem();
        if (position == BOOKRACK_MODE_BOOKS) {
            readerGroup.setText(BookrackUtils.getBookrackGroupTitle(getContext()));
        } else if (position == BOOKRACK_MODE_VOICES) {
            readerGroup.setText(BookrackUtils.getVoiceGroupTitle(getContext()));
        }
    }

    @Override
    public void changePosition(int viewPagerPosition) {
        // Passes the position straight to the outer listener.
        bookrackCallback.changePosition(viewPagerPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The transfer button is visible only on the book page. INVISIBLE on the voice page keeps
        // its space in the header, and the group title is refreshed for the new page.
        if (position == BOOKRACK_MODE_BOOKS) {
            readerTransfer.setVisibility(View.VISIBLE);
            changeTitle();
        } else if (position == BOOKRACK_MODE_VOICES) {
            readerTransfer.setVisibility(View.INVISIBLE);
            changeTitle();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void updateBook(int position) {
        // Jumps to the page without animation before refreshing. Any position other than 0 or 1
        // only moves the pager.
        viewPager.setCurrentItem(position, false);
        switch (position) {
            case 0:
                // For page 0 both pages are refreshed off the main thread, then message 0 makes
                // mHandler mark both done and close the progress dialog.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bookrackBookFragment.updateThis();
                        bookrackVoiceFragment.updateThis(true);
                        mHandler.sendEmptyMessage(0);
                    }
                }).start();
                break;
            case 1:
                // For page 1 only the voice page is refreshed, and message 1 marks just that page
                // done.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bookrackVoiceFragment.updateThis(true);
                        mHandler.sendEmptyMessage(1);
                    }
                }).start();
                break;
        }
    }

    public void updateData() {
        // Refreshes only when the book page exists and is attached to its host.
        if (bookrackBookFragment != null && bookrackBookFragment.isAdded()) {
            bookrackBookFragment.updateData();
        }
    }

    public void updateAllData() {
        bookrackVoiceFragment.updateData();
        bookrackBookFragment.updateData();
    }

    public void openMusicPlayActivity(Context context) {
        // Each voice call below is passed on only when the voice page exists and is attached;
        // otherwise openLastMusic returns false.
        if (bookrackVoiceFragment != null && bookrackVoiceFragment.isAdded()) {
            bookrackVoiceFragment.openMusicPlayActivity(context);
        }
    }

    public void updateMusicUI(int playPos) {
        if (bookrackVoiceFragment != null && bookrackVoiceFragment.isAdded()) {
            bookrackVoiceFragment.updateUI(playPos);
        }
    }


    public boolean openLastMusic(Context context) {
        if (bookrackVoiceFragment != null && bookrackVoiceFragment.isAdded()) {
            return bookrackVoiceFragment.openLastMusic(context);
        }
        return false;
    }

    // Applies the voice list action chosen for the given request and result codes
    public void voiceGroupDispose(int requestCode, int resultCode) {
        // Request 59 with result 60 moves voice items to another group, and request 58 with result
        // 61 changes the group. Result 63 calls deleteOnly and result 62 calls deleteAll under
        // either request. Any other pair does nothing.
        if (requestCode == 59) {
            if (resultCode == 60) {
                bookrackVoiceFragment.voiceMoveGroup();
            } else if (resultCode == 63) {
                bookrackVoiceFragment.deleteOnly();
            } else if (resultCode == 62) {
                bookrackVoiceFragment.deleteAll();
            }
        } else if (requestCode == 58) {
            if (resultCode == 61) {
                bookrackVoiceFragment.voiceChangeGroup();
            } else if (resultCode == 63) {
                bookrackVoiceFragment.deleteOnly();
            } else if (resultCode == 62) {
                bookrackVoiceFragment.deleteAll();
            }
        }
    }

    public boolean hasVoiceDoc() {
        return bookrackVoiceFragment.hasVoiceDoc();
    }

    /**
     * Switches pages without the slide animation; onPageSelected still updates the header.
     */
    public void changeViewPagerPosition(int position) {
        viewPager.setCurrentItem(position, false);
    }

    /**
     * Built with no looper argument, so messages are handled on the looper of the thread that
     * creates this fragment. This carries the worker-thread completions from updateBook back to
     * that thread. The message code matches the page passed to updateBook.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    bookrackBookFragment.updateOk();
                    bookrackVoiceFragment.updateOk();
                    BookrackDialogHelper.dismissProgressDialog();
                    break;
                case 1:
                    bookrackVoiceFragment.updateOk();
                    BookrackDialogHelper.dismissProgressDialog();
                    break;
            }
            // Returning true marks the message as handled, so the Handler does not pass it on to
            // its own handleMessage.
            return true;
        }
    });
}
