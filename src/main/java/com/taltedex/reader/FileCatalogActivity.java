/*
 * Lists the files of one category under the app's transmit directory, lets the user walk into
 * folders through a breadcrumb bar, and imports the checked files into the bookshelf. headerFiles
 * is the breadcrumb stack shared with the horizontal adapter, and its last entry is always the
 * directory on screen. localFileBeans is the list the file adapter draws. Every navigation step
 * changes headerFiles and then calls loadFiles, which rebuilds localFileBeans and refreshes both
 * adapters and the bottom bar. Import hands the checked items to ImportUtils, and its result comes
 * back as a message to mHandler; most results end the activity with a result code.
 */
package com.taltedex.reader;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.adapter.FileAdapter;
import com.taltedex.reader.adapter.FileHorizontalAdapter;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.DocumentDownloadedBean;
import com.taltedex.reader.entities.HeaderFiles;
import com.taltedex.reader.entities.LocalFileBean;
import com.taltedex.reader.utils.BookPreferenceHelper;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.DocumentUtil;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.ImportUtils;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/***
 * 本地文件目录：列出 transmit/ 中某一分类（extra pos，Constant 的 FILE_TYPE_*）的文件，可进入文件夹、选中导入书架
 */
public class FileCatalogActivity extends AppCompatActivity implements View.OnClickListener,
        FileAdapter.FileOnClickListener, FileHorizontalAdapter.HorizontalRecycleViewClickListener {

    /**
     * Suffixes that count as documents, compared in lower case. The document category keeps only
     * files with these suffixes, and the other category keeps only files without them; folders are
     * never filtered by suffix.
     */
    private static final List<String> DOC_SUFFIX = Arrays.asList("txt", "pdf", "doc", "docx", "ppt", "pptx",
            "xls", "xlsx", "epub", "umd", "chm");

    protected int pos;
    protected List<HeaderFiles> headerFiles = new ArrayList<>();
    protected List<LocalFileBean> localFileBeans = new ArrayList<>();
    protected RecyclerView headerRecyclerView;
    protected FileHorizontalAdapter headerAdapter;
    protected RecyclerView recyclerView;
    protected FileAdapter adapter;
    protected TextView importTextView, selectAllView, emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_catalog);
        MyUtils.initWindows(this, Color.parseColor("#08B294"));

        // The category index is also used as a position in the classify list filled below, so it
        // must be a valid position there; it defaults to 0.
        pos = getIntent().getIntExtra("pos", 0);
        List<DocumentDownloadedBean> classify = new ArrayList<>();
        DocumentUtil.setDocumentClassify(classify);

        findViewById(R.id.catalog_return).setOnClickListener(this);
        ((TextView) findViewById(R.id.catalog_title)).setText(classify.get(pos).title);
        emptyView = (TextView) findViewById(R.id.catalog_empty);
        selectAllView = (TextView) findViewById(R.id.select_all);
        selectAllView.setOnClickListener(this);
        importTextView = (TextView) findViewById(R.id.import_immediately);
        importTextView.setOnClickListener(this);

        HeaderFiles root = new HeaderFiles();
        // The breadcrumb root is the transmit directory itself, shown under the category title.
        root.headFilePath = FileUtils.generateLocalFile(this, "", "/transmit").getAbsolutePath();
        root.headFileName = classify.get(pos).title;
        headerFiles.add(root);

        headerRecyclerView = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
        headerAdapter = new FileHorizontalAdapter(this, headerFiles, this);
        headerRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        headerRecyclerView.setAdapter(headerAdapter);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new FileAdapter(this, localFileBeans, this);
        adapter.setType(pos);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The first load lists the root, since headerFiles holds only that entry at this point.
        loadFiles();
    }

    /**
     * 列出当前目录（面包屑最后一项）：文件夹在前，其后是本分类的文件；已在书架上的文件标为已导入，只能删除
     */
    private void loadFiles() {
        // Paths already on the bookshelf. Each bookshelf entry adds both its own path and the path
        // of its copy in transmit, so a listed file counts as added in either form.
        List<String> added = new ArrayList<>();
        HashMap<String, String> filePathList = BookPreferenceHelper.getFilePathList(this);
        for (String path : BookPreferenceHelper.getBookshelfList(this)) {
            added.add(path);
            // 书架上的外部文件，其副本在 transmit 中（重名时记在文件路径表里）
            added.add(filePathList.containsKey(path) ? filePathList.get(path)
                    : FileUtils.generateLocalFile(this, path, "/transmit").getPath());
        }
        // Cleared before refilling, so the adapter, which was given this same list, never shows
        // entries from the previous directory.
        localFileBeans.clear();
        // “文档”与“其他”同属 FILE_TYPE_FILE，再按后缀分开
        FileUtils.generateLocalFile(localFileBeans, headerFiles.get(headerFiles.size() - 1).headFilePath,
                added, pos == Constant.FILE_TYPE_OTHER ? Constant.FILE_TYPE_FILE : pos);
        if (pos == Constant.FILE_TYPE_FILE || pos == Constant.FILE_TYPE_OTHER) {
            for (Iterator<LocalFileBean> iterator = localFileBeans.iterator(); iterator.hasNext(); ) {
                LocalFileBean bean = iterator.next();
                // A non-folder is removed when its document-suffix test disagrees with the
                // category. With pos FILE_TYPE_FILE, a.pdf gives true == true and stays, while
                // a.zip gives false != true and is dropped; with FILE_TYPE_OTHER the outcomes
                // flip.
                if (bean.type != Constant.LOCAL_FLODER_TYPE && DOC_SUFFIX.contains(FileUtils.getFileType(bean.fileName).toLowerCase()) != (pos == Constant.FILE_TYPE_FILE)) {
                    iterator.remove();
                }
            }
        }
        // The header adapter is refreshed here too, because callers change headerFiles before
        // calling this method.
        headerAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        // The empty notice follows the filtered list, so a folder holding only files of the other
        // category shows as empty.
        emptyView.setVisibility(localFileBeans.isEmpty() ? View.VISIBLE : View.GONE);
        setBottomText();
    }

    private void setBottomText() {
        importTextView.setText("导入书架（" + adapter.getCheckCount() + "）");
        // Everything counts as selected only when there is at least one item; without the non-zero
        // check, an empty folder would read 0 == 0 and offer to cancel the selection.
        boolean all = adapter.getAllItem() != 0 && adapter.getCheckCount() == adapter.getAllItem();
        selectAllView.setText(all ? "取消全选" : "全选");
    }

    @Override
    public void itemOnClick(int position) {
        // 进入文件夹
        LocalFileBean bean = localFileBeans.get(position);
        // The new crumb must be pushed before loadFiles runs, because loadFiles always lists the
        // last crumb.
        HeaderFiles headerFile = new HeaderFiles();
        headerFile.headFilePath = bean.file.getAbsolutePath();
        headerFile.headFileName = bean.fileName;
        headerFiles.add(headerFile);
        loadFiles();
        // Scrolls the breadcrumb bar so the newly added last crumb is visible.
        headerRecyclerView.scrollToPosition(headerFiles.size() - 1);
    }

    @Override
    public void onHeaderItemClick(int position) {
        // 回到面包屑中的某一级
        while (headerFiles.size() > position + 1) {
            headerFiles.remove(headerFiles.size() - 1);
        }
        loadFiles();
    }

    @Override
    public void clickCheck() {
        // Each check change in the file adapter updates the import count and the select-all label.
        setBottomText();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.catalog_return:
                finish();
                break;
            case R.id.select_all:
                // Same all-selected test as setBottomText, so the button toggles between selecting
                // everything and clearing the selection.
                if (adapter.getAllItem() != 0 && adapter.getCheckCount() == adapter.getAllItem()) {
                    adapter.recoverAll();
                } else {
                    adapter.selectAll();
                }
                setBottomText();
                break;
            case R.id.import_immediately:
                if (adapter.getCheckCount() == 0) {
                    ToastUtils.showToastShort(this, "你还没有选中书籍哦");
                    return;
                }
                // Disabled so a second tap cannot start another import while this one runs. Only
                // the COMPRESS_ALL_ERROR_UNUSE result turns it back on, because every other
                // handled result finishes the activity.
                importTextView.setClickable(false);
                BookrackDialogHelper.showProgressDialog(this, "导入书架");
                ImportUtils.disposeImportData(this, mHandler, adapter.getCheckItem());
                break;
        }
    }

    /**
     * 导入结果，消息与结果码同 ScanImportFragment
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The handler is built without a Looper argument on the main thread, so these branches
            // run there and may touch views.
            switch (msg.what) {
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
                    // This result keeps the screen open: the selection is cleared and the import
                    // button is enabled again so the user can choose other files.
                    adapter.recoverAll();
                    setBottomText();
                    importTextView.setClickable(true);
                    BookrackDialogHelper.dismissProgressDialog();
                    ToastUtils.showToastLong(FileCatalogActivity.this, "请检查，压缩文件受损");
                    break;
            }
            // Returning true marks every message as handled, including codes not listed here.
            return true;
        }
    });

    /**
     * Shared ending for import results: show the toast, close the progress dialog, hand the result
     * code to the caller and finish.
     */
    private void disposeResult(String title, int result) {
        ToastUtils.showToastShort(this, title);
        BookrackDialogHelper.dismissProgressDialog();
        setResult(result);
        finish();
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
}
