/*
 * Imports a list of selected file paths on a background thread and reports the result through
 * delayed Handler messages. Every path is first handed to BookrackUtils.copyToLocal, then archives
 * (.zip or .rar) are split out of the list. The remaining paths are added to the front of the
 * stored bookshelf list. Archives are unpacked through FileUtils, and the message sent depends on
 * how many unpack failures there were and what kind of items are left.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.taltedex.reader.entities.Constant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportUtils {

    public static void disposeImportData(final Context context, final Handler handler, final List<String> checkItem) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null list ends the thread without sending any message.
                if (checkItem == null) {
                    return;
                }

                // Runs before archives are removed, so it receives the full list including .zip
                // and .rar paths.
                BookrackUtils.copyToLocal(context, checkItem);
                List<String> compressItem = new ArrayList<>();

                // Removing through the iterator avoids ConcurrentModificationException; this also
                // changes the caller's list.
                for (Iterator<String> iterator = checkItem.iterator(); iterator.hasNext(); ) {
                    String item = iterator.next();
                    if (item.endsWith(".zip") || item.endsWith(".rar")) {
                        compressItem.add(item);
                        iterator.remove();
                    }
                }

                List<String> addedBook = BookPreferenceHelper.getBookshelfList(context);
                // Inserting at index 0 puts the newly imported items ahead of the books already on
                // the shelf.
                addedBook.addAll(0, checkItem);
                BookPreferenceHelper.setAddedBookshelf(context, new Gson().toJson(addedBook));
                int allCompressCount = compressItem.size();

                if (allCompressCount != 0) {

                    // The returned value is used as the number of archives that failed to unpack.
                    int errorCompress = FileUtils.unCompressMainThread(context, handler,
                            compressItem);

                    // With 2 archives and 2 failures this branch runs; the message depends on
                    // whether any non-archive items were imported alongside them.
                    if (errorCompress == allCompressCount) {

                        if (checkItem.size() == 0) {
                            handler.sendEmptyMessageDelayed(Constant.COMPRESS_ALL_ERROR_UNUSE,
                                    1000L);
                        } else {
                            int type = DocumentUtil.checkItemType(checkItem);
                            if (type == Constant.START_ACTIVITY_TYPE_BOOK) {
                                handler.sendEmptyMessageDelayed(Constant.COMPRESS_ALL_ERROR_BOOK,
                                        1000L);
                            } else {
                                handler.sendEmptyMessageDelayed(
                                        Constant.COMPRESS_ALL_ERROR_VOICE,
                                        1000L);
                            }
                        }
                    } else {
                        // With 2 archives and 1 failure the partial-error message is sent; with 0
                        // failures the success message is sent.
                        if (errorCompress > 0) {
                            handler.sendEmptyMessageDelayed(
                                    Constant.COMPRESS_PORTION_ERROR,
                                    1000L);
                        } else {
                            handler.sendEmptyMessageDelayed(Constant.COMPRESS_SUCCESS,
                                    1000L);
                        }
                    }

                } else {

                    // No archives were selected, so the message is chosen only by the type of the
                    // remaining items.
                    int type = DocumentUtil.checkItemType(checkItem);
                    if (type == Constant.START_ACTIVITY_TYPE_BOOK) {
                        handler.sendEmptyMessageDelayed(Constant.IMPORT_SUCCESS_BOOK,
                                1000L);
                    } else {
                        handler.sendEmptyMessageDelayed(Constant.IMPORT_SUCCESS_VOICE,
                                1000L);
                    }
                }
            }
        }).start();
    }
}
