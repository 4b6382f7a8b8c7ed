/*
 * Draws a thumbnail centred on a copy of a background bitmap, scaled so its longer side is half
 * the background's shorter side.
 */
package com.taltedex.reader.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtil {

    /**
     * 把缩略图画在背景图正中（缩到背景较短边的一半以内），返回新图
     */
    public static Bitmap mergeThumbnailBitmap(Bitmap background, Bitmap thumbnail) {
        int width = background.getWidth();
        int height = background.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0, 0, null);
        if (thumbnail != null && thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0) {
            // Example: a 1080x1920 background and a 400x200 thumbnail give scale 540/400 = 1.35
            // and a 540x270 rectangle at left 270, top 825; a null or empty thumbnail leaves a
            // plain copy.
            float scale = Math.min(width, height) / 2f / Math.max(thumbnail.getWidth(), thumbnail.getHeight());
            int w = Math.round(thumbnail.getWidth() * scale);
            int h = Math.round(thumbnail.getHeight() * scale);
            int left = (width - w) / 2;
            int top = (height - h) / 2;
            canvas.drawBitmap(thumbnail, null, new Rect(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }
}
