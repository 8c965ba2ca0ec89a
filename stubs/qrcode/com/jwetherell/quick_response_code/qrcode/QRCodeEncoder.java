// Replaces the jwetherell QR-code library, which no package registry serves.
package com.jwetherell.quick_response_code.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes the data as plain text in the named zxing format and draws it black on white. The
 * bundle and type are kept for the callers' signature; text needs neither.
 */
public class QRCodeEncoder {

    private final String contents;
    private final BarcodeFormat format;
    private final int width;
    private final int height;

    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int width, int height) {
        this.contents = data;
        this.format = BarcodeFormat.valueOf(format);
        this.width = width;
        this.height = height;
    }

    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this(data, bundle, type, format, dimension, dimension);
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
