/*
 * Shows a list of bookmarks, one row each with its chapter title, the marked text, and the
 * position in the book as a percentage. The row's tag starts out holding the view type and is then
 * overwritten with the row position on each bind. Both the row click and the delete button read
 * that position from the tag when they fire and pass it to the registered OnRecyclerViewListener.
 * Clicks do nothing until setOnRecyclerViewListener has been called.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.BookMarks;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.PageFactory;

import java.text.DecimalFormat;
import java.util.List;

//适配器必须继承于Adapter

public class MarkAdapter extends RecyclerView.Adapter<MarkAdapter.RecyclerViewViewHolder> {

    private Context mContext;
    private List<BookMarks> list;
    private PageFactory pageFactory ;
    private Config config = null;
    private Typeface typeface = null;
    //构造方法，传入数据
    public MarkAdapter(Context mContext, List<BookMarks> list) {
        this.mContext = mContext;
        this.list = list;
        // Both singletons are fetched once, when the adapter is created; pageFactory supplies the
        // book length that every row's progress is divided by.
        pageFactory = PageFactory.getInstance() ;
        config = Config.getInstance() ;
        typeface = config.getTypeface();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    //该方法被调用时，表明RecyclerView需要一个新的ViewHolder。
    // 此方法将创建并初始化ViewHolder及其相关视图，但不会填充视图的内容，因为ViewHolder尚未绑定到特定数据。
    @Override
    public RecyclerViewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //当RecyclerView创建ViewHolder时，会去onCreateViewHolder()加载View
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item_layout, parent, false);
        // The view type sits in the tag only until the first bind; the holder constructor reads
        // it, and onBindViewHolder then replaces it with the position.
        v.setTag(viewType);
        return new RecyclerViewViewHolder(v);
    }

    //显示数据
    //ViewHolder用来缓存里面的View组件
    @Override
    public void onBindViewHolder(final RecyclerViewViewHolder viewHolder, final int position) {
        // Both click handlers read the position from this tag, so it must be set again on every
        // bind, including when a recycled holder is rebound.
        viewHolder.itemView.setTag(position);
        BookMarks bookMarks = list.get(position);
        // Every pair of full-width spaces is removed from the chapter title before it is shown.
        viewHolder.charter.setText(bookMarks.getChapter().replace("　　", ""));
        viewHolder.text_mark.setText(bookMarks.getText());
        long begin = bookMarks.getBegin();
        // The multiply by 1.0 makes this floating-point division: begin 2500 with a book length of
        // 10000 gives 0.25, shown as "25.00%".
        float  fraction = (float)(begin * 1.0 / pageFactory.getBookLen());
        DecimalFormat df = new DecimalFormat("#0.00");
        String progress = df.format(fraction * 100) + "%";
        viewHolder.progress.setText(progress);
        // The delete listener is attached only on a holder's first bind. It looks up the tag when
        // clicked instead of capturing position, so it still reports the right row after the
        // holder is recycled.
        if (!viewHolder.delete.hasOnClickListeners()) {
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRecyclerViewListener != null) {
                        // 使用当前绑定的位置，避免复用的ViewHolder保留旧位置
                        onRecyclerViewListener.onDeleteClick(v, (int) viewHolder.itemView.getTag());
                    }
                }
            });
        }
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class RecyclerViewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView charter;
        TextView text_mark;
        TextView progress;
        TextView mark_time;
        TextView delete;

        public RecyclerViewViewHolder(View v) {
            super(v);
            int viewType = (int) v.getTag();
            charter = (TextView) v.findViewById(R.id.charter);
            text_mark = (TextView) v.findViewById(R.id.text_mark);
            progress = (TextView) v.findViewById(R.id.progress1);
            mark_time = (TextView) v.findViewById(R.id.mark_time);
            delete = (TextView) v.findViewById(R.id.tv_delete);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // This is the position stored by the latest bind, not the view type from creation.
            int pos = (int) v.getTag();
            if (onRecyclerViewListener != null){
                onRecyclerViewListener.markOnItemClick(pos);
            }
        }
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    private OnRecyclerViewListener onRecyclerViewListener;

    /**
     * Callbacks get the adapter position, which indexes the list passed to the constructor.
     */
    public interface OnRecyclerViewListener {
        void markOnItemClick(int position);
        void onDeleteClick(View v, int position);
    }

}
