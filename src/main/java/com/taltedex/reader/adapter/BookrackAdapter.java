/*
 * Feeds a RecyclerView of shelf books from a caller-owned list of BookrackBean, drawing each one
 * as a list row or a grid cell according to currentType, which getItemViewType returns for every
 * position. In edit mode each row shows a checkbox that writes the bean's selectFlag and reports
 * all-or-not-all selection through OnBookrackCallback. Outside edit mode a tap reports the row
 * position instead. Drag reordering changes the list in place through onItemMove. Once
 * onFinishMove sees the idle drag state after a move, swap writes each item's 1-based position as
 * its order under the current group's key.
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
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.taltedex.reader.utils.BookrackUtils;
import com.taltedex.reader.utils.OrderUtil;
import com.taltedex.reader.utils.StringUtil;

import java.util.Iterator;
import java.util.List;

public class BookrackAdapter extends RecyclerView.Adapter<BookrackAdapter.BookrackViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Held by reference, so moves and dismissals change the caller's list; getItemCount and the
     * selection helpers treat a null list as empty.
     */
    private List<BookrackBean> mBookrackBeanList;
    private Context context;
    private boolean isEditFlag;
    private int currentType;
    private OnBookrackCallback callback;

    /**
     * Set by any real move and cleared on dismiss or when onFinishMove handles it, so an idle drag
     * state that follows no move does not rewrite orders.
     */
    private boolean isMove = false;
    /**
     * Refreshed from BookPreferences on every bind and compared with each bean's uuid to place the
     * reading mark.
     */
    String readingUuid = "";


    //文件分组
    int group = 0;

    BookPreferences bookPreferences;

    public BookrackAdapter(Context context, List<BookrackBean> mBookrackBeanList, OnBookrackCallback callback, int group) {
        this.context = context;
        this.mBookrackBeanList = mBookrackBeanList;
        this.callback = callback;
        this.group = group;
        bookPreferences = new BookPreferences(context);
    }

    @NonNull
    @Override
    public BookrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout choice keys off viewType, which here is always currentType; any value other
        // than the list constant inflates the grid layout.
        View view = null;
        switch (viewType) {
            case Constant.BOOKRACK_VIEW_ITEM_LIST:
                view = LayoutInflater.from(context).inflate(R.layout.bookrack_book_item_list, parent, false);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.bookrack_book_item_grid, parent, false);
                break;
        }
        return new BookrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final BookrackViewHolder holder, int position) {

        final BookrackBean bookrackBean = mBookrackBeanList.get(position);
        if (isEditFlag) {
            // The old listener is removed before setChecked so that restoring this bean's state on
            // a recycled holder does not fire a listener bound to a previously shown bean and
            // overwrite that bean's selectFlag.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setVisibility(View.VISIBLE);
            if (bookrackBean.selectFlag) {
                holder.checkBox.setChecked(true);

            } else {
                holder.checkBox.setChecked(false);
            }

            holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle rechecks the whole list. Checking the last unchecked book fires
                    // onBookrackSelectAll, and any other state, including unchecking, fires
                    // onBookrackCancelAll.
                    bookrackBean.selectFlag = isChecked;
                    if (isAllSelect()) {
                        callback.onBookrackSelectAll();
                    } else {
                        callback.onBookrackCancelAll();
                    }
                }
            });

            // Edit mode removes the row tap so only the checkbox reacts.
            holder.itemView.setOnClickListener(null);


        } else {
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                      // The position is read at click time rather than captured at bind time, so
                      // the reported index follows any moves or removals since binding.
                      callback.onBookrackOnClickListener(holder.getAdapterPosition());
                }
            });
        }

        readingUuid = bookPreferences.getReadingBook();
        // An empty or missing stored reading id hides the mark on every row.
        if (!StringUtil.isNullOrEmpty(readingUuid) && readingUuid.equals(bookrackBean.uuid)) {
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            holder.mark.setVisibility(View.INVISIBLE);
        }

        // DEFAULT_ICON marks a book without its own cover; the placeholder drawable then depends
        // on the current layout type.
        if (bookrackBean.icon == BookrackUtils.DEFAULT_ICON) {
            if (currentType == Constant.BOOKRACK_VIEW_ITEM_LIST) {
                holder.icon.setImageResource(R.drawable.cover_list);
            } else {
                holder.icon.setImageResource(R.drawable.cover_sudoku);
            }
        } else {
            holder.icon.setImageResource(bookrackBean.icon);
        }

        holder.name.setText(bookrackBean.name);

        // author and progress are null when the inflated layout lacks those views, so they are
        // only filled when present. An author that is empty or the literal "unknown" is hidden
        // with GONE, which frees its space.
        if (holder.author != null) {
            String author = bookrackBean.author;
            if (!StringUtil.isNullOrEmpty(author) && !author.equals("unknown")) {
                holder.author.setVisibility(View.VISIBLE);
                holder.author.setText(author);
            } else {
                holder.author.setVisibility(View.GONE);
            }
        }
        if (holder.progress != null) {
            holder.progress.setText(bookrackBean.progress);
        }


    }

    @Override
    public int getItemCount() {
        return mBookrackBeanList != null ? mBookrackBeanList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return currentType;
    }

    public void setCurrentType(int currentType) {
        this.currentType = currentType;
    }

    /**
     * Toggles between grid and list and stores the result through SharePreferenceHelper; any value
     * other than the grid constant becomes grid. Already bound rows keep their layout until the
     * adapter is refreshed, since only getItemViewType reads this field.
     */
    public int changeCurrentType() {
        currentType = currentType == Constant.BOOKRACK_VIEW_ITEM_GRID ? Constant.BOOKRACK_VIEW_ITEM_LIST : Constant.BOOKRACK_VIEW_ITEM_GRID;
        //初始化书架样式改变状态
        SharePreferenceHelper.setBookrackMode(context, currentType);
        return currentType;
    }

    /**
     * 改变编辑状态
     */
    public void setEditFlag(boolean isEditFlag) {
        this.isEditFlag = isEditFlag;
    }

    /**
     * 全选
     */
    public void selectAllData() {
        // Marks every book selected and rebinds all rows so the checkboxes show it; with a null
        // list nothing is notified.
        if (mBookrackBeanList != null) {
            Iterator<BookrackBean> iterator = mBookrackBeanList.iterator();
            while (iterator.hasNext()) {
                iterator.next().selectFlag = true;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 全不选
     */
    public void cancelAllData() {
        if (mBookrackBeanList != null) {
            Iterator<BookrackBean> iterator = mBookrackBeanList.iterator();
            while (iterator.hasNext()) {
                iterator.next().selectFlag = false;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 恢复选择
     */
    public void recoverAllData() {
        // Clears flags the same way cancelAllData does, but requests the refresh even when the
        // list is null.
        if (mBookrackBeanList != null) {
            Iterator<BookrackBean> iterator = mBookrackBeanList.iterator();
            while (iterator.hasNext()) {
                iterator.next().selectFlag = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 获取选中书籍数
     */
    public int getSelectCount() {
        // Counts the beans whose selectFlag is set; returns 0 for a null or empty list.
        int count = 0;
        if (mBookrackBeanList != null) {

            for (BookrackBean bookrackBean : mBookrackBeanList) {
                if (bookrackBean.selectFlag) {
                    count++;
                }
            }
        }
        return count;

    }

    class BookrackViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public ImageView mark;
        public TextView name;
        public TextView author;
        public TextView progress;
        public CheckBox checkBox;

        public BookrackViewHolder(View convertView) {
            super(convertView);
            icon = (ImageView) convertView.findViewById(R.id.item_icon);
            mark = (ImageView) convertView.findViewById(R.id.item_mark);
            name = (TextView) convertView.findViewById(R.id.item_name);
            author = (TextView) convertView.findViewById(R.id.item_author);
            progress = (TextView) convertView.findViewById(R.id.item_progress);
            checkBox = (CheckBox) convertView.findViewById(R.id.item_check);

        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Equal positions are ignored, so isMove only becomes true for an actual reorder.
        // Returning true in every case reports the move as accepted.
        if (fromPosition != toPosition) {
            isMove = true;
            moveItem(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }

        return true;
    }


    private void moveItem(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {

            // Removing and then inserting at toPosition shifts the items in between by one. Moving
            // index 0 to 2 in [A,B,C,D] gives [B,C,A,D], the order that notifyItemMoved describes.
            BookrackBean item = mBookrackBeanList.remove(fromPosition);
            mBookrackBeanList.add(toPosition, item);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the bean from the shared list and cancels any pending order rewrite for the
        // drag.
        isMove = false;
        mBookrackBeanList.remove(position);
        notifyItemRemoved(position);
    }

    public interface OnBookrackCallback {

        void onBookrackSelectAll();

        void onBookrackCancelAll();

        void onBookrackOnClickListener(int position);

    }

    /**
     * 排序后，当拖拽状态为空闲时，重新设定order重新排序
     */
    @Override
    public void onFinishMove(int actionState) {
        // Orders are rewritten only once per completed drag. The flag is cleared first, all rows
        // are rebound to reflect their new positions, and any exception from that refresh is
        // swallowed so swap still runs.
        if (isMove && actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            isMove = false;
            try {
                notifyItemRangeChanged(0, mBookrackBeanList.size());
            } catch (Exception e) {

            }
            swap();
        }
    }

    /**
     * 重新排序设置Order
     */
    public void swap() {
        // Orders are written for whatever group is stored as current at this moment, not the one
        // passed to the constructor. Values are 1-based, so the third row gets order 3.
        group = SharePreferenceHelper.getBookrackCurrentGroup(context); // 保存到正在显示的分组
        OrderUtil.clear(context, OrderUtil.BOOK_NAME + group);
        for (int i = 0; i < getItemCount(); i++) {
            BookrackBean item = mBookrackBeanList.get(i);
            item.order = (i + 1);
            OrderUtil.setOrderLite(context, item.uuid, i + 1, OrderUtil.BOOK_NAME + group);

        }
    }

    /**
     * Returns true for a null or empty list, and stops at the first unselected bean.
     */
    private boolean isAllSelect() {
        boolean sellectAllFlag = true;
        if (mBookrackBeanList != null) {
            for (BookrackBean bookrackBean : mBookrackBeanList) {
                if (!bookrackBean.selectFlag) {
                    sellectAllFlag = false;
                    break;
                }
            }
        }
        return sellectAllFlag;
    }
}
