/*
 * Lists books by name and marks the row at selectedPos with a visible loading indicator and red
 * text, while the other rows get a hidden indicator and black text. Each bind stores the row
 * position in the item view tag. A click reads that tag, moves the selection, rebinds all rows,
 * and then reports the position to the listener after a 200 ms delay posted on a Handler.
 * setSelectedPos changes the highlight from outside without calling the listener.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.view.SLoadingIndicatorView;

import java.util.List;

//适配器必须继承于Adapter

public class MusicCatalogueAdapter extends RecyclerView.Adapter<MusicCatalogueAdapter.RecyclerViewViewHolder> {

    private Context mContext;
    List<Book> books ;
    /**
     * Index of the highlighted book. It is set by the constructor and by setSelectedPos, and is
     * not range-checked.
     */
    int selectedPos = 0 ;
    //构造方法，传入数据
    public MusicCatalogueAdapter(Context mContext, List<Book> books, int selectedPos) {
        this.mContext = mContext;
        this.books = books ;
        this.selectedPos = selectedPos ;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }


    //该方法被调用时，表明RecyclerView需要一个新的ViewHolder。
    // 此方法将创建并初始化ViewHolder及其相关视图，但不会填充视图的内容，因为ViewHolder尚未绑定到特定数据。
    @Override
    public RecyclerViewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //当RecyclerView创建ViewHolder时，会去onCreateViewHolder()加载View
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_catalogue_item_layout, parent, false);
        v.setTag(viewType);
        return new RecyclerViewViewHolder(v);
    }

    //显示数据
    //ViewHolder用来缓存里面的View组件
    @Override
    public void onBindViewHolder(RecyclerViewViewHolder viewHolder,final int position ) {
        viewHolder.itemView.setTag(position);
        Book book = books.get(position);
        // A null entry skips all updates, so a recycled row keeps whatever it showed before.
        if (book != null) {
            viewHolder.text.setText(book.getBookName());
            // Both branches set the visibility and the colour. For example, moving from
            // selectedPos 1 to 3 hides the indicator on row 1 and shows it on row 3 after the
            // rebind.
            if (position == selectedPos) {
                viewHolder.loadingIndicatorView.setVisibility(View.VISIBLE);
                viewHolder.text.setTextColor(Color.parseColor("#ff3333"));
            } else {
                viewHolder.loadingIndicatorView.setVisibility(View.GONE);
                viewHolder.text.setTextColor(Color.parseColor("#000000"));
            }
        }
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class RecyclerViewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RecyclerViewViewHolder(View v) {
            super(v);
            int viewType = (int) v.getTag();
            text = (TextView)v.findViewById(R.id.text);
            loadingIndicatorView = (SLoadingIndicatorView)v.findViewById(R.id.loading);
            v.setOnClickListener(this);
        }
        public TextView text ;
        SLoadingIndicatorView loadingIndicatorView ;
        @Override
        public void onClick(View v) {
            // The position is final so the delayed Runnable below can capture it.
            final int pos = (int) v.getTag();
            if (onRecyclerViewListener != null  && books.size() > pos){
                selectedPos = pos ;
                notifyDataSetChanged();
                // The Handler posts to the looper of the thread handling the click, so the
                // callback runs about 200 ms later on that thread, after the rebind has been
                // queued.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onRecyclerViewListener.catalogueOnItemClick(pos);
                    }
                }, 200);
            }
        }
    }

    /**
     * The highlight changes and all rows are rebound, but the listener is not called.
     */
    public void setSelectedPos(int pos) {
        this.selectedPos = pos ;
        notifyDataSetChanged();
    }
    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    private OnRecyclerViewListener onRecyclerViewListener;

    public interface OnRecyclerViewListener {
        void catalogueOnItemClick(int position);
    }

}
