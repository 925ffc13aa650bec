/*
 * Renders a string as a square bitmap through ZXing's MultiFormatWriter. The constructor resolves
 * the format name, and encodeAsBitmap encodes with a UTF-8 hint and then paints each matrix cell
 * black or white.
 */
package com.meldavik.monalisa_mobile;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws data as a size by size barcode image of the given format (a BarcodeFormat name).
 */
class QRCodeEncoder {

    private String data;
    private BarcodeFormat format;
    private int size;

    QRCodeEncoder(String data, String format, int size) {
        this.data = data;
        // valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat constant.
        this.format = BarcodeFormat.valueOf(format);
        this.size = size;
    }

    Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The writer may return a matrix of a different size than requested, so the loops below
        // take the width and height from the matrix itself.
        BitMatrix matrix = new MultiFormatWriter().encode(data, format, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major: the cell (x, y) lands at y * width + x, which is the layout setPixels
                // expects with a stride of width.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
