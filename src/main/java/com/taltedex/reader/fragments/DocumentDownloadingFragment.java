/*
 * Placeholder page for documents still downloading: it only inflates its layout and supplies its
 * tab title, with no data or listeners.
 */
package com.taltedex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltedex.reader.R;

public class DocumentDownloadingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_document_downloading, container, false);
    }

    @Override
    public String getTitle() {
        return "正在下载";
    }
}
