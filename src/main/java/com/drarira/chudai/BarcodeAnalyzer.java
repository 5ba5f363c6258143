/*
 * Decodes barcodes from CameraX frames, trying ML Kit first and falling back to ZXing. analyze
 * sends each frame down one of two paths, chosen by mlOk. The ML Kit path runs asynchronously, and
 * mlBusy allows only one frame in flight at a time. If setup fails, or a frame cannot be handed to
 * ML Kit, or ML Kit fails eight times, mlOk is cleared for good. The ZXing path decodes
 * synchronously, retrying on a rotated copy of the image. Both paths report through emit, which
 * drops repeats within 1200 ms. stop() makes later frames close immediately.
 */
package com.drarira.chudai;

import android.graphics.ImageFormat;
import android.util.Log;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 条码分析器：双引擎（ML Kit 优先 + ZXing 兜底）。
 */
final class BarcodeAnalyzer implements ImageAnalysis.Analyzer {

    private static final String TAG = "BarcodeAnalyzer";

    /**
     * Receives decoded text and its format name, error messages from the ZXing path, and zoom
     * suggestions when ML Kit sees a code but cannot read it.
     */
    interface Callback {
        void onResult(String text, String format);
        void onError(String message);
        // 码在画面中过小时，建议的缩放倍率
        void onSuggestZoom(float ratio);
    }

    private final Callback cb;
    /**
     * When both qrOnly and barOnly are true, qrOnly wins, because the constructor and configure
     * both test it first.
     */
    private final boolean qrOnly;
    private final boolean barOnly;

    /**
     * Read by analyze and by the ML Kit listeners; once true, frames are only closed and results
     * are dropped.
     */
    private volatile boolean stopped = false;
    /**
     * Time of the last result passed to the callback; starting at 0 lets the first hit always pass
     * the DEDUPE_MS check.
     */
    private long lastHitAt = 0;
    private static final long DEDUPE_MS = 1200L;

    // ML Kit
    private final BarcodeScanner mlScanner;
    // 初始可用→失败后永久切 ZXing（粘性）；粘性由 mlOk 守 + mlFailCount 计数承载
    private volatile boolean mlOk = true;
    // 单帧忙标志：上一帧 process 未回调前丢弃新帧，防 ML Kit 严格串行导致队列堆积；
    // CAS 保证原子，无需与 mlOk 联合判断
    private final AtomicBoolean mlBusy = new AtomicBoolean(false);
    // 累积处理失败计数：达阈值（8 次）才触发 ZXing 兜底；
    // 当前单线程访问（onSuccess/onFailure/onComplete 均在主线程），无需原子化
    private int mlFailCount = 0;

    // ZXing
    private final MultiFormatReader reader = new MultiFormatReader();
    // 当前生效 hints，慢档时加 TRY_HARDER，每次 decode 前用于 reader.setHints
    private volatile Map<DecodeHintType, Object> currentHints;

    BarcodeAnalyzer(Callback cb, boolean qrOnly, boolean barOnly) {
        this.cb = cb;
        this.qrOnly = qrOnly;
        this.barOnly = barOnly;

        BarcodeScanner s = null;
        try {
            BarcodeScannerOptions.Builder b = new BarcodeScannerOptions.Builder();
            // These ML Kit format sets follow the ZXing lists in configure, except that the
            // bar-only set here also includes CODE_93.
            if (qrOnly) b.setBarcodeFormats(Barcode.FORMAT_QR_CODE);
            else if (barOnly) b.setBarcodeFormats(
                    Barcode.FORMAT_CODE_128 | Barcode.FORMAT_CODE_39 | Barcode.FORMAT_CODE_93
                            | Barcode.FORMAT_EAN_13 | Barcode.FORMAT_EAN_8 | Barcode.FORMAT_UPC_A
                            | Barcode.FORMAT_UPC_E | Barcode.FORMAT_ITF | Barcode.FORMAT_CODABAR
            );
            else b.setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE | Barcode.FORMAT_CODE_128 | Barcode.FORMAT_CODE_39
                            | Barcode.FORMAT_EAN_13 | Barcode.FORMAT_ITF
            );
            s = BarcodeScanning.getClient(b.build());
        } catch (Throwable t) {
            Log.w(TAG, "ML Kit \u521d\u59cb\u5316\u5931\u8d25\uff0c\u5c06\u4f7f\u7528 ZXing\uff1a" + t.getMessage());
            // ML Kit builder/getClient 抛错：直接走 ZXing，避免空转
            mlOk = false;
        }
        // s stays null if the builder or getClient threw; mlOk is then false, so analyze never
        // reaches mlScanner.process.
        mlScanner = s;
        if (mlScanner == null) mlOk = false;

