/*
 * Shows a list of alarm names in which exactly one row, selectedPos, has a checked image and the
 * rest have unchecked ones. Each bind stores the row position in the item view tag. A click reads
 * the tag, moves selectedPos to that row, rebinds every row and then tells the listener.
 * setSelectedPos lets callers move the check from outside and triggers the same full rebind.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.utils.StringUtil;

//适配器必须继承于Adapter

public class MusicAlarmAdapter extends RecyclerView.Adapter<MusicAlarmAdapter.RecyclerViewViewHolder> {

    private Context mContext;
    private String[] alarms ;
    /**
     * Index of the checked row. It defaults to 0 and is replaced by the constructor argument; no
     * check is made that it lies within the array.
     */
    int selectedPos = 0 ;
    //构造方法，传入数据
    public MusicAlarmAdapter(Context mContext, String[] alarms, int selectedPos) {
        this.mContext = mContext;
        this.alarms = alarms ;
        this.selectedPos = selectedPos ;
    }

    @Override
    public int getItemCount() {
        return alarms.length;
    }


    //该方法被调用时，表明RecyclerView需要一个新的ViewHolder。
    // 此方法将创建并初始化ViewHolder及其相关视图，但不会填充视图的内容，因为ViewHolder尚未绑定到特定数据。
    @Override
    public RecyclerViewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //当RecyclerView创建ViewHolder时，会去onCreateViewHolder()加载View
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_alarm_item_layout, parent, false);
        v.setTag(viewType);
        return new RecyclerViewViewHolder(v);
    }

    //显示数据
    //ViewHolder用来缓存里面的View组件
    @Override
    public void onBindViewHolder(RecyclerViewViewHolder viewHolder,final int position ) {
        viewHolder.itemView.setTag(position);
        String name = alarms[position];
        // For a null or empty name neither the text nor the checkbox is updated, so a recycled row
        // keeps its previous label and check state.
        if(!StringUtil.isNullOrEmpty(name)) {
            viewHolder.text.setText(name);
            // With selectedPos 2, only row 2 gets the checked drawable; every other row is reset
            // to unchecked, which clears the stale image on recycled holders.
            if (position == selectedPos) {
                viewHolder.checkbox.setBackgroundResource(R.drawable.checked);
            } else {
                viewHolder.checkbox.setBackgroundResource(R.drawable.uncheck);
            }
        }
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class RecyclerViewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RecyclerViewViewHolder(View v) {
            super(v);
            int viewType = (int) v.getTag();
            text = (TextView)v.findViewById(R.id.text);
            checkbox = (ImageView)v.findViewById(R.id.checkbox);
            v.setOnClickListener(this);
        }
        public TextView text ;
        ImageView checkbox;
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            if (onRecyclerViewListener != null  && alarms.length > pos){
                // The selection is updated and all rows are rebound before the listener is called,
                // so the check has already moved when the callback runs.
                selectedPos = pos ;
                notifyDataSetChanged();
                onRecyclerViewListener.onItemClick(pos);
            }
        }
    }

    /**
     * Changing the selection from outside needs a full rebind so that both the old row and the new
     * row redraw.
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
        void onItemClick(int position);
    }

}
