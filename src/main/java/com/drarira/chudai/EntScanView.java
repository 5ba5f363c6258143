/*
 * Shows a full-screen scanner over the activity's decor view. The constructor builds the preview,
 * mask, hint and buttons. show attaches them and asks for the camera provider, and once it arrives
 * the preview and analysis use cases are bound to the activity's lifecycle. Frames reach analyze
 * on a single-thread executor, which copies the luminance plane, tries ZXing with two binarizers
 * and a rotated copy, and posts any hit to the UI thread. Each ending (hit, failure, button cancel
 * or outside cancel) goes through stop on the UI thread; the first three also report to the
 * Listener.
 */
package com.drarira.chudai;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** 全屏 CameraX 预览 + ZXing 离线解码页。 */
public class EntScanView {

    /**
     * Each callback is posted to the UI thread after stop has run. onFinish also carries failures,
     * as text "ERROR:" plus a message with format "ERROR".
     */
    public interface Listener {
        void onFinish(String text, String format);

        void onCancel();
    }

    private final Activity activity;
    private final boolean qrOnly;
    private final Listener listener;

    private FrameLayout root;
    private PreviewView previewView;

    /**
     * Set on the main thread when the provider future completes; stop checks it for null because
     * it can run before that.
     */
    private ProcessCameraProvider provider;
    private ImageAnalysis analysis;
    private Camera camera;

    /**
     * Created in startCamera, so it stays null if stop runs before show.
     */
    private ExecutorService exec;
    /**
     * Written by stop on the UI thread and read on the analysis executor and in the provider
     * callback, hence volatile. Once it is true, frames are dropped and no use cases are bound.
     */
    private volatile boolean stopped = false;
    private volatile boolean torchOn = false;

    /**
     * Time of the last reported hit, touched only on the analysis thread. For example, a hit at
     * 10,000 ms suppresses results up to 10,700 ms, and a result at 10,701 ms is reported.
     */
    private long lastHitAt = 0;
    private static final int DEDUPE_MS = 700;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Claimed with compareAndSet at the start of analyze and released in its finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    EntScanView(final Activity activity, final boolean qrOnly, final Listener listener) {
        this.activity = activity;
        this.qrOnly = qrOnly;
        this.listener = listener;
        // Views are created here, which is why the plugin constructs this object on the UI thread.
        buildUi();
    }

    private void buildUi() {
        root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF000000);

        previewView = new PreviewView(activity);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        // PERFORMANCE lets PreviewView use a SurfaceView where the device allows it.
        previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        root.addView(previewView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 取景遮罩
        root.addView(new MaskView(activity), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 提示文字（框上方）
        TextView hint = new TextView(activity);
        hint.setText("对准生产编号条码 / 二维码");
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(14);
        hint.setShadowLayer(4, 0, 1, 0xFF000000);
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hintLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The hint sits 56 dp below the top, above the mask's square.
        hintLp.topMargin = dp(56);
        hint.setPadding(dp(16), 0, dp(16), 0);
        root.addView(hint, hintLp);

        // 底部按钮
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.BOTTOM;
        barLp.bottomMargin = dp(40);
        bar.setPadding(dp(16), 0, dp(16), 0);

        TextView torch = new TextView(activity);
        torch.setText("💡 照明");
        torch.setTextColor(0xFFFFFFFF);
        torch.setTextSize(15);
        torch.setPadding(dp(18), dp(10), dp(18), dp(10));
        // The buttons are plain TextViews with click listeners; the torch does nothing until a
        // camera is bound.
        torch.setOnClickListener(v -> toggleTorch());
        bar.addView(torch);

        TextView cancel = new TextView(activity);
        cancel.setText("取消");
        cancel.setTextColor(0xFFFFFFFF);
        cancel.setTextSize(15);
        cancel.setPadding(dp(22), dp(10), dp(22), dp(10));
        // The button goes through cancel(), which reports onCancel, unlike cancelFromOutside,
        // which only stops.
        cancel.setOnClickListener(v -> cancel());
        bar.addView(cancel);

        root.addView(bar, barLp);

        // A tap refocuses on the centre of the preview, not on the tapped point.
        previewView.setOnClickListener(v -> tapFocus());
    }

    /**
     * Runs on the UI thread: root is added to the decor so it covers the whole window, then the
     * camera is requested.
     */
    void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startCamera();
    }

