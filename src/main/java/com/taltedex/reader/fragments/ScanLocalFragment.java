/*
 * Browses the file system folder by folder, with a horizontal breadcrumb row above a checkable
 * list of the current folder's entries, and imports checked entries onto the bookshelf.
 * headerFiles and localFileBeans are shared with both adapters and refilled in place by FileUtils.
 * After each navigation both adapters are notified and checkCount is reset. Opening a row pushes a
 * breadcrumb, tapping a breadcrumb rebuilds the listing for that level, and import outcomes arrive
 * through mHandler just as on the scan page.
 */
package com.taltedex.reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.adapter.HorizontalAdapter;
import com.taltedex.reader.adapter.LocalScanAdapter;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.HeaderFiles;
import com.taltedex.reader.entities.LocalFileBean;
import com.taltedex.reader.utils.BookPreferenceHelper;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.ImportUtils;
import com.taltedex.reader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanLocalFragment extends BaseFragment implements HorizontalAdapter.HorizontalRecycleViewClickListener,
        LocalScanAdapter.LocalScanClickListener, View.OnClickListener {

    /**
     * Breadcrumb path: each opened row appends one entry holding its absolute path and name.
     */
    protected List<HeaderFiles> headerFiles;
    protected List<LocalFileBean> localFileBeans;

    protected RecyclerView headerRecyclerView;
    protected HorizontalAdapter headerAdapter;
    protected RecyclerView recyclerView;
    protected LocalScanAdapter adapter;
    protected TextView importTextView;
    protected int checkCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scan_local, container, false);

        initId(root);
        initData();

        return root;
    }

    private void initId(View root) {

        // Created here, before initData, because syncLocalFile fills them and both adapters keep
        // these same instances.
        headerFiles = new ArrayList<>();
        localFileBeans = new ArrayList<>();

        headerRecyclerView = root.findViewById(R.id.horizontal_recycler_view);
        recyclerView = root.findViewById(R.id.recycler_view);

        importTextView = root.findViewById(R.id.import_immediately);
        importTextView.setOnClickListener(this);

    }

    private void initData() {
        // 导航栏的设置
        FileUtils.syncLocalFile(getContext(), headerFiles, localFileBeans, 0);
        headerAdapter = new HorizontalAdapter(getContext(), headerFiles, this);
        headerRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        headerRecyclerView.setAdapter(headerAdapter);

        // 本地
        adapter = new LocalScanAdapter(getContext(), localFileBeans, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getTitle() {
        return "SD卡";
    }


    @Override
    public void onHeaderItemClick(int position) {
        //点击头部
        FileUtils.syncLocalFile(getContext(), headerFiles, localFileBeans, position);
        headerAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        checkCount = 0;
        setBottomText();
    }

    @Override
    public void localItemClick(int position) {
        //查看详细内容
        LocalFileBean localFileBean = localFileBeans.get(position);// 选中的item进入下一级

        //子级别添加
        HeaderFiles headerFile = new HeaderFiles();
        headerFile.headFilePath = localFileBean.file.getAbsolutePath();
        headerFile.headFileName = localFileBean.fileName;

        // Pushed before the listing is rebuilt, so the breadcrumb row and the list change together
        // in the notify calls below.
        headerFiles.add(headerFile);

        // Cleared first, because generateLocalFile fills the list the adapter already holds.
        localFileBeans.clear();

        // The bookshelf list from preferences is passed to generateLocalFile as a filter for the
        // opened folder's listing.
        List<String> filterList = BookPreferenceHelper.getBookshelfList(getContext());
        FileUtils.generateLocalFile(localFileBeans, headerFile.headFilePath, filterList, 0);

        headerAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        // 滚动
        LinearLayoutManager layoutManager = ((LinearLayoutManager) headerRecyclerView.getLayoutManager());
        // Scrolls so the newest breadcrumb, at index itemCount - 1, sits at the start; with three
        // crumbs that is index 2.
        layoutManager.scrollToPositionWithOffset(headerAdapter.getItemCount() - 1, 0);

        // A new folder means new rows, so the label falls back to 导入书架（0）.
        checkCount = 0;
        setBottomText();
    }

    @Override
    public void clickCheck() {
        //观察点击选中
        checkCount = adapter.getCheckCount();
        setBottomText();
    }

    private void setBottomText() {
        //底部导入
        importTextView.setText("导入书架（" + checkCount + "）");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.import_immediately:

                if (checkCount == 0) {
                    ToastUtils.showToastShort(getContext(), "你还没有选中书籍哦");
                    return;
                }

                // Blocks repeated taps while the import runs. Only COMPRESS_ALL_ERROR_UNUSE makes
                // it clickable again, since the other outcomes finish the activity.
                importTextView.setClickable(false);
                Context context = getContext();
                if (context != null) {
                    BookrackDialogHelper.showProgressDialog(context, "导入书架");
                    ImportUtils.disposeImportData(getContext(), mHandler, adapter.getCheckItem());
                }

                break;

        }

    }

    /**
     * Bound to the Looper of the thread that constructs the fragment. Each import outcome maps to
     * a toast and a result code for the host activity.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.FILE_THREAD_END:
                    // Only reveals the import button; this page has no scan indicator to hide.
                    importTextView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    break;
                case Constant.IMPORT_SUCCESS_BOOK:
                    disposeResult("书架导入成功", Constant.IMPORT_BOOK_RESULT_CODE);
                    break;
                case Constant.IMPORT_SUCCESS_VOICE:
                    disposeResult("书架导入成功", Constant.IMPORT_BOOK_RESULT_CODE_VOICE);
                    break;
                case Constant.COMPRESS_ALL_ERROR_BOOK:
                    disposeResult("请检查，压缩文件受损", Constant.COMPRESS_RESULT_CODE_SYNC_BOOK);
                    break;
                case Constant.COMPRESS_ALL_ERROR_VOICE:
                    disposeResult("请检查，压缩文件受损", Constant.COMPRESS_RESULT_CODE_SYNC_VOICE);
                    break;
                case Constant.COMPRESS_SUCCESS:
                    disposeResult("文件已全部解压", Constant.COMPRESS_RESULT_CODE_SYNC);
                    break;
                case Constant.COMPRESS_PORTION_ERROR:
                    disposeResult("部分压缩文件受损", Constant.COMPRESS_RESULT_CODE_SYNC);
                    break;
                case Constant.COMPRESS_ALL_ERROR_UNUSE:
                    // Keeps the browser open with the selection cleared and the import button
                    // usable again.
                    adapter.clearItem();
                    checkCount = 0;
                    setBottomText();
                    importTextView.setClickable(true);
                    BookrackDialogHelper.dismissProgressDialog();
                    ToastUtils.showToastLong(getContext(), "请检查，压缩文件受损");
                    break;
            }
            return true;
        }
    });

    /**
     * COMPRESS_RESULT_CODE_SYNC is shared by the full and partial extraction cases, so the
     * launcher cannot tell them apart from the code alone.
     */
    private void disposeResult(String title, int result) {

        ToastUtils.showToastShort(getContext(), title);
        BookrackDialogHelper.dismissProgressDialog();

        FragmentActivity activity = getActivity();
        if(activity != null) {
            activity.setResult(result);
            activity.finish();
        }

    }

}
