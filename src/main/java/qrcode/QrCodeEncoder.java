/*
 * A single static method that encodes the content to a BitMatrix with ZXing, copies the matrix
 * into an ARGB bitmap pixel by pixel, and then draws an optional logo over the centre.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text (UTF-8) into a square QR code bitmap, with a logo in the middle when one is given.
 */
public class QrCodeEncoder {
    /**
     * size in pixels; dark modules in color on white. The logo covers at most a fifth of the side,
     * which the high error-correction level tolerates. Null when the text cannot be encoded.
     */
    public static Bitmap encode(String content, int size, int color, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A margin of 0 leaves out the quiet zone, so the code fills the whole bitmap.
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            // Encoding failures are reported as a null return instead of an exception.
            return null;
        }
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Row-major layout: pixel (x, y) is stored at index y * size + x, the order that
                // setPixels expects with a stride equal to size.
                pixels[y * size + x] = matrix.get(x, y) ? color : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        // A logo with zero width or height is skipped rather than drawn.
        if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
            // For a size of 500 the logo is 100 px square, drawn from 200 to 300 on both axes; the
            // null source rect scales the whole logo into that square.
            int side = size / 5;
            int left = (size - side) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, left, left + side, left + side), null);
        }
        return bitmap;
    }
}
