/*
 * Turns a Uri into a path string. For content Uris the provider is queried first for the media
 * data column and then for the display name. Any other Uri, or a content Uri with neither value,
 * falls back to Uri.getPath. An empty string is returned instead of null.
 */
package com.taltedex.reader.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/**
 * 由 file:// 或 content:// 的 Uri 得到文件路径。
 */
public class UriPathUtils {

    /**
     * content Uri 查不到真实路径时，返回它提供的文件名，以便据此取类型和文件名
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String data = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
            if (!StringUtil.isNullOrEmpty(data)) {
                return data;
            }
            String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
            if (!StringUtil.isNullOrEmpty(name)) {
                return name;
            }
        }
        String path = uri.getPath();
        return path == null ? "" : path;
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            // Queries a single column. A provider that rejects the column throws, the catch below
            // absorbs it, and the method returns null so the caller tries the next column.
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // 提供者没有这一列
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor on every exit, including the early return
                // of the value.
                cursor.close();
            }
        }
        return null;
    }
}
