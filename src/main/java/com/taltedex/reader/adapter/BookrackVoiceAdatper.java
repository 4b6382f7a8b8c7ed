/*
 * Shows voice books in a grid-only RecyclerView over a caller-owned BookrackBean list, with a mark
 * on the book whose uuid matches the stored reading voice book. In edit mode a checkbox writes
 * selectFlag and reports all-or-not-all selection through the shelf's OnBookrackCallback;
 * otherwise a tap goes to OnVoiceItemClickListener. Dragging reorders the list in place. After a
 * move ends in the idle drag state, swap writes 1-based orders under a key built from
 * "book_voice_order" and the current voice group, then calls onMoveItemListener.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.BookrackBean;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.taltedex.reader.utils.BookrackUtils;
import com.taltedex.reader.utils.OrderUtil;

import java.util.Iterator;
import java.util.List;

public class BookrackVoiceAdatper extends RecyclerView.Adapter<BookrackVoiceAdatper.BookrackVoiceViewHolder>
        implements ItemTouchHelperAdapter {

    private Context context;
    private List<BookrackBean> bookrackVoiceBeanList;
    private boolean isEditFlag;
    /**
     * Used only for the selection callbacks; row taps go to mVoiceItemClickListener instead.
     */
    private BookrackAdapter.OnBookrackCallback callback;
    private boolean isMove = false;
    private OnVoiceItemClickListener mVoiceItemClickListener;

    BookPreferences bookPreferences;

    public BookrackVoiceAdatper(Context context, List<BookrackBean> bookrackVoiceBeanList, BookrackAdapter.OnBookrackCallback callback, OnVoiceItemClickListener onVoiceItemClickListener) {
        this.context = context;
        this.bookrackVoiceBeanList = bookrackVoiceBeanList;
        this.callback = callback;
        this.mVoiceItemClickListener = onVoiceItemClickListener;
        bookPreferences = new BookPreferences(context);
    }


    @NonNull
    @Override
    public BookrackVoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // One layout serves every position, so getItemViewType keeps its default.
        View view = LayoutInflater.from(context).inflate(R.layout.bookrack_voice_item_grid, parent, false);

        return new BookrackVoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final BookrackVoiceViewHolder holder, int position) {

        final BookrackBean bean = bookrackVoiceBeanList.get(position);
        holder.name.setText(bean.name);


        // Books without their own cover get the grid placeholder, because this adapter has no list
        // mode.
        if (bean.icon == BookrackUtils.DEFAULT_ICON) {

            holder.icon.setImageResource(R.drawable.cover_sudoku);

        } else {
            holder.icon.setImageResource(bean.icon);
        }

        if (bookPreferences.getReadingVoiceBook().equals(bean.uuid)) {
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            holder.mark.setVisibility(View.INVISIBLE);
        }


        if (isEditFlag) {
            holder.itemView.setOnClickListener(null);
            // The listener is cleared before setChecked so that a recycled holder does not fire
            // the previous bean's listener and change that bean's flag.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setVisibility(View.VISIBLE);
            if (bean.selectFlag) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle rechecks every bean. If all are selected, onBookrackSelectAll
                    // fires; otherwise onBookrackCancelAll fires, including when a box is
                    // unchecked.
                    bean.selectFlag = isChecked;
                    if (isAllSelect()) {
                        callback.onBookrackSelectAll();
                    } else {
                        callback.onBookrackCancelAll();
                    }

                }
            });

        } else {
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so any drags since binding are accounted
                    // for.
                    mVoiceItemClickListener.onVoiceItemClick(holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return bookrackVoiceBeanList != null ? bookrackVoiceBeanList.size() : 0;
    }

    class BookrackVoiceViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public ImageView mark;
        public TextView name;
        public CheckBox checkBox;

        public BookrackVoiceViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_icon);
            mark = itemView.findViewById(R.id.item_mark);
            checkBox = itemView.findViewById(R.id.item_check);
            name = itemView.findViewById(R.id.item_name);
        }
    }

    public interface OnVoiceItemClickListener {

        void onVoiceItemClick(int position);

        void onMoveItemListener();
    }

    public void setEditFlag(boolean isEditFlag) {
        this.isEditFlag = isEditFlag;
    }


    /**
     * 全选
     */
    public void selectAllData() {
        if (bookrackVoiceBeanList != null) {
            Iterator<BookrackBean> iterator = bookrackVoiceBeanList.iterator();
            while (iterator.hasNext()) {
                iterator.next().selectFlag = true;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 恢复选择
     */
    public void recoverAllData() {
        // Clears flags like cancelAllData, but notifies even when the list is null.
        if (bookrackVoiceBeanList != null) {
            Iterator<BookrackBean> iterator = bookrackVoiceBeanList.iterator();
            while (iterator.hasNext()) {
                iterator.next().selectFlag = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 全不选
     */
    public void cancelAllData() {
        if (bookrackVoiceBeanList != null) {
            Iterator<BookrackBean> iterator = bookrackVoiceBeanList.iterator();
            while (iterator.hasNext()) {
                iterator.next().selectFlag = false;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 获取选中书籍数
     */
    public int getSelectCount() {
        // Counts the selected beans; returns 0 for an empty or null list.
        int count = 0;
        if (bookrackVoiceBeanList != null) {
            for (BookrackBean bookrackVoiceBean : bookrackVoiceBeanList) {
                if (bookrackVoiceBean.selectFlag) {
                    count++;
                }
            }
        }
        return count;

    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only a real move sets isMove, which later lets onFinishMove rewrite orders; true is
        // returned in every case.
        if (fromPosition != toPosition) {
            isMove = true;
            moveItem(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }

        return true;
    }


    private void moveItem(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {

            // Removes and then inserts: moving index 3 to 1 in [A,B,C,D] gives [A,D,B,C].
            BookrackBean item = bookrackVoiceBeanList.remove(fromPosition);
            bookrackVoiceBeanList.add(toPosition, item);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Dismissal removes the bean and drops any pending order rewrite.
        isMove = false;
        bookrackVoiceBeanList.remove(position);
        notifyItemRemoved(position);
    }

    //文件分组
    int group = 0;

    /**
     * 排序后，当拖拽状态为空闲时，重新设定order重新排序
     */
    @Override
    public void onFinishMove(int actionState) {
        // Runs once per drag. The flag is cleared first, every row is rebound to its new position
        // with any exception from that refresh swallowed, and then swap saves the order.
        if (isMove && actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            isMove = false;
            try {
                notifyItemRangeChanged(0, bookrackVoiceBeanList.size());
            } catch (Exception e) {

            }
            swap();

        }
    }

    /**
     * 重新排序设置Order
     */
    public void swap() {
        // The group is read from stored state on each call, and order values start at 1 for the
        // first row.
        group = SharePreferenceHelper.getVoiceCurrentGroup(context); // 保存到正在显示的分组
        OrderUtil.clear(context, "book_voice_order" + group);
        for (int i = 0; i < getItemCount(); i++) {
            BookrackBean item = bookrackVoiceBeanList.get(i);
            item.order = (i + 1);
            OrderUtil.setOrderLite(context, item.uuid, i + 1, "book_voice_order" + group);
        }
        // The listener is told about the reorder only after every order has been written.
        mVoiceItemClickListener.onMoveItemListener();


    }

    /**
     * Returns true for an empty or null list, and stops at the first unselected bean.
     */
    private boolean isAllSelect() {
        boolean sellectAllFlag = true;
        if (bookrackVoiceBeanList != null) {
            for (BookrackBean bookrackBean : bookrackVoiceBeanList) {
                if (!bookrackBean.selectFlag) {
                    sellectAllFlag = false;
                    break;
                }
            }
        }

        return sellectAllFlag;
    }


}
