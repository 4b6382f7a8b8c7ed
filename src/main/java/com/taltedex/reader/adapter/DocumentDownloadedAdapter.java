/*
 * Shows downloaded documents in a RecyclerView, with one row per DocumentDownloadedBean showing an
 * icon and a title. The caller supplies the bean list and a click listener. A tap on a row is
 * reported back as an adapter position, and the caller looks the bean up in its own list.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.DocumentDownloadedBean;

import java.util.List;

public class DocumentDownloadedAdapter extends RecyclerView.Adapter<DocumentDownloadedAdapter.DocumentDownloadedViewHolder> {

    /**
     * Holds the caller's list by reference. Later changes show once the adapter is notified, and a
     * null list gives zero rows.
     */
    private List<DocumentDownloadedBean> downloadedBeans;
    private DocumentDownloadedClickListener clickListener;

    private Context context;

    public interface DocumentDownloadedClickListener {
        void downloadedClickListener(int position);
    }

    class DocumentDownloadedViewHolder extends RecyclerView.ViewHolder {
        public ImageView itemIcon;
        public TextView itemName;

        public DocumentDownloadedViewHolder(View itemView) {
            super(itemView);
            itemIcon = itemView.findViewById(R.id.item_icon);
            itemName = itemView.findViewById(R.id.item_name);
        }
    }

    public DocumentDownloadedAdapter(Context context, List<DocumentDownloadedBean> downloadedBeans, DocumentDownloadedClickListener clickListener) {
        this.context = context;
        this.downloadedBeans = downloadedBeans;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public DocumentDownloadedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DocumentDownloadedViewHolder(LayoutInflater.from(context).inflate(R.layout.document_downloaded_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final DocumentDownloadedAdapter.DocumentDownloadedViewHolder holder, int position) {
        DocumentDownloadedBean bean = downloadedBeans.get(position);
        // getLogoId turns the bean's logo value into a drawable resource id for the row icon.
        holder.itemIcon.setImageResource(DocumentDownloadedBean.getLogoId(bean.logo));
        holder.itemName.setText(bean.title);

        // The listener is set again on every bind because holders are recycled across rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at click time rather than the bound position, so the
                // position stays right after inserts or removals. It is NO_POSITION (-1) while the
                // row is being removed.
                clickListener.downloadedClickListener(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        int ret = 0;
        if (downloadedBeans != null) {
            ret = downloadedBeans.size();
        }
        return ret;
    }
}
