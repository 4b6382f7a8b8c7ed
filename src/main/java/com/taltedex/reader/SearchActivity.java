/*
 * Searches the text of one book, passed in as the "bookList" extra, and returns the position of a
 * chosen hit to the caller. A search starts from either the search button or the keyboard's search
 * action. The first search opens the book on a background BookTask and caches the entries from
 * BookUtils.getSearchBook in books. Later searches filter that cache directly on the main thread.
 * Matches are copied into bookSearches, which feeds the adapter, and setHint shows the match count
 * with the number highlighted. Tapping a result sets RESULT_OK with a "pos" extra and finishes.
 */
package com.taltedex.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.taltedex.reader.activity.CustomBaseActivity;
import com.taltedex.reader.adapter.SearchAdapter;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.BookSearch;
import com.taltedex.reader.utils.BookUtils;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.StringUtil;
import com.taltedex.reader.view.LoadingIndicatorView;
import com.wang.avi.indicators.BallSpinFadeLoaderIndicator;

import java.util.ArrayList;

public class SearchActivity extends CustomBaseActivity {

    @BindView(R.id.cancel)
    TextView cancel;
    @BindView(R.id.search_bt)
    TextView searchBt;
    @BindView(R.id.delete_bt)
    ImageView deleteBt;
    @BindView(R.id.edit_search)
    EditText editSearch;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.resul_num)
    TextView resulNum;
    @BindView(R.id.loading)
    LoadingIndicatorView loadingIndicatorView;

    /**
     * Book length from the "bookLen" extra, or 0 when it is absent; it is only handed to
     * SearchAdapter.
     */
    long bookLen;
    Book book;

    SearchAdapter searchAdapter;
    /**
     * Holds the current matches shown in the list; it is always refilled in place with clear and
     * add, never replaced.
     */
    ArrayList<BookSearch> bookSearches = new ArrayList<>();

    /**
     * Caches every searchable entry of the book and stays empty until the first BookTask succeeds;
     * its emptiness decides whether a search must open the book first.
     */
    ArrayList<BookSearch> books = new ArrayList<>();

    BookUtils bookUtils;

    @Override
    public int getLayoutRes() {
        return R.layout.search_layout;
    }

    @Override
    protected void initData() {
        MyUtils.initWindows(this, Color.parseColor("#08b294"));//initWindows

        Intent intent = getIntent();
        bookLen = intent.getLongExtra("bookLen", 0l);
        // The extra is named "bookList" but is cast to a single Book, which BookTask later opens.
        book = (Book) intent.getSerializableExtra("bookList");

        initTitle();

        resulNum.setVisibility(View.GONE);
        // The loader stays hidden until a search starts.
        loadingIndicatorView.setIndicator(new BallSpinFadeLoaderIndicator());
        loadingIndicatorView.hide();
        bookUtils = new BookUtils(this);
        searchBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = editSearch.getText().toString();
                if (!StringUtil.isNullOrEmpty(content)) {
                    MyUtils.hideSoftInputMethod(SearchActivity.this);
                    loadingIndicatorView.show();
                    //已读取过书本内容时直接在列表中搜索，否则先打开书本

                    if (books != null && books.size() != 0) {
                        bookSearches.clear();
                        for (BookSearch bookSearch : books) {
                            if (bookSearch != null && !StringUtil.isNullOrEmpty(bookSearch.getText())
                                    && bookSearch.getText().contains(content)) {
                                bookSearches.add(bookSearch);
                            }
                        }
                        // The adapter is given the query, then the list is refreshed because
                        // bookSearches was changed in place.
                        searchAdapter.setSearchText(content);
                        searchAdapter.notifyDataSetChanged();

                        if (bookSearches == null || bookSearches.size() == 0) {
                            Toast.makeText(SearchActivity.this, "没搜索到内容", Toast.LENGTH_LONG).show();
                        }

                        setHint(bookSearches.size());
                        loadingIndicatorView.hide();
                    } else {
                        // On a cache miss each search makes a new task, since an AsyncTask
                        // instance can be executed only once.
                        bookTask = new BookTask();
                        bookTask.execute(content);
                    }
                } else {
                    // For an empty query nothing is searched and the hint shows 0 matches.
                    Toast.makeText(SearchActivity.this, "搜索内容不能为空", Toast.LENGTH_LONG).show();
                    setHint(0);
                }

            }
        });

        // The adapter is created after the button listener is attached; this works because the
        // listener only runs on a later click, after initData has finished.
        searchAdapter = new SearchAdapter(this, bookSearches, bookLen);
        recyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(searchAdapter);
        searchAdapter.setOnRecyclerViewListener(new SearchAdapter.OnRecyclerViewListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // Ignores a tapped position that is beyond the current match list.
                if (bookSearches != null && bookSearches.size() > pos) {
                    BookSearch bookSearch = bookSearches.get(pos);
                    Intent intent = new Intent();
                    // Returns the entry's position in the book, not the row index, as the result
                    // the caller receives.
                    intent.putExtra("pos", bookSearch.getPosition());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });


        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 判断是否是“搜索”键
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    MyUtils.hideSoftInputMethod(SearchActivity.this);
                    String content = editSearch.getText().toString();
                    if (TextUtils.isEmpty(content)) {
                        Toast.makeText(SearchActivity.this, "搜索内容不能为空", Toast.LENGTH_LONG).show();
                        return true;
                    }

                    loadingIndicatorView.show();
                    //已读取过书本内容时直接在列表中搜索，否则先打开书本

                    if (books != null && books.size() != 0) {
                        bookSearches.clear();
                        for (BookSearch bookSearch : books) {
                            if (bookSearch != null && !StringUtil.isNullOrEmpty(bookSearch.getText())
                                    && bookSearch.getText().contains(content)) {
                                bookSearches.add(bookSearch);
                            }
                        }
                        searchAdapter.setSearchText(content);
                        searchAdapter.notifyDataSetChanged();

                        if (bookSearches == null || bookSearches.size() == 0) {
                            Toast.makeText(SearchActivity.this, "没搜索到内容", Toast.LENGTH_LONG).show();
                        }

                        setHint(bookSearches.size());
                        loadingIndicatorView.hide();
                    } else {
                        bookTask = new BookTask();
                        bookTask.execute(content);
                    }
                    return true;
                }
                return false;
            }
        });

        deleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSearch.setText("");
            }
        });

    }

    BookTask bookTask;

    @Override
    protected void initListener() {

    }

    private void initTitle() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchActivity.this.finish();
            }
        });
    }


    /**
     * Formats result_num_tip with the count and paints the count's digits red. The span starts
     * where the count's digits first appear in the formatted text. For count 12 it covers two
     * characters, e.g. indexes 6 to 8 in "Found 12 results".
     */
    private void setHint(int count) {
        String patten = getString(R.string.result_num_tip);
        String result = String.format(patten, count);
        int start = result.indexOf(count + "");
        int end = start + (count + "").length();
        // 创建改变字体颜色的ForegroundColorSpan对象
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ff3333"));
        // 创建一个SpannableStringBuilder对象
        SpannableStringBuilder builder = new SpannableStringBuilder(result);
        // SPAN_EXCLUSIVE_EXCLUSIVE 字符串的插入部分不受字符串样式调整的影响
        // SPAN_EXCLUSIVE_INCLUSIVE 包含字符串的插入部分
        // SPAN_INCLUSIVE_EXCLUSIVE 不包含字符串插入部分
        // SPAN_INCLUSIVE_INCLUSIVE 字符串的插入部分受到字符串的影响
        builder.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        resulNum.setText(builder);
        resulNum.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the book off the main thread, and on success loads the search entries into the cache
     * and runs the first filter. If openBook throws, it returns false, and onPostExecute then
     * shows an error toast and a zero hint.
     */
    private class BookTask extends AsyncTask<String, Void, Boolean> {

        private String content = "";

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // The loader is hidden before the cancel check, so it stops spinning on every path.
            loadingIndicatorView.hide();
            if (isCancelled()) {
                return;
            }

            if (result) {
                // The filtering is posted to the RecyclerView's message queue, so it runs on the
                // main thread after onPostExecute returns.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {

                        books.clear();
                        // Fills the cache once, so later searches take the in-memory branch.
                        books.addAll(bookUtils.getSearchBook());

                        bookSearches.clear();
                        for (BookSearch bookSearch : books) {
                            if (bookSearch != null && !StringUtil.isNullOrEmpty(bookSearch.getText())
                                    && bookSearch.getText().contains(content)) {
                                bookSearches.add(bookSearch);
                            }
                        }
                        searchAdapter.setSearchText(content);
                        searchAdapter.notifyDataSetChanged();

                        if (bookSearches == null || bookSearches.size() == 0) {
                            Toast.makeText(SearchActivity.this, "没搜索到内容", Toast.LENGTH_LONG).show();
                        }

                        setHint(bookSearches.size());

                    }
                });

            } else {
                Toast.makeText(SearchActivity.this, "打开书本失败！", Toast.LENGTH_SHORT).show();
                setHint(0);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The query is saved here and read by onPostExecute, which AsyncTask runs after
            // doInBackground returns.
            content = strings[0];
            try {
                bookUtils.openBook(book);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

}
