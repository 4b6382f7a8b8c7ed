/*
 * Switches a RecyclerView between a vertical list and a three-column grid, based on the bookrack
 * view flag.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.taltedex.reader.entities.Constant;

/**
 * RecyclerView 的工具类
 */
public class RecyclerViewHelper {

    /**
     * 根据一个标志，设置 recycler view 的布局模式（1 为列表，其余为三列网格）
     */
    public static void setLayoutManager(RecyclerView recyclerView, Context context, int flag) {
        // Only Constant.BOOKRACK_VIEW_ITEM_LIST gives the list. Every other flag falls through to
        // the grid.
        switch (flag) {
            case Constant.BOOKRACK_VIEW_ITEM_LIST: {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                break;
            }
            default: {
                recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
            }
        }
    }
}