        // 默认快档
        configure(false);
    }

    /** 外部切换快/慢档 */
    void setSlowMode(boolean slow) { configure(slow); }

    /**
     * Builds a fresh hint map for each call instead of changing the old one. It is swapped in
     * under the reader lock, so a decode running at the same time keeps one consistent set of
     * hints.
     */
    private void configure(boolean slow) {
        // 格式按场景收窄，错码种少判得快
        List<BarcodeFormat> formats = new ArrayList<>();
        if (qrOnly) formats.add(BarcodeFormat.QR_CODE);
        else if (barOnly) {
            formats.add(BarcodeFormat.CODE_128); formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.EAN_13); formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A); formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.ITF); formats.add(BarcodeFormat.CODABAR);
        } else {
            formats.add(BarcodeFormat.QR_CODE); formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.CODE_39); formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.ITF);
        }
        Map<DecodeHintType, Object> h = new EnumMap<>(DecodeHintType.class);
        h.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        h.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // 慢档：TRY_HARDER + ALSO_INVERTED
        if (slow) {
            h.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            h.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        }
        synchronized (reader) {
            currentHints = h;
            reader.setHints(h);
        }
    }

    @Override
    public void analyze(ImageProxy image) {
        // Even ignored frames must be closed, or CameraX stops delivering new ones.
        if (stopped) {
            safeClose(image);
            return;
        }
        if (mlOk) {
            // The compare-and-set succeeds only when no ML Kit task is pending; otherwise this
            // frame is dropped. mlBusy is cleared again by the complete listener or by the
            // early-exit branches below.
            if (!mlBusy.compareAndSet(false, true)) {
                safeClose(image);
                return;
            }
            analyzeWithMlKit(image);
        } else {
            analyzeWithZxing(image);
        }
    }

    // ---------- ML Kit 路径 ----------
    private void analyzeWithMlKit(ImageProxy image) {
        final int rotation = image.getImageInfo().getRotationDegrees();
        InputImage input;
        try {
            // Any non-YUV_420_888 frame is thrown into the catch, which switches the analyzer to
            // ZXing for the rest of the session.
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                throw new IllegalStateException("unsupported format " + image.getFormat());
            }
            input = InputImage.fromMediaImage(image.getImage(), rotation);
        } catch (Throwable t) {
            // 必须释放 mlBusy 并关闭本帧，否则后续帧无法送达
            mlBusy.set(false);
            safeClose(image);
            fallbackToZxing(t);
            return;
        }

        Task<List<Barcode>> task;
        try {
            task = mlScanner.process(input);
        } catch (Throwable t) {
            mlBusy.set(false);
            safeClose(image);
            fallbackToZxing(t);
            return;
        }

        // Only non-empty results are handled. An empty list leaves mlFailCount unchanged, and the
        // frame is released in the complete listener.
        task.addOnSuccessListener(mlBarcodes -> {
            if (stopped) return;
            if (mlBarcodes == null || mlBarcodes.isEmpty()) return;
            handleMlBarcodes(mlBarcodes);
        }).addOnFailureListener(e -> {
            if (stopped) return;
            // 偶发错误不熔断：累积到阈值才切 ZXing
            mlFailCount++;
            // mlFailCount is never reset after a success, so eight failures in total, not eight in
            // a row, trigger the switch.
            if (mlFailCount >= 8) {
                fallbackToZxing(e);
            }
        }).addOnCompleteListener(t -> {
            // 释放本帧占用，CameraX 才会送下一帧
            mlBusy.set(false);
            // Frames that reached process are closed only here, which covers both success and
            // failure.
            safeClose(image);
        });
    }

    /** ML Kit 结果处理：
     *  - 首个带 rawValue 的码直接上报；
     *  - 都没有值时取面积最小的码，按其短边大小建议缩放倍率。 */
    private void handleMlBarcodes(List<Barcode> barcodes) {
        Barcode best = null;
        for (Barcode b : barcodes) {
            String raw = b.getRawValue();
            if (raw != null && !raw.isEmpty()) {
                emit(raw, formatName(b.getFormat()));
                return;
            }
            // When areas tie, the earlier barcode stays best; the loop reaches this line only for
            // codes with an empty or null raw value.
            if (best == null || area(b) < area(best)) best = b;
        }
        // 检测到码但读不出值：码太小时建议放大
        if (best != null && best.getBoundingBox() != null) {
            int minSide = Math.min(best.getBoundingBox().width(), best.getBoundingBox().height());
            if (minSide > 0) {
                // Worked values: a 100 px short side gives 1.6, 150 px gives 1.25, and 250 px
                // gives 0, which makes no suggestion.
                final float ratio = minSide < 120 ? 1.6f : (minSide < 200 ? 1.25f : 0f);
                if (ratio > 0f) cb.onSuggestZoom(ratio);
            }
        }
    }

    private static int area(Barcode b) {
        // A missing box counts as the largest area, so boxed codes are preferred. If every box is
        // null, best is the first code and the null check in handleMlBarcodes skips the zoom hint.
        if (b.getBoundingBox() == null) return Integer.MAX_VALUE;
        return b.getBoundingBox().width() * b.getBoundingBox().height();
    }

    // 切 ZXing 后本会话不再回 ML Kit
    private void fallbackToZxing(Throwable t) {
        // Idempotent, so only the first cause is logged; later calls from failures still in flight
        // do nothing.
        if (!mlOk) return;
        mlOk = false;
        Log.w(TAG, "ML Kit \u4e0d\u53ef\u7528\uff0c\u5df2\u5207\u6362 ZXing \u515c\u5e95\uff1a" + (t == null ? "" : t.getMessage()));
    }

    // ---------- ZXing 路径 ----------
    private void analyzeWithZxing(ImageProxy image) {
        try {
            if (stopped) return;
            // Unsupported formats return without decoding; the finally block still closes the
            // frame.
            if (image.getFormat() != ImageFormat.YUV_420_888) return;

            // Packs the Y plane into a tightly packed w×h array, whatever the strides; chroma is
            // ignored because ZXing needs only luminance.
            byte[] luma = yPlaneBytes(image, image.getWidth(), image.getHeight());
            final int w = image.getWidth(), h = image.getHeight();

            // The first try uses the frame as delivered. Only if that fails and the frame is
            // rotated 90 or 270 degrees is the rotated copy tried, with width and height swapped.
            // For example, a 640×480 frame becomes 480 wide and 640 high.
            Result r = decode(luma, w, h);
            if (r == null) {
                int rot = image.getImageInfo().getRotationDegrees();
                if (rot == 90 || rot == 270) {
                    byte[] rotated = rotateY(luma, w, h);
                    r = decode(rotated, h, w);
                }
            }
            // ZXing enum names such as QR_CODE match the strings formatName returns for the same
            // formats, so the callback sees the same names from either engine.
            if (r != null) emit(r.getText(), r.getBarcodeFormat().name());
        } catch (Exception e) {
            // A code that simply is not found makes decode return null, so this reports only
            // unexpected exceptions, such as buffer access errors.
            cb.onError(String.valueOf(e.getMessage()));
        } finally {
            safeClose(image);
        }
    }

    private void emit(String text, String format) {
        if (text == null || text.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Worked example: after a hit at t=1000, a hit at 2100 (1100 ms later) is dropped, and one
        // at 2300 passes. Dropped hits do not move lastHitAt.
        if (now - lastHitAt <= DEDUPE_MS) return;
        lastHitAt = now;
        cb.onResult(text, format);
    }

    private static void safeClose(ImageProxy image) {
        try { image.close(); } catch (Exception ignored) { /* ignore */ }
    }

    /** 先用 HybridBinarizer 解码，失败再用 GlobalHistogramBinarizer */
    private Result decode(byte[] y, int w, int h) {
        // Uses the whole frame as the crop area with no horizontal flip; y must hold at least w*h
        // bytes.
        PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                y, w, h, 0, 0, w, h, false);
        synchronized (reader) {
            // Applying the current hints before every decode means setSlowMode takes effect on the
            // next frame.
            reader.setHints(currentHints);
            try {
                return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
            } catch (Exception e1) {
                try {
                    return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(src)));
                } catch (Exception e2) {
                    // 两种二值化都未识别：reset 防状态累积
                    reader.reset();
                    return null;
                }
            }
        }
    }

    private static byte[] yPlaneBytes(ImageProxy image, int w, int h) {
        ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
        ByteBuffer buf = yPlane.getBuffer();
        byte[] data = new byte[w * h];
        final int rowStride = yPlane.getRowStride();
        final int pixelStride = yPlane.getPixelStride();
        // Rewinds so the bulk read starts at the plane's first byte, even if the buffer was read
        // before.
        buf.rewind();
        // rowStride==w 且 pixelStride==1 时 Y 平面连续，走 bulk 拷贝；
        // 否则（rowStride>w 带填充等）按行、按像素步长逐个取
        if (rowStride == w && pixelStride == 1) {
            // min avoids a BufferUnderflowException when the buffer is shorter than w*h; any bytes
            // not filled stay 0.
            int len = Math.min(data.length, buf.remaining());
            buf.get(data, 0, len);
        } else {
            for (int row = 0; row < h; row++) {
                // Example: with w=640 and rowStride=704, row 2 starts at byte 1408, and the 64
                // padding bytes at the end of each row are skipped.
                int base = row * rowStride;
                for (int col = 0; col < w; col++) {
                    int idx = base + col * pixelStride;
                    // Positions past the buffer limit, as can happen in the last row, become 0
                    // instead of throwing.
                    data[row * w + col] = idx < buf.limit() ? buf.get(idx) : 0;
                }
            }
        }
        return data;
    }

    private static byte[] rotateY(byte[] src, int w, int h) {
        byte[] dst = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Rotates 90° clockwise into an h-wide output: source (x,y) lands at row x, column
                // h-1-y. With w=4 and h=2, source (0,0) goes to dst index 1.
                dst[x * h + (h - 1 - y)] = src[y * w + x];
            }
        }
        return dst;
    }

    /**
     * Maps ML Kit's integer format constants to ZXing-style names; any other value becomes
     * "BARCODE".
     */
    private static String formatName(int fmt) {
        switch (fmt) {
            case Barcode.FORMAT_QR_CODE: return "QR_CODE";
            case Barcode.FORMAT_CODE_128: return "CODE_128";
            case Barcode.FORMAT_CODE_39: return "CODE_39";
            case Barcode.FORMAT_CODE_93: return "CODE_93";
            case Barcode.FORMAT_EAN_13: return "EAN_13";
            case Barcode.FORMAT_EAN_8: return "EAN_8";
            case Barcode.FORMAT_UPC_A: return "UPC_A";
            case Barcode.FORMAT_UPC_E: return "UPC_E";
            case Barcode.FORMAT_ITF: return "ITF";
            case Barcode.FORMAT_CODABAR: return "CODABAR";
            default: return "BARCODE";
        }
    }

    void stop() {
        // Frames still being processed by ML Kit are closed by their complete listener, whose
        // result listeners return early once stopped is set.
        stopped = true;
        // 释放 ML Kit 客户端及其原生资源
        try { if (mlScanner != null) mlScanner.close(); } catch (Exception ignored) { /* ignore */ }
    }
}
