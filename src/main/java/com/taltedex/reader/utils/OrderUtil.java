/*
 * Stores a numeric position for each book uuid in a named SharedPreferences file, and sorts shelf
 * lists by those positions. nextOrder hands out one past the largest stored position, while
 * setOrderFirst moves one uuid to position 0 and shifts every other stored uuid up by one. The two
 * sort methods place books that have a stored position first, in ascending order, followed by
 * books without one. Every value in these files is read back as a Long, so only longs should be
 * written into them.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.BookrackBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrderUtil {

    /**
     * Names of the two preference files that hold positions; callers pass one of them as the name
     * argument.
     */
    public static final String BOOK_NAME = "book_order";
    public static final String BOOK_VOICE_NAME = "book_voice_order";

    /**
     * Returns -1 when the uuid has no stored position.
     */
    public static long getOrder(Context context, String bookUuid, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(bookUuid, -1);
    }

    public static void setOrder(Context context, String bookUuid, long order, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(bookUuid, order).apply();
    }

    /**
     * Performs the same write as setOrder; apply updates memory right away and saves to disk in
     * the background.
     */
    public static void setOrderLite(Context context, String bookUuid, long order, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(bookUuid, order).apply();
    }

    /**
     * 清除配置中全部值
     */
    public static void clear(Context context, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * 获取全部值
     */
    private static Map<String, ?> getAll(Context context, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sharedPreferences.getAll();
    }

    /**
     * 删除指定
     */
    public static void remove(Context context, String bookUuid, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(bookUuid).apply();
    }

    /**
     * 获取下个顺序
     */
    public static long nextOrder(Context context, String name) {

        // For stored positions {a:0, b:3} this returns 4; an empty file gives -1 + 1 = 0.
        Map<String, ?> map = getAll(context, name);

        long nextOrder = -1;
        for (Map.Entry<String, ?> e : map.entrySet()) {
            Long order = (Long) e.getValue();
            if (order > nextOrder) {
                nextOrder = order;
            }
        }

        return nextOrder + 1;
    }

    /**
     * 设置为第一个
     */
    public static void setOrderFirst(Context context, String bookUuid, String name) {

        // Every stored position is read before the file is cleared, so each one can be written
        // back shifted by one.
        Map<String, ?> map = getAll(context, name);

        OrderUtil.clear(context, name);

        // The chosen uuid gets 0 even if it had no stored position before.
        OrderUtil.setOrderLite(context, bookUuid, 0, name);

        long firOrder = -1;

        Iterator<? extends Map.Entry<String, ?>> iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {

            Map.Entry<String, ?> entry = iterator.next();

            Long order = (Long) entry.getValue();

            if (firOrder == -1) {
                firOrder = order;
            } else {
                if (firOrder > order) {
                    firOrder = order;
                }
            }

            // For {a:0, b:1, c:2}, moving c to the front gives c:0, a:1, b:2; c's old value is not
            // written back.
            if (!entry.getKey().equals(bookUuid)) {
                OrderUtil.setOrderLite(context, entry.getKey(), order + 1, name);
            }

        }
    }

    /**
     * 获取数据并排序
     */
    public static void getBookrackByOrder(Context context, List<BookrackBean> bookrackBeans, String name) {

        // Orders are read once, before sorting, so every comparison uses the same snapshot.
        final Map<String, ?> orders = OrderUtil.getAll(context, name);

        if (orders != null) {
            Collections.sort(bookrackBeans, new Comparator<BookrackBean>() {
                @Override
                public int compare(BookrackBean lhs, BookrackBean rhs) {

                    int compare = 0;

                    if (lhs != null && rhs != null) {

                        // When neither book has a stored position the result stays 0, and because
                        // Collections.sort is stable they keep their current relative order.
                        if (orders.containsKey(lhs.uuid) || orders.containsKey(rhs.uuid)) {

                            // A book with no stored order goes after every stored one.
                            Long lhsOrder = orders.containsKey(lhs.uuid) ? (Long) orders.get(lhs.uuid) : Long.MAX_VALUE;
                            Long rhsOrder = orders.containsKey(rhs.uuid) ? (Long) orders.get(rhs.uuid) : Long.MAX_VALUE;

                            // With lhs at 2 and rhs unstored, 2 minus Long.MAX_VALUE is negative,
                            // so lhs sorts first.
                            long d = lhsOrder - rhsOrder;

                            if (d < 0) {
                                compare = -1;
                            } else if (d > 0) {
                                compare = 1;
                            }
                        }
                    }
                    // A null element compares equal to everything and does not move relative to
                    // its neighbours.
                    return compare;
                }
            });
        }
    }

    /**
     * 获取数据并排序
     */
    public static void getBooksByOrder(Context context, List<Book> books, String name) {

        // Same ordering rules as for shelf entries, with each Book keyed by getUuid instead of the
        // uuid field.
        final Map<String, ?> orders = OrderUtil.getAll(context, name);

        if (orders != null) {
            Collections.sort(books, new Comparator<Book>() {
                @Override
                public int compare(Book lhs, Book rhs) {

                    int compare = 0;

                    if (lhs != null && rhs != null) {

                        // Books with no stored position in either operand compare equal and keep
                        // their current order.
                        if (orders.containsKey(lhs.getUuid()) || orders.containsKey(rhs.getUuid())) {

                            // A book with no stored order goes after every stored one.
                            Long lhsOrder = orders.containsKey(lhs.getUuid()) ? (Long) orders.get(lhs.getUuid()) : Long.MAX_VALUE;
                            Long rhsOrder = orders.containsKey(rhs.getUuid()) ? (Long) orders.get(rhs.getUuid()) : Long.MAX_VALUE;

                            // Only the sign of the difference is used; for positions 5 and 3 the
                            // result is 1, so the left book sorts after the right one.
                            long d = lhsOrder - rhsOrder;

                            if (d < 0) {
                                compare = -1;
                            } else if (d > 0) {
                                compare = 1;
                            }
                        }
                    }
                    return compare;
                }
            });
        }
    }

}
