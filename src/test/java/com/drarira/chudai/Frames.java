/*
 * Fakes CameraX frames for the scanner tests. code draws text as a QR or barcode with ZXing's
 * MultiFormatWriter. frame copies that matrix into a single-plane YUV_420_888 ImageProxy whose Y
 * bytes are 0 for black and 255 for white, turned and inverted on request. The ImageProxy, its
 * plane and its ImageInfo are dynamic proxies that answer only by method name. field reads private
 * fields by reflection, which lets tests reach plugin internals.
 */
package com.drarira.chudai;

import android.graphics.ImageFormat;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/** Plays the camera: YUV_420_888 frames whose Y plane holds a code that ZXing's writer drew. */
final class Frames {

    private Frames() { }

    static BitMatrix code(String text, BarcodeFormat format) throws Exception {
        // QR codes are drawn 240x240; every other format is 240 wide and 80 high.
        return new MultiFormatWriter().encode(text, format, 240, format == BarcodeFormat.QR_CODE ? 240 : 80);
    }

    /** The code as the camera sees it when the frame needs turning by {@code rotation} degrees. */
    static ImageProxy frame(BitMatrix code, int rotation, boolean inverted) {
        boolean turned = rotation == 90 || rotation == 270;
        int w = turned ? code.getHeight() : code.getWidth();
        int h = turned ? code.getWidth() : code.getHeight();
        byte[] y = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // For 90 or 270 the frame's rows are the code's columns read from the right. A
                // 240x80 barcode becomes an 80-wide, 240-high frame whose top row reads code
                // column 239. Both 90 and 270 produce the same picture.
                boolean black = turned ? code.get(h - 1 - row, col) : code.get(col, row);
                // Black pixels become 0 and white become 255, and inverted swaps the two.
                y[row * w + col] = (byte) (black != inverted ? 0 : 255);
            }
        }
        // getBuffer wraps the Y array without a copy, getRowStride answers w, and every other
        // plane method, such as getPixelStride, answers 1.
        ImageProxy.PlaneProxy plane = proxy(ImageProxy.PlaneProxy.class, name ->
                name.equals("getBuffer") ? ByteBuffer.wrap(y) : 1 + (name.equals("getRowStride") ? w - 1 : 0));
        // getRotationDegrees answers the requested rotation; every other ImageInfo method answers
        // 0L.
        ImageInfo info = proxy(ImageInfo.class, name -> name.equals("getRotationDegrees") ? (Object) rotation : (Object) 0L);
        return proxy(ImageProxy.class, name -> {
            switch (name) {
                case "getFormat": return ImageFormat.YUV_420_888;
                case "getWidth": return w;
                case "getHeight": return h;
                case "getPlanes": return new ImageProxy.PlaneProxy[] {plane};
                case "getImageInfo": return info;
                // Any other method, close included, answers null.
                default: return null;
            }
        });
    }

    private interface Answer { Object of(String method); }

    /**
     * The handler ignores the receiver and the arguments and hands only the method name to the
     * Answer, so overloads of one name get the same value.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.of(method.getName())));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's exact runtime class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
