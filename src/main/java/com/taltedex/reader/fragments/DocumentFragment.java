/*
 * Hosts the document section: a tab strip over a ScrollableViewPager holding one
 * DocumentDownloadedFragment, plus an add-book button that launches AddBookActivity for a result.
 * The move callback given to setMoveCallback is handed to the child page while the view is built,
 * so it has to be set before onCreateView runs. Under the import request code, onActivityResult
 * either asks the callback to switch to page 0 or 1, or reopens the catalog at position 0 through
 * the child page.
 */
package com.taltedex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltedex.reader.R;
import com.taltedex.reader.activity.AddBookActivity;
import com.taltedex.reader.adapter.ViewPagerAdapter;
import com.taltedex.reader.callback.DocumentMoveCallback;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.utils.TabLayoutHelper;
import com.taltedex.reader.view.ScrollableViewPager;

import java.util.ArrayList;
import java.util.List;

public class DocumentFragment extends BaseFragment implements View.OnClickListener {

    protected TabLayout tabLayout;
    protected ScrollableViewPager viewPager;
    protected DocumentDownloadedFragment downloadedFragment;

    private DocumentMoveCallback callback;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_document, container, false);

        initId(root);
        initData();

        return root;
    }

    private void initId(View root) {
        tabLayout = root.findViewById(R.id.tab_layout);
        viewPager = root.findViewById(R.id.view_pager);

        root.findViewById(R.id.add_book).setOnClickListener(this);

    }

    private void initData() {

        tabLayout.addTab(tabLayout.newTab().setText("已经下载"));

        List<BaseFragment> mFragments = new ArrayList<>();
        downloadedFragment = new DocumentDownloadedFragment();
        // Passes whatever callback is set at this moment; a later setMoveCallback call updates
        // only this fragment, not the child.
        downloadedFragment.setMoveCallback(callback);
        mFragments.add(downloadedFragment);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), mFragments);
        viewPager.setAdapter(adapter);
        // With one page the limit is 1 - 1 = 0, which ViewPager raises to its minimum of 1.
        viewPager.setOffscreenPageLimit(mFragments.size()-1);

        // Posted so the indicator is adjusted after the current layout pass instead of during view
        // creation.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                TabLayoutHelper.setIndicator(tabLayout, 40, 40);
            }
        });
    }

    @Override
    public String getTitle() {
        return "文件";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_book:
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent(getContext(), AddBookActivity.class);
                    // Uses the same request code as the catalog launch in the child page, so a
                    // single request-code check in onActivityResult covers results from both
                    // screens.
                    activity.startActivityForResult(intent, Constant.IMPORT_BOOK_REQUEST_CODE);
                }
                break;
        }
    }

    public void setMoveCallback(DocumentMoveCallback callback) {
        this.callback = callback;
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constant.IMPORT_BOOK_REQUEST_CODE) {
            // The scan pages in this document finish with these codes. For example,
            // COMPRESS_RESULT_CODE_SYNC_VOICE lands on page 1, and COMPRESS_RESULT_CODE_SYNC opens
            // the catalog for position 0.
            if (resultCode == Constant.IMPORT_BOOK_RESULT_CODE) {
                callback.moveFragmentPosition(0);
            } else if (resultCode == Constant.IMPORT_BOOK_RESULT_CODE_VOICE) {
                callback.moveFragmentPosition(1);
            } else if (resultCode == Constant.COMPRESS_RESULT_CODE_SYNC_BOOK) {
                callback.moveFragmentPosition(0);
            } else if (resultCode == Constant.COMPRESS_RESULT_CODE_SYNC_VOICE) {
                callback.moveFragmentPosition(1);
            } else if (resultCode == Constant.COMPRESS_RESULT_CODE_SYNC) {
                downloadedClickPosition(0);
            } else if (resultCode == Constant.COMPRESS_RESULT_CODE) {
                downloadedClickPosition(0);
            }
        }
    }

    /**
     * Delegates to the child page, which launches the catalog screen for that position.
     */
    public void downloadedClickPosition(int position) {
        downloadedFragment.downloadedClickListener(position);
    }
}
