/*
 * Binds one chapter per row for scrolling reading. Each row is styled from the Config singleton at
 * bind time, and touches and clicks on it are passed to listeners that the owner sets.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.BookChapter;
import com.taltedex.reader.entities.Config;

import java.util.List;

/**
 * 上下滚动阅读：每项一章（章节名和正文），字号、字体、行距取自 Config。
 */
public class ReadContentAdapter extends RecyclerView.Adapter<ReadContentAdapter.ViewHolder> {

    public interface OnClickItemListener {
        void onClick(View view, int positon);
    }

    private final Context mContext;
    private final List<BookChapter> bookChapters;
    private final Book book;
    private final Config config;
    private View.OnTouchListener mOnTouchListener;
    private OnClickItemListener mOnClickItemListener;

    public ReadContentAdapter(Context context, List<BookChapter> bookChapters, Book book) {
        mContext = context;
        this.bookChapters = bookChapters;
        this.book = book;
        config = Config.getInstance();
    }

    public void setmOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    public void setmOnClickItemListener(OnClickItemListener onClickItemListener) {
        mOnClickItemListener = onClickItemListener;
    }

    /**
     * 阅读设置改变后按新设置重排
     */
    public void notifyDataSetChangedBySetting() {
        // Style is applied in onBindViewHolder, so rebinding every row is enough to pick up new
        // Config values.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.read_content_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        BookChapter chapter = bookChapters.get(position);
        holder.content.setTypeface(config.getTypeface());
        holder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getFontSize());
        // Extra line spacing is the font size times a percentage: size 18 with extra 50 adds 9,
        // and the multiplier stays 1.
        holder.content.setLineSpacing(config.getFontSize() * config.getLineSpacingExtra() / 100f, 1f);
        holder.content.setText(chapter.getChapterText());
        // Listeners are set again on every bind because a recycled view keeps the ones from its
        // previous row.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no listener set, the touch is not consumed, so the row's click still fires.
                return mOnTouchListener != null && mOnTouchListener.onTouch(v, event);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickItemListener != null) {
                    // getAdapterPosition is read at click time, because the position captured at
                    // bind can be out of date after items move.
                    mOnClickItemListener.onClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bookChapters.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView content;

        ViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }
}
