/*
 * Callbacks for moving an item, dismissing one, and finishing a move.
 */
package com.taltedex.reader.adapter;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onFinishMove(int actionState);
}
