/*
 * Renders a horizontal breadcrumb of folder path segments, with one HeaderFiles entry per row.
 * Every row after the first shows an arrow before its name, and the first row's indicator is
 * transparent, so the path reads left to right. A tap reports the row's current adapter position
 * to the caller through onHeaderItemClick.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class FileHorizontalAdapter extends RecyclerView.Adapter<FileHorizontalAdapter.HorizontalViewHolder> {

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

    public FileHorizontalAdapter(Context context, List<HeaderFiles> headerFiles, HorizontalRecycleViewClickListener clickListener) {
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
        // Both branches set the background, so a recycled holder never keeps an arrow from another
        // position. For example, segments [a, b, c] bind as "a", "> b", "> c".
        if (position == 0) {
            holder.imageView.setBackgroundColor(Color.TRANSPARENT);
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