    /**
     * Converts dp to pixels, rounding to the nearest; for example, at density 2.75, dp(16) is
     * 16*2.75+0.5 = 44.5, truncated to 44.
     */
    private int dp(final int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void startCamera() {
        // A fresh executor for this view's frames; stop shuts it down.
        exec = Executors.newSingleThreadExecutor();
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
        // The listener runs on the main executor, so provider, camera and bindUseCases are only
        // touched on the UI thread.
        future.addListener(() -> {
            try {
                provider = future.get();
                // A view stopped before the provider arrived binds nothing.
                if (!stopped) bindUseCases();
            } catch (Exception e) {
                fail("相机启动失败：" + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    private void bindUseCases() {
        Preview preview = new Preview.Builder().build();
        // The preview draws into PreviewView's surface, while analysis gets its own stream of
        // frames.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, and YUV_420_888
        // lets analyze read plane 0 as luminance. If 1280x720 is unsupported, the closest higher
        // size is tried, then lower ones.
        analysis = new ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .setResolutionSelector(new ResolutionSelector.Builder()
                .setResolutionStrategy(new ResolutionStrategy(new Size(1280, 720),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                .build())
            .build();
        analysis.setAnalyzer(exec, this::analyze);

        try {
            // bindToLifecycle needs a LifecycleOwner; an activity that is not one ends the scan
            // through fail.
            final LifecycleOwner owner = (activity instanceof LifecycleOwner)
                ? (LifecycleOwner) activity : null;
            if (owner == null) {
                fail("宿主不支持相机预览");
                return;
            }
            // unbindAll drops any use cases already bound on the shared provider before the back
            // camera is bound with both use cases.
            provider.unbindAll();
            camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            // 补一次中心对焦
            tapFocus();
        } catch (Exception e) {
            fail("相机不可用：" + e.getMessage());
        }
    }

    /**
     * Starts autofocus at the centre of the preview and lets the camera cancel it after 3 seconds.
     * For example, a 1080x2340 preview focuses at (540, 1170). Does nothing before the camera is
     * bound, and errors are swallowed.
     */
    private void tapFocus() {
        if (camera == null) return;
        try {
            float x = previewView.getWidth() / 2f;
            float y = previewView.getHeight() / 2f;
            FocusMeteringAction action = new FocusMeteringAction.Builder(
                previewView.getMeteringPointFactory().createPoint(x, y),
                FocusMeteringAction.FLAG_AF)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build();
            camera.getCameraControl().startFocusAndMetering(action);
        } catch (Exception ignored) {
            // 对焦失败不影响流程
        }
    }

    private void toggleTorch() {
        if (camera == null) return;
        try {
            // The flag is flipped and sent as the new torch state; stop switches the torch off
            // whatever the flag says.
            torchOn = !torchOn;
            camera.getCameraControl().enableTorch(torchOn);
        } catch (Exception ignored) { }
    }

    /**
     * QR-only scans limit ZXing to QR codes; otherwise every format is tried with TRY_HARDER,
     * trading speed for more successful decodes. UTF-8 is given as the character set for the
     * decoded text.
     */
    private Map<DecodeHintType, Object> hints() {
        Map<DecodeHintType, Object> h = new EnumMap<>(DecodeHintType.class);
        h.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        if (qrOnly) {
            h.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        } else {
            h.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        return h;
    }

    private void analyze(final ImageProxy proxy) {
        // Each exit closes the proxy, because CameraX delivers no new frame until the current one
        // is closed.
        if (stopped) { safeClose(proxy); return; }
        // 上一帧仍在解码时直接丢弃本帧，不排队
        if (!busy.compareAndSet(false, true)) { safeClose(proxy); return; }
        // The finally block releases busy and closes the proxy, including on the early returns
        // inside this try.
        try {
            if (proxy.getFormat() != ImageFormat.YUV_420_888) return;
            final int w = proxy.getWidth();
            final int h = proxy.getHeight();
            // Only luminance is decoded, so the chroma planes are ignored.
            byte[] y = yPlaneBytes(proxy, w, h);
            Result result = decode(y, w, h);
            if (result == null) {
                // 帧旋转 90/270 度时，旋正后再试一次
                int rot = proxy.getImageInfo().getRotationDegrees();
                // Only quarter turns get a second try. The rotated copy has width and height
                // swapped, so a 1280x720 frame is decoded as 720x1280.
                if (rot == 90 || rot == 270) {
                    byte[] rotated = rotateY(y, w, h);
                    result = decode(rotated, h, w);
                }
            }
            if (result != null) {
                String text = result.getText();
                // An empty decoded text counts as no hit.
                if (text == null || text.isEmpty()) return;
                long now = System.currentTimeMillis();
                if (now - lastHitAt > DEDUPE_MS) {
                    lastHitAt = now;
                    // A null format is reported as "BARCODE". The hit is posted to the UI thread,
                    // where stop sets stopped so later frames are dropped.
                    hit(text, result.getBarcodeFormat() == null ? "BARCODE" : result.getBarcodeFormat().name());
                }
            }
        } catch (Exception ignored) {
            // 单帧异常不影响后续扫码
        } finally {
            busy.set(false);
            safeClose(proxy);
        }
    }

    /**
     * The whole array is the crop, with no offset and no mirroring. HybridBinarizer is tried first
     * and GlobalHistogramBinarizer after it throws. Returns null when both throw, after reset
     * clears the reader's state.
     */
    private Result decode(final byte[] y, final int w, final int h) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false);
        // reader 不是线程安全的，串行执行
        synchronized (reader) {
            // decodeWithState reuses whatever hints setHints last gave the reader, so they are set
            // before each decode.
            reader.setHints(hints());
            try {
                return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (Exception first) {
                try {
                    return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
                } catch (Exception second) {
                    reader.reset();
                    return null;
                }
            }
        }
    }

    /** 取 plane(0) 拷贝到连续 byte[]，按需处理行/像素步长。 */
    private static byte[] yPlaneBytes(final ImageProxy proxy, final int w, final int h) {
        // Plane 0 of a YUV_420_888 image is luminance. Rows may be padded and pixels spaced, so
        // the bytes are packed into a w*h array.
        ImageProxy.PlaneProxy plane = proxy.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        byte[] out = new byte[w * h];
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // Resets the position so the bulk get starts at the first byte.
        buf.rewind();
        // With tight packing, one bulk get copies the plane, capped by what the buffer holds.
        if (rowStride == w && pixelStride == 1) {
            buf.get(out, 0, Math.min(out.length, buf.remaining()));
            return out;
        }
        // Otherwise each pixel is read at row*rowStride + col*pixelStride; with rowStride 1344,
        // pixel (col 5, row 2) comes from 2*1344+5 = 2693. Indexes past the limit give 0, and
        // absolute gets leave the position unchanged.
        for (int row = 0; row < h; row++) {
            int base = row * rowStride;
            for (int col = 0; col < w; col++) {
                int idx = base + col * pixelStride;
                out[row * w + col] = (idx < buf.limit()) ? buf.get(idx) : 0;
            }
        }
        return out;
    }

    /** 把 Y 分量顺时针旋转 90°，用于横向输出的相机帧。 */
    private static byte[] rotateY(final byte[] src, final int w, final int h) {
        // Source pixel (x, y) moves to row x, column h-1-y of an h-wide image; for w 4 and h 2,
        // pixel (0, 0) lands at index 0*2+1 = 1, the right end of the first row.
        byte[] dst = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst[x * h + (h - 1 - y)] = src[y * w + x];
            }
        }
        return dst;
    }

    /**
     * Any exception from close is swallowed.
     */
    private static void safeClose(final ImageProxy proxy) {
        try { proxy.close(); } catch (Exception ignored) { }
    }

    private void hit(final String text, final String format) {
        // Posting moves stop and the listener onto the UI thread, where the views and camera are
        // handled.
        activity.runOnUiThread(() -> {
            stop();
            if (listener != null) listener.onFinish(text, format);
        });
    }

    private void fail(final String message) {
        activity.runOnUiThread(() -> {
            stop();
            if (listener != null) listener.onFinish("ERROR:" + message, "ERROR");
        });
    }

    private void cancel() {
        activity.runOnUiThread(() -> {
            stop();
            if (listener != null) listener.onCancel();
        });
    }

    /** 插件被动作废（暂停/重扫）时兜底关闭。 */
    void cancelFromOutside() {
        // Stops without calling the listener, unlike cancel.
        activity.runOnUiThread(this::stop);
    }

    /**
     * Each step has its own try, so one failure does not skip the rest, and null fields are
     * skipped. The torch is switched off while the camera is still bound.
     */
    private void stop() {
        // Set first so that frames already queued on the executor drop out in analyze.
        stopped = true;
        try {
            if (camera != null) camera.getCameraControl().enableTorch(false);
        } catch (Exception ignored) { }
        try {
            if (provider != null) provider.unbindAll();
        } catch (Exception ignored) { }
        try {
            if (analysis != null) analysis.clearAnalyzer();
        } catch (Exception ignored) { }
        try {
            // shutdown lets a frame that is already decoding finish; it does not interrupt it.
            if (exec != null) exec.shutdown();
        } catch (Exception ignored) { }
        try {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.removeView(root);
        } catch (Exception ignored) { }
    }

    /** 取景遮罩：框外半透明黑，框四角绿线。 */
    private static class MaskView extends View {
        private final Paint dim = new Paint();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

        MaskView(final Context ctx) {
            super(ctx);
            dim.setColor(Color.parseColor("#99000000"));
            line.setColor(Color.parseColor("#2ED47A"));
            line.setStrokeWidth(4f);
            line.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // The square's side is 62% of the short side, using integer division; for example,
            // 1080x2340 gives 669, with left 205 and top 835.
            int size = Math.min(w, h) * 62 / 100;
            int left = (w - size) / 2;
            int top = (h - size) / 2;
            int right = left + size;
            int bottom = top + size;
            Rect r = new Rect(left, top, right, bottom);

            // 四块半透明遮罩
            canvas.drawRect(0, 0, w, r.top, dim);
            canvas.drawRect(0, r.bottom, w, h, dim);
            // The side strips span only the square's height, so no area is darkened twice.
            canvas.drawRect(0, r.top, r.left, r.bottom, dim);
            canvas.drawRect(r.right, r.top, w, r.bottom, dim);

            // 四角 L 形
            int len = size / 8;
            // 左上
            canvas.drawLine(left, top, left + len, top, line);
            // Each corner is two lines of length size/8 meeting at the corner, about 83 px when
            // size is 669.
            canvas.drawLine(left, top, left, top + len, line);
            // 右上
            canvas.drawLine(right - len, top, right, top, line);
            canvas.drawLine(right, top, right, top + len, line);
            // 左下
            canvas.drawLine(left, bottom - len, left, bottom, line);
            canvas.drawLine(left, bottom, left + len, bottom, line);
            // 右下
            canvas.drawLine(right - len, bottom, right, bottom, line);
            canvas.drawLine(right, bottom - len, right, bottom, line);
        }
    }
}
