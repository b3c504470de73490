/*
 * Draws text as a square black-on-white QR code bitmap with ZXing. It returns null if encoding or
 * drawing fails.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class QrCodeGenerator {
    private static int backgroundColor = Color.WHITE;
    private static int foregroundColor = Color.BLACK;

    public static Bitmap generateQrCode(final String urlText, final int width, final int height) {
        // The larger side sets both sides. For example, width 300 and height 200 ask ZXing for a
        // 300 by 300 code.
        int w = (width > height) ? width : height;

        try {
            MultiFormatWriter mWriter = new MultiFormatWriter();
            BitMatrix bitMatrix = mWriter.encode(urlText, BarcodeFormat.QR_CODE, w, w, null);
            // The matrix can differ from the size that was asked for, so the bitmap is sized from
            // the matrix itself.
            int codeWidth = bitMatrix.getWidth();
            int codeHeight = bitMatrix.getHeight();

            int[] pixels = new int[codeWidth * codeHeight];

            for (int y = 0; y < codeHeight; y++) {
                int offset = y * codeWidth;
                for (int x = 0; x < codeWidth; x++) {
                    // Pixels are stored row by row. Module (x, y) goes to index y * codeWidth + x.
                    pixels[offset + x] = bitMatrix.get(x, y) ? foregroundColor : backgroundColor;
                }
            }

            Bitmap bitMap = Bitmap.createBitmap(codeWidth, codeHeight,
                    Bitmap.Config.ARGB_8888);
            bitMap.setPixels(pixels, 0, codeWidth, 0, 0, codeWidth,
                    codeHeight);

            return bitMap;
        } catch (Exception e) {
            return null; // エラー時にnullを返す
        }
    }
}
