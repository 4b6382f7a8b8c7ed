/*
 * Renders a horizontal path bar from HeaderFiles entries, one row per segment. The first row shows
 * a storage icon and each later row shows an arrow, so segments [a, b, c] read as storage a, then
 * > b, then > c. A tap reports the holder's current adapter position through onHeaderItemClick,
 * and the caller decides what it means.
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
import com.taltedex.reader.entities.HeaderFiles;

import java.util.List;

public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.HorizontalViewHolder> {

    /**
     * Holds the caller's list by reference, and a null list gives zero rows.
     */
    private List<HeaderFiles> headerFiles;
    private HorizontalRecycleViewClickListener clickListener;

    public interface HorizontalRecycleViewClickListener {
        void onHeaderItemClick(int position);
    }

    class HorizontalViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView headFile;

        public HorizontalViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.head_indicate);
            headFile = itemView.findViewById(R.id.head_file);
        }
    }

    /**
     * Used only to get a LayoutInflater for new rows.
     */
    private Context context ;

    public HorizontalAdapter(Context context, List<HeaderFiles> headerFiles, HorizontalRecycleViewClickListener clickListener) {
        this.context = context ;
        this.headerFiles = headerFiles ;
        this.clickListener = clickListener ;
    }

    @NonNull
    @Override
    public HorizontalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HorizontalViewHolder(LayoutInflater.from(context).inflate(R.layout.horizontal_next_layout,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull final HorizontalViewHolder holder, final int position) {
        HeaderFiles nextFiles = headerFiles.get(position) ;
        // Both branches set the background, so a recycled holder never keeps the storage icon or
        // an arrow from another position.
        if (position == 0) {
            holder.imageView.setBackgroundResource(R.drawable.header_storage);
        } else {
            holder.imageView.setBackgroundResource(R.drawable.top_path_arrow);
        }
        holder.headFile.setText(nextFiles.headFileName);
        // The listener is set again on every bind because holders are recycled.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time, which is NO_POSITION (-1) if the row is being
                // removed.
                clickListener.onHeaderItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        int ret = 0 ;
        if (null != headerFiles) {
            ret = headerFiles.size() ;
        }
        return ret;
    }

}
