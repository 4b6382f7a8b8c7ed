/*
 * Shows the shelf's groups in a RecyclerView whose last row uses a second layout, chosen by
 * getItemViewType comparing the position with the list size. Every bind first installs a tap
 * listener that reports the position. Edit mode, switched by changeEditFlag or setEditFlag,
 * removes that tap and shows rename and delete buttons on all rows except the first three and the
 * last. Outside edit mode the icon marks groups whose selectFlag is set, and recoveryData clears
 * all of those flags.
 */
package com.taltedex.reader.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.BookrackGroupBean;

import java.util.Iterator;
import java.util.List;

public class BookrackGroupAdapter extends RecyclerView.Adapter<BookrackGroupAdapter.BookrackGroupViewHolder> {

    /**
     * View type codes: ITEM_VIEW_TWO is used only for the final position and ITEM_VIEW_ONE for all
     * other positions.
     */
    private static final int ITEM_VIEW_ONE = 0b1;
    private static final int ITEM_VIEW_TWO = 0b10;

    private List<BookrackGroupBean> bookrackGroupBeanList;

    private Context context;

    //编辑状态
    private boolean isEditFlag;
    private OnGroupItemClickListener mGroupItemClickListener;


    public BookrackGroupAdapter(Context context, List<BookrackGroupBean> bookrackGroupBeanList, OnGroupItemClickListener mGroupItemClickListener) {
        this.context = context;
        this.bookrackGroupBeanList = bookrackGroupBeanList;
        this.mGroupItemClickListener = mGroupItemClickListener;
    }

    @NonNull
    @Override
    public BookrackGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = null;
        switch (viewType) {
            case ITEM_VIEW_ONE:
                view = LayoutInflater.from(context).inflate(R.layout.bookrack_group_item_one, parent, false);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.bookrack_group_item_two, parent, false);
                break;
        }
        return new BookrackGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final BookrackGroupViewHolder holder, int position) {

        final BookrackGroupBean bean = bookrackGroupBeanList.get(position);

        // The listener is installed first and then removed below in edit mode, so a recycled
        // holder's tap handler always matches the current mode.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGroupItemClickListener.onGroupItemClick(holder.getAdapterPosition());
            }
        });
        // A null title means the inflated layout has no title view; such rows only lose their tap
        // handler in edit mode.
        if (holder.title != null) {
            holder.title.setText(bean.title);

            if (isEditFlag) {
                holder.icon.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(null);
                // Positions 0 to 2 and the last position get no rename or delete buttons. For
                // example, with five groups only position 3 shows them.
                if (position < 3) {
                    holder.rename.setVisibility(View.INVISIBLE);
                    holder.delete.setVisibility(View.INVISIBLE);

                } else if (position == bookrackGroupBeanList.size() - 1) {
                    holder.rename.setVisibility(View.INVISIBLE);
                    holder.delete.setVisibility(View.INVISIBLE);
                } else {
                    holder.rename.setVisibility(View.VISIBLE);
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Positions are read when the button is tapped, so they reflect the
                            // row's place at that moment.
                            mGroupItemClickListener.onGroupItemDelete(holder.getAdapterPosition());
                        }
                    });
                    holder.rename.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mGroupItemClickListener.onGroupItemRename(holder.getAdapterPosition());
                        }
                    });
                }
            } else {
                // The icon serves as a selection marker and is hidden in edit mode whatever
                // selectFlag holds.
                if (bean.selectFlag) {
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.INVISIBLE);
                }

                holder.rename.setVisibility(View.INVISIBLE);
                holder.delete.setVisibility(View.INVISIBLE);
            }

        } else {
            if (isEditFlag) {
                holder.itemView.setOnClickListener(null);
            }

        }

    }

    @Override
    public int getItemCount() {
        return bookrackGroupBeanList != null ? bookrackGroupBeanList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Compares with size - 1, so in a list of 4 only position 3 gets ITEM_VIEW_TWO.
        return position == bookrackGroupBeanList.size() - 1 ? ITEM_VIEW_TWO : ITEM_VIEW_ONE;
    }

    class BookrackGroupViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView icon;
        public TextView delete;
        public TextView rename;

        public BookrackGroupViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            delete = itemView.findViewById(R.id.delete);
            rename = itemView.findViewById(R.id.rename);
        }
    }

    public interface OnGroupItemClickListener {

        void onGroupItemClick(int position);

        void onGroupItemDelete(int position);

        void onGroupItemRename(int position);


    }

    /**
     * 回复所有数据为未选择状态
     */
    public void recoveryData() {
        // Clears every selectFlag and rebinds all rows; the refresh is requested even for a null
        // list.
        if (bookrackGroupBeanList != null) {
            Iterator<BookrackGroupBean> iterator = bookrackGroupBeanList.iterator();
            while (iterator.hasNext()) {
                iterator.next().selectFlag = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 切换编辑状态
     */
    public boolean changeEditFlag() {
        // Flips the mode and returns the new value, so false becomes true. Rows are not rebound
        // here, so the adapter must be refreshed before the change shows.
        isEditFlag = !isEditFlag;
        return isEditFlag;
    }

    public void setEditFlag(boolean isEditFlag) {
        this.isEditFlag = isEditFlag;
    }


}
