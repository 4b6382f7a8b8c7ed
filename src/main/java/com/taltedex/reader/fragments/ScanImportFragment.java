/*
 * Scans external storage for local files on request, lists them with checkboxes, and imports the
 * checked ones onto the bookshelf. A scan tap starts FileUtils.traversalFiles and an import tap
 * starts ImportUtils.disposeImportData; both report back through mHandler messages. Most import
 * outcomes show a toast, close the progress dialog and finish the host activity with a result
 * code. The all-archives-unusable case instead clears the selection and keeps the screen open.
 * checkCount mirrors the adapter's checked count and drives the import button label.
 */
package com.taltedex.reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.adapter.LocalScanAdapter;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.LocalFileBean;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.ImportUtils;
import com.taltedex.reader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanImportFragment extends BaseFragment implements View.OnClickListener, LocalScanAdapter.LocalScanClickListener {

    protected RecyclerView recyclerView;
    /**
     * Filled by the scan into the same list instance the adapter holds; the view refreshes only
     * when FILE_THREAD_END calls notifyDataSetChanged.
     */
    protected List<LocalFileBean> localFileBeans;
    protected LocalScanAdapter adapter;
    protected View scanButton, scanningView;
    protected TextView importTextView;
    /**
     * Number of checked rows, reread from the adapter on every checkbox change; zero blocks the
     * import.
     */
    protected int checkCount;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan_import, container, false);

        initId(rootView);
        initData();

        return rootView;
    }

    private void initId(View root) {
        scanButton = root.findViewById(R.id.scan_immediately);
        importTextView = root.findViewById(R.id.import_immediately);

        scanningView = root.findViewById(R.id.scan_state);

        recyclerView = root.findViewById(R.id.recycler_view);

        scanButton.setOnClickListener(this);
        importTextView.setOnClickListener(this);
    }

    private void initData() {

        // 本地文件
        localFileBeans = new ArrayList<>();

        adapter = new LocalScanAdapter(getContext(), localFileBeans, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getTitle() {
        return "智能搜索";
    }

    /**
     * 底部TEXT
     */
    private void setBottomText() {

        // With three checked items the label reads 导入书架（3）.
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

                // Disabled so a second tap cannot start another import while one runs. Only
                // COMPRESS_ALL_ERROR_UNUSE enables it again, because the other import outcomes
                // finish the activity.
                importTextView.setClickable(false);
                Context context = getContext();

                if (context != null) {
                    BookrackDialogHelper.showProgressDialog(context, "导入书架");
                    ImportUtils.disposeImportData(getContext(), mHandler, adapter.getCheckItem());
                }
                break;
            case R.id.scan_immediately:
                // The scanning indicator doubles as the in-progress flag: it stays visible from
                // the start of a scan until FILE_THREAD_END hides it, so repeated taps are
                // refused.
                if (scanningView.getVisibility() == View.VISIBLE) {
                    ToastUtils.showToastShort(getContext(), "请稍后，正在扫描");
                    return;
                }

                scanningView.setVisibility(View.VISIBLE);
                // Starts from the root of external storage; results land in localFileBeans, which
                // the handler's FILE_THREAD_END case then displays.
                FileUtils.traversalFiles(false, getContext(), localFileBeans, mHandler, Environment.getExternalStorageDirectory(), true, 5);
                break;
        }
    }

    /**
     * Built in a field initializer with no Looper argument, so it binds to the thread that
     * constructs the fragment and its callbacks may touch views. Returning true marks every
     * message as handled.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.FILE_THREAD_END:
                    scanningView.setVisibility(View.INVISIBLE);
                    // The scan button is hidden after the first scan, and the import button takes
                    // its place.
                    scanButton.setVisibility(View.INVISIBLE);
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
                    // Keeps the screen open: the selection and counter are reset, the import
                    // button is re-enabled and the dialog is closed, so other files can be picked.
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
     * Sets the result on the host activity before finishing it. The codes used are among those
     * DocumentFragment.onActivityResult checks, for example IMPORT_BOOK_RESULT_CODE for page 0.
     */
    private void disposeResult(String title, int result) {
        ToastUtils.showToastShort(getContext(), title);
        BookrackDialogHelper.dismissProgressDialog();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(result);
            activity.finish();
        }
    }

    @Override
    public void localItemClick(int position) {

    }

    @Override
    public void clickCheck() {
        checkCount = adapter.getCheckCount();
        setBottomText();
    }
}
