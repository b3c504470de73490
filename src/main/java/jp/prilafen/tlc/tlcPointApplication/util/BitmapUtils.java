/*
 * Builds a filtered, resized copy of a bitmap from one scale factor applied to both sides. resize
 * is only another name for scale.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.graphics.Bitmap;

/**
 * Scales bitmaps by a factor, keeping the aspect ratio. The source bitmap is left as it is.
 */
public final class BitmapUtils {

    /**
     * Scales by the factor with filtering, for example 0.5 turns 200x100 into 100x50.
     */
    public static Bitmap scale(Bitmap src, float factor) {
        // Each side is rounded and then raised to at least 1. A factor of 0.001 on 200x100
        // therefore still gives 1x1, and createScaledBitmap is never asked for a zero size.
        int width = Math.max(1, Math.round(src.getWidth() * factor));
        int height = Math.max(1, Math.round(src.getHeight() * factor));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * Same as scale; used to shrink banners to the pager width.
     */
    public static Bitmap resize(Bitmap src, float factor) {
        return scale(src, factor);
    }
}
