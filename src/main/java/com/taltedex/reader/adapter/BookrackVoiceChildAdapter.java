/*
 * Lists the child entries of a voice book, binding each BookrackVoiceChildBean's name and size
 * into a single row layout.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.BookrackVoiceChildBean;

import java.util.List;

public class BookrackVoiceChildAdapter extends RecyclerView.Adapter<BookrackVoiceChildAdapter.VoiceChildViewHolder> {

    /**
     * Held by reference; a null list shows no rows.
     */
    private List<BookrackVoiceChildBean> bookrackVoiceChildBeanList;
    private Context context;

    public BookrackVoiceChildAdapter(Context context, List<BookrackVoiceChildBean> bookrackVoiceChildBeanList) {
        this.context = context;
        this.bookrackVoiceChildBeanList = bookrackVoiceChildBeanList;

    }

    @NonNull
    @Override
    public VoiceChildViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VoiceChildViewHolder(LayoutInflater.from(context).inflate(R.layout.child_voice_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VoiceChildViewHolder holder, int position) {
        BookrackVoiceChildBean bookrackVoiceChildBean = bookrackVoiceChildBeanList.get(position);
        holder.name.setText(bookrackVoiceChildBean.name);
        // Both fields go straight into the views, with no formatting or null handling here.
        holder.size.setText(bookrackVoiceChildBean.size);
    }

    @Override
    public int getItemCount() {
        return bookrackVoiceChildBeanList != null ? bookrackVoiceChildBeanList.size() : 0;
    }

    /**
     * Looks up the name and size views once per holder, so each bind only sets text.
     */
    class VoiceChildViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView size;

        public VoiceChildViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_name);
            size = itemView.findViewById(R.id.item_size);
        }
    }
}
