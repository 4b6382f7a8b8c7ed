package com.taltedex.reader.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportUtils {

    public static void disposeImportData(final Context context, final Handler handler, final List<String> checkItem) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checkItem == null) {
                    return;
                }

                BookrackUtils.copyToLocal(context, checkItem);
                List<String> compressItem = new ArrayList<>();

                for (Iterator<String> iterator = checkItem.iterator(); iterator.hasNext(); ) {
                    String item = iterator.next();
                    if (item.endsWith(".zip") || item.endsWith(".rar")) {
                        compressItem.add(item);
                        iterator.remove();
                    }
                }

                List<String> addedBook = BookPreferenceHelper.getBookshelfList(context);
                addedBook.addAll(0, checkItem);
                BookPreferenceHelper.setAddedBookshelf(context, new Gson().toJson(addedBook));
                int allCompressCount = compressItem.size();

                if (allCompressCount != 0) {

                    int errorCompress = FileUtils.unCompressMainThread(context, handler,
                            compressItem);

                    if (errorCompress == allCompressCount) {

                        if (checkItem.size() == 0) {
                            handler.sendEmptyMessageDelayed(50,
                                    1000L);
                        } else {
                            int type = DocumentUtil.checkItemType(checkItem);
                            if (type == 38) {
                                handler.sendEmptyMessageDelayed(43,
                                        1000L);
                            } else {
                                handler.sendEmptyMessageDelayed(
                                        49,
                                        1000L);
                            }
                        }
                    } else {
                        if (errorCompress > 0) {
                            handler.sendEmptyMessageDelayed(
                                    44,
                                    1000L);
                        } else {
                            handler.sendEmptyMessageDelayed(45,
                                    1000L);
                        }
                    }

                } else {

                    int type = DocumentUtil.checkItemType(checkItem);
                    if (type == 38) {
                        handler.sendEmptyMessageDelayed(46,
                                1000L);
                    } else {
                        handler.sendEmptyMessageDelayed(47,
                                1000L);
                    }
                }
            }
        }).start();
    }

    /**
     * 导入线程的结果消息 46、47、43、49、45、44：提示后以对应结果码结束导入页，返回 true；
     * 其余消息返回 false。activity 为 null（页面已脱离）时不设结果、不结束。
     */
    public static boolean finishImport(Activity activity, int what) {
        String title;
        int result;
        switch (what) {
            case 46: title = "书架导入成功"; result = 24; break;
            case 47: title = "书架导入成功"; result = 40; break;
            case 43: title = "请检查，压缩文件受损"; result = 51; break;
            case 49: title = "请检查，压缩文件受损"; result = 52; break;
            case 45: title = "文件已全部解压"; result = 48; break;
            case 44: title = "部分压缩文件受损"; result = 48; break;
            default: return false;
        }
        ToastUtils.showToastShort(activity, title);
        BookrackDialogHelper.dismissProgressDialog();
        if (activity != null) {
            activity.setResult(result);
            activity.finish();
        }
        return true;
    }
}
