/*
 * Shows search hits from a book: the chapter, a text snippet wrapped in "..." with searchText
 * coloured through PartColorTextView, and the hit's position as a percentage of bookLen. Each item
 * view's tag holds the viewType when created and the row position once bound. A click passes that
 * tag to the optional OnRecyclerViewListener. searchText is read at bind time, so setting it
 * affects only rows bound afterward.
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
import com.taltedex.reader.entities.BookSearch;
import com.taltedex.reader.utils.StringUtil;
import com.taltedex.reader.view.PartColorTextView;

import java.text.DecimalFormat;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;
    List<BookSearch> bookSearches;
    /**
     * Divisor for the percentage. Zero leaves the progress text unset.
     */
    long bookLen;
    String searchText;

    public SearchAdapter(Context context, List<BookSearch> bookSearches, long bookLen) {
        this.context = context;
        this.bookSearches = bookSearches;
        this.bookLen = bookLen;
    }

    public void setSearchText(String searchText){
        this.searchText = searchText;
    }

    @Override
    public int getItemCount() {
        // No null check here, so the list passed in must be non-null.
        return bookSearches.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item_layout, parent, false);
        if(v != null) {
            // The holder constructor unboxes this tag as an Integer, so it must be set before the
            // holder is built.
            v.setTag(viewType);
        }
        return new RecyclerViewViewHolder(v);
    }

    public class RecyclerViewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public int position;
        PartColorTextView textView;
        TextView progress;
        TextView charter;

        public RecyclerViewViewHolder(View v) {
            super(v);
            ((Integer) v.getTag()).intValue();
            textView = (PartColorTextView) v.findViewById(R.id.text_mark);
            progress = (TextView) v.findViewById(R.id.progress1);
            charter = (TextView) v.findViewById(R.id.charter);
            // The holder itself handles the click and forwards it with the row position.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(onRecyclerViewListener != null) {
                // The tag is the position written during the last bind, so the click reports the
                // row currently shown.
                onRecyclerViewListener.onItemClick(v, (int)v.getTag());
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        RecyclerViewViewHolder holder = (RecyclerViewViewHolder)viewHolder;
        // Overwrites the viewType tag with the position each bind, so recycled views report their
        // current row.
        viewHolder.itemView.setTag(position);
        BookSearch bookSearch = bookSearches.get(position);
        // Entries that are null or have no text show an empty row and skip the rest of binding.
        if(bookSearch == null || StringUtil.isNullOrEmpty(bookSearch.getText())){
            holder.charter.setText("");
            holder.textView.setText("");
            holder.progress.setText("");
            return;
        }
        holder.charter.setText(StringUtil.TextTrim(bookSearch.getBookChapter()));
        String text  = StringUtil.TextTrim(bookSearch.getText());
        holder.textView.setPartText("..." + text + "...", searchText, context.getResources().getColor(R.color.text), context.getResources().getColor(R.color.colorAccent));
        // The percentage is position divided by bookLen, times 100, with two decimals. For
        // example, 1234 / 50000 = 0.02468, which shows as "2.47%". When bookLen is 0 the division
        // is skipped and the previous progress text stays.
        if(bookLen != 0) {
            float fPercent = (float)((bookSearch.getPosition() * 1.0) / bookLen);
            DecimalFormat df = new DecimalFormat("#0.00");
            holder.progress.setText(df.format(fPercent * 100) + "%");
        }
    }

    /**
     * Optional; while it is null, clicks do nothing.
     */
    private OnRecyclerViewListener onRecyclerViewListener;
    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    public interface OnRecyclerViewListener {
        void onItemClick(View v, int position);
    }
}
