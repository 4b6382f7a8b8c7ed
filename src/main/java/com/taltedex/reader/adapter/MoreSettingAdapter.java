/*
 * Shows a fixed array of setting names as a clickable list. onBindViewHolder stores each row's
 * position in its item view tag. The holder's click handler reads that tag, checks it against the
 * array length, refreshes the list and then reports the index to the registered listener. Nothing
 * is reported until setOnRecyclerViewListener has been called.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.utils.StringUtil;

//适配器必须继承于Adapter

public class MoreSettingAdapter extends RecyclerView.Adapter<MoreSettingAdapter.RecyclerViewViewHolder> {

    private Context mContext;
    private String[] mList ;
    //构造方法，传入数据
    public MoreSettingAdapter(Context mContext, String[] mList) {
        this.mContext = mContext;
        this.mList = mList ;
    }

    @Override
    public int getItemCount() {
        return mList.length;
    }


    //该方法被调用时，表明RecyclerView需要一个新的ViewHolder。
    // 此方法将创建并初始化ViewHolder及其相关视图，但不会填充视图的内容，因为ViewHolder尚未绑定到特定数据。
    @Override
    public RecyclerViewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //当RecyclerView创建ViewHolder时，会去onCreateViewHolder()加载View
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_setting_item_layout, parent, false);
        // The tag holds the view type only until onBindViewHolder overwrites it with the position.
        v.setTag(viewType);
        return new RecyclerViewViewHolder(v);
    }

    //显示数据
    //ViewHolder用来缓存里面的View组件
    @Override
    public void onBindViewHolder(RecyclerViewViewHolder viewHolder, int position) {
        viewHolder.itemView.setTag(position);
        String name = mList[position];
        // A null or empty name leaves the title untouched, so a recycled row keeps showing the
        // text it had before.
        if(!StringUtil.isNullOrEmpty(name)) {
            viewHolder.title.setText(name);
        }
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class RecyclerViewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RecyclerViewViewHolder(View v) {
            super(v);
            title = (TextView)v.findViewById(R.id.title);
            v.setOnClickListener(this);
        }
        public TextView title ;
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            // The length check keeps an out-of-range position from being reported. The rebind
            // happens before the listener runs.
            if (onRecyclerViewListener != null  && mList.length > pos){
                notifyDataSetChanged();
                onRecyclerViewListener.onItemClick(pos);
            }
        }
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    private OnRecyclerViewListener onRecyclerViewListener;

    public interface OnRecyclerViewListener {
        void onItemClick(int position);
    }

}
