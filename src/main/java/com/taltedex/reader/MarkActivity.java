/*
 * Shows the chapter list and the bookmarks of the book currently open in the PageFactory singleton
 * as two tabs. Tapping an entry moves that shared factory to the entry's begin position and closes
 * the screen. Chapters come from the factory, while bookmarks are read from the database by book
 * path. Deleting a bookmark removes both its database row and its list item, then asks the factory
 * to update its marks.
 */
package com.taltedex.reader;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltedex.reader.adapter.MarkAdapter;
import com.taltedex.reader.entities.BookChapter;
import com.taltedex.reader.entities.BookMarks;
import com.taltedex.reader.entities.PageFactory;
import com.taltedex.reader.utils.MyUtils;

import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的书的目录和书签：点一项跳到那里，书签可删除。
 */
public class MarkActivity extends AppCompatActivity implements View.OnClickListener {

    private PageFactory pageFactory;
    private final List<BookChapter> chapters = new ArrayList<>();
    private final List<BookMarks> bookMarks = new ArrayList<>();
    private MarkAdapter markAdapter;
    private TextView tvCatalog;
    private TextView tvMark;
    private TextView tvEmpty;
    private ListView lvCatalog;
    private RecyclerView rvMark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark);
        MyUtils.initWindows(this, Color.parseColor("#08b294"));
        pageFactory = PageFactory.getInstance();
        findViewById(R.id.iv_back).setOnClickListener(this);
        tvCatalog = (TextView) findViewById(R.id.tv_catalog);
        tvMark = (TextView) findViewById(R.id.tv_mark);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        lvCatalog = (ListView) findViewById(R.id.lv_catalog);
        rvMark = (RecyclerView) findViewById(R.id.rv_mark);
        tvCatalog.setOnClickListener(this);
        tvMark.setOnClickListener(this);

        // chapters and names are filled in the same order, so a list position is also the
        // chapter's index.
        chapters.addAll(pageFactory.getChapters());
        List<String> names = new ArrayList<>();
        for (BookChapter chapter : chapters) {
            names.add(chapter.getChapterName());
        }
        lvCatalog.setAdapter(new ArrayAdapter<>(this, R.layout.catalog_item_layout, R.id.tv_chapter, names));
        lvCatalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Jumps to the chapter's begin position in the shared factory, then closes this
                // screen.
                pageFactory.changeChapter(chapters.get(position).getBegin());
                finish();
            }
        });

        // LitePal query for the marks stored under this book's path.
        bookMarks.addAll(DataSupport.where("bookpath = ?", pageFactory.getBookPath()).find(BookMarks.class));
        markAdapter = new MarkAdapter(this, bookMarks);
        rvMark.setLayoutManager(new LinearLayoutManager(this));
        rvMark.setAdapter(markAdapter);
        markAdapter.setOnRecyclerViewListener(new MarkAdapter.OnRecyclerViewListener() {
            @Override
            public void markOnItemClick(int position) {
                pageFactory.changeChapter(bookMarks.get(position).getBegin());
                finish();
            }

            @Override
            public void onDeleteClick(View v, int position) {
                // The id is read before the item is removed from the list. Swapping these two
                // lines would delete the next mark's row, or fail on the last item.
                DataSupport.delete(BookMarks.class, bookMarks.get(position).getId());
                bookMarks.remove(position);
                markAdapter.notifyDataSetChanged();
                // Lets the factory's marks follow the deletion.
                pageFactory.updateMarks();
                // Re-applies the bookmark tab so the empty notice appears once the last mark is
                // deleted.
                showTab(false);
            }
        });
        showTab(true);
    }

    private void showTab(boolean catalog) {
        tvCatalog.setSelected(catalog);
        tvMark.setSelected(!catalog);
        lvCatalog.setVisibility(catalog ? View.VISIBLE : View.GONE);
        rvMark.setVisibility(catalog ? View.GONE : View.VISIBLE);
        // One empty notice serves both tabs, so its text and visibility follow whichever tab is
        // shown.
        boolean empty = catalog ? chapters.isEmpty() : bookMarks.isEmpty();
        tvEmpty.setText(catalog ? "暂无目录" : "暂无书签");
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_catalog:
                showTab(true);
                break;
            case R.id.tv_mark:
                showTab(false);
                break;
        }
    }
}
