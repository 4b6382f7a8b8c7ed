/*
 * Shows the downloaded documents in a three-column grid and, when one is tapped, opens
 * FileCatalogActivity for a result with the tapped grid position. The list is filled once by
 * DocumentUtil.setDocumentClassify while the view is built, and the adapter reports taps back
 * through downloadedClickListener. onActivityResult maps returned codes onto the move callback,
 * which must be set through setMoveCallback before a matching result arrives.
 */
package com.taltedex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltedex.reader.FileCatalogActivity;
import com.taltedex.reader.R;
import com.taltedex.reader.adapter.DocumentDownloadedAdapter;
import com.taltedex.reader.callback.DocumentMoveCallback;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.DocumentDownloadedBean;
import com.taltedex.reader.utils.DocumentUtil;

import java.util.ArrayList;
import java.util.List;

public class DocumentDownloadedFragment extends BaseFragment implements DocumentDownloadedAdapter.DocumentDownloadedClickListener{

    protected RecyclerView recyclerView;
    protected List<DocumentDownloadedBean> downloadedBeans;

    private DocumentMoveCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_document_downloaded, container, false);

        initId(root);
        initData();

        return root;
    }

    private void initId(View root) {
        recyclerView = root.findViewById(R.id.recycler_view);
    }

    private void initData() {
        downloadedBeans = new ArrayList<>();

        // Fills the list in place before the adapter is built, so the grid shows its contents on
        // first layout without a notify call.
        DocumentUtil.setDocumentClassify(downloadedBeans);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        DocumentDownloadedAdapter adapter = new DocumentDownloadedAdapter(getContext(), downloadedBeans, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getTitle() {
        return "已经下载";
    }

    @Override
    public void downloadedClickListener(int position) {

        Intent intent = new Intent(getContext(), FileCatalogActivity.class);
        // The tapped grid index travels to the catalog screen under the "pos" extra.
        intent.putExtra("pos", position);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Started on the host activity rather than on this fragment, so the result is
            // delivered to the activity's onActivityResult, not to this fragment automatically.
            activity.startActivityForResult(intent, Constant.IMPORT_BOOK_REQUEST_CODE);
        }
    }

    public void setMoveCallback(DocumentMoveCallback callback) {
        this.callback = callback;
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A book import result selects page 0 and a voice import result selects page 1. A compress
        // result reopens the catalog for position 0.
        if (requestCode == Constant.IMPORT_BOOK_REQUEST_CODE) {
            if (resultCode == Constant.IMPORT_BOOK_RESULT_CODE) {
                callback.moveFragmentPosition(0);
            } else if (resultCode == Constant.IMPORT_BOOK_RESULT_CODE_VOICE) {
                callback.moveFragmentPosition(1);
            } else if (resultCode == Constant.COMPRESS_RESULT_CODE) {
                downloadedClickListener(0);
            }
        }
    }

}
