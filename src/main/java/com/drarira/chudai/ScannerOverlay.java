/*
 * Builds a full-screen scanning UI directly on the activity's decor view and binds a CameraX
 * back-camera preview and image-analysis stream to a BarcodeAnalyzer. show() builds the views and
 * then calls startCamera, which gets the camera provider asynchronously and binds the use cases on
 * the main thread. A decoded result, manual entry, the close button, outside cancellation and
 * camera errors all pass through a compareAndSet on the finished flag. The first of them tears
 * down the camera, executor and views and calls the listener, and any later one is ignored, so the
 * listener hears at most one outcome. Zoom suggestions from the analyzer are throttled and capped
 * before they reach the camera.
 */
package com.drarira.chudai;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen scan overlay on a CameraX live preview.
 * Shows a scan frame, a top hint + close button, and a bottom
 * button row (torch / slow mode / manual input). Zooms in when the analyzer
 * suggests it. Returns via {@link Listener}.
 */
final class ScannerOverlay {

    /**
     * For a successful onFinish, source is the format reported by the analyzer, or "MANUAL" for
     * typed input.
     */
    interface Listener {
        void onFinish(String text, String source);  // text null = error, source then starts with "ERROR:"
        void onCancel();
    }

    private final Activity activity;
    /**
     * Null when the activity is not a LifecycleOwner; bindUseCases then reports an error instead
     * of binding the camera.
     */
    private final LifecycleOwner owner;
    private final boolean qrOnly;
    private final boolean barOnly;
    private final Listener listener;

    /**
     * Flipped once by whichever finishing path runs first; compareAndSet lets only one caller
     * through even if two paths race.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Cleared by teardown, so it is non-null only while the overlay is attached.
     */
    private View root;
    private PreviewView previewView;
    private TextView hintView;
    /**
     * Stays null until bindToLifecycle succeeds; the torch, tap-to-focus and zoom handlers return
     * early until then.
     */
    private Camera camera;
    private ProcessCameraProvider provider;
    /**
     * Runs the analyzer off the UI thread; teardown shuts it down.
     */
    private ExecutorService exec;
    private ImageAnalysis analysis;
    private BarcodeAnalyzer analyzer;

    private boolean torchOn = false;
    // Slow mode as the button shows it; an analyzer built later starts in it.
    private boolean slowMode = false;
    /**
     * Timestamp in milliseconds of the last accepted zoom suggestion; starting at 0 lets the first
     * suggestion through.
     */
    private long lastZoomAt = 0;

    ScannerOverlay(Activity activity, boolean qrOnly, boolean barOnly, Listener listener) {
        this.activity = activity;
        this.owner = (activity instanceof LifecycleOwner) ? (LifecycleOwner) activity : null;
        this.qrOnly = qrOnly;
        this.barOnly = barOnly;
        this.listener = listener;
    }

    /**
     * Only checks the permission and does not request it, so callers can decide before
     * constructing the overlay.
     */
    static boolean hasCameraPermission(Activity a) {
        return ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ============================= lifecycle ================================

    void show() {
        // Root container for the whole overlay.
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF000000);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // live camera preview (full screen)
        previewView = new PreviewView(activity);
        // FILL_CENTER crops the camera image to fill the screen, and PERFORMANCE mode lets CameraX
        // prefer a SurfaceView.
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        root.addView(previewView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // scan-frame overlay
        root.addView(new FrameOverlay(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // top hint bar + close
        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), dp(40), dp(16), dp(12));
        top.setBackgroundColor(0x66000000);
        hintView = new TextView(activity);
        hintView.setText(qrOnly ? "将二维码放入框内，自动识别"
                : barOnly ? "将条形码放入框内，自动识别"
                          : "将二维码或条形码放入框内，自动识别");
        hintView.setTextColor(0xFFFFFFFF);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Width 0 with weight 1 gives the hint all the space the close button leaves.
        hintView.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(hintView);
        TextView close = new TextView(activity);
        close.setText("✕");
        close.setTextColor(0xFFFFFFFF);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        close.setPadding(dp(14), dp(6), dp(6), dp(6));
        close.setOnClickListener(v -> finishCancel());
        top.addView(close);
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // bottom button row: torch / slow mode / manual input
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(dp(12), dp(14), dp(12), dp(36));
        bottom.setBackgroundColor(0x66000000);
        Button btnTorch = pillButton("手电筒");
        btnTorch.setOnClickListener(v -> toggleTorch(btnTorch));
        bottom.addView(btnTorch);
        Button btnSlow = pillButton("慢速识别");
        // The button's selected state drives the toggle, and the new value goes to the field and
        // to any analyzer already running; turning the mode off restores the same hint show()
        // picks.
        btnSlow.setOnClickListener(v -> {
            boolean now = !btnSlow.isSelected();
            btnSlow.setSelected(now);
            slowMode = now;
            btnSlow.setBackground(makePill(now ? 0xCC2F6FE0 : 0x55FFFFFF, 0x66FFFFFF));
            if (analyzer != null) analyzer.setSlowMode(now);
            hintView.setText(now ? "慢速识别：更难读的码也能识别，请保持稳定"
                    : (qrOnly ? "将二维码放入框内，自动识别"
                              : barOnly ? "将条形码放入框内，自动识别"
                                        : "将二维码或条形码放入框内，自动识别"));
        });
        bottom.addView(btnSlow);
        Button btnManual = pillButton("手动输入");
        btnManual.setOnClickListener(v -> openManualInput());
        bottom.addView(btnManual);
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Kept so teardown can remove the overlay from whatever parent it ends up in.
        this.root = root;
        // add to the window's decor view
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Adding to the decor view covers the whole window without starting a new activity.
        decor.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // tap to focus on the center
        previewView.setOnClickListener(v -> {
            // Taps before the camera is bound do nothing.
            if (camera == null) return;
            try {
                // Always focuses on the view centre, whatever point was tapped; for a 1080x2340
                // view that is (540, 1170).
                float px = v.getWidth() / 2f, py = v.getHeight() / 2f;
                MeteringPoint p = previewView.getMeteringPointFactory().createPoint(px, py);
                FocusMeteringAction act = new FocusMeteringAction.Builder(p, FocusMeteringAction.FLAG_AF)
                        .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
                camera.getCameraControl().startFocusAndMetering(act);
            } catch (Exception ignored) { }
        });

        // Called last because bindUseCases needs previewView's surface provider and metering
        // factory.
        startCamera();
    }

    private void startCamera() {
        // A fresh single-thread executor for the analyzer; teardown calls shutdownNow on it.
        exec = Executors.newSingleThreadExecutor();
        ListenableFuture<ProcessCameraProvider> fut = ProcessCameraProvider.getInstance(activity);
        // The listener runs on the main executor, so bindUseCases, and fail when it is reached
        // from here, run on the UI thread. A scan that already finished binds nothing.
        fut.addListener(() -> {
            try {
                provider = fut.get();
                if (!finished.get()) bindUseCases();
            } catch (Exception e) {
                // Also catches anything bindUseCases throws outside its own try, such as building
                // the analyzer.
                fail("相机启动失败：" + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    /**
     * Builds the preview and analysis use cases, binds both to the back camera in one call, then
     * asks once for centre autofocus.
     */
    private void bindUseCases() {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames while the analyzer is busy so latency does not pile up;
        // the target is 1280x720, trying the closest larger size first and then the closest
        // smaller one.
        analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setResolutionSelector(new ResolutionSelector.Builder()
                        .setResolutionStrategy(new ResolutionStrategy(new Size(1280, 720),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .build())
                .build();
        analyzer = new BarcodeAnalyzer(new BarcodeAnalyzer.Callback() {
            @Override public void onResult(String text, String format) {
                // Null or empty results are ignored and scanning continues.
                if (text != null && !text.isEmpty()) finishOk(text, format);
            }
            @Override public void onError(String msg) { /* swallow per-frame errors */ }
            @Override public void onSuggestZoom(float factor) { autoZoom(factor); }
        }, qrOnly, barOnly);
        // Applied before setAnalyzer so the first analysed frame already uses the current mode.
        analyzer.setSlowMode(slowMode);
        analysis.setAnalyzer(exec, analyzer);

        try {
            // This check comes after the analyzer is built, so fail's teardown still stops it.
            if (owner == null) {
                fail("宿主不支持相机预览");
                return;
            }
            // unbindAll clears every use case on the process-wide provider before this binding.
            provider.unbindAll();
            // camera is assigned only when binding succeeds; on failure it stays null.
            camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        } catch (Exception e) {
            fail("相机不可用：" + e.getMessage());
            return;
        }
        // auto-focus center once the camera is bound
        try {
            // Focus here is best effort, so any exception is swallowed and scanning goes on
            // without it.
            MeteringPoint p = previewView.getMeteringPointFactory()
                    .createPoint(previewView.getWidth() / 2f, previewView.getHeight() / 2f);
            FocusMeteringAction act = new FocusMeteringAction.Builder(p, FocusMeteringAction.FLAG_AF)
                    .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
            camera.getCameraControl().startFocusAndMetering(act);
        } catch (Exception ignored) { }
    }

    /** Zooms in by the analyzer's suggested factor, capped at 3x and the device maximum,
     *  at most once every 800 ms. */
    private void autoZoom(float factor) {
        if (camera == null || finished.get()) return;
        long now = System.currentTimeMillis();
        // Example: suggestions at 0, 500 and 900 ms apply the first and third; lastZoomAt moves
        // even when no zoom is applied below.
        if (now - lastZoomAt < 800) return; // anti-jitter
        lastZoomAt = now;
        try {
            ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
            // Without a zoom state, current and maximum both count as 1x, so ratio is at most 1
            // and the step below is skipped.
            float cur = (zs == null) ? 1f : zs.getZoomRatio();
            float maxZ = (zs == null) ? 1f : zs.getMaxZoomRatio();
            // Example: factor 1.5, current 2.4, device maximum 8 gives min(3.6, 3) = 3, and 3 >
            // 2.45 so the camera zooms to 3x; at 3x the next ratio is 3, not above 3.05, so
            // nothing changes.
            float ratio = Math.min(factor * cur, Math.min(maxZ, 3.0f));
            if (ratio > cur + 0.05f) {
                camera.getCameraControl().setZoomRatio(ratio);
                if (hintView != null) hintView.setText("正在自动拉近…");
            }
        } catch (Exception ignored) { }
    }

    /**
     * Does nothing before the camera is bound; the button's selected state and amber fill follow
     * torchOn.
     */
    private void toggleTorch(Button b) {
        if (camera == null) return;
        try {
            torchOn = !torchOn;
            camera.getCameraControl().enableTorch(torchOn);
            b.setSelected(torchOn);
            b.setBackground(makePill(torchOn ? 0xCCF0A000 : 0x55FFFFFF, 0x66FFFFFF));
        } catch (Exception ignored) { }
    }

    /**
     * Opens a dialog over the overlay; a blank or whitespace-only entry closes it without
     * finishing the scan.
     */
    private void openManualInput() {
        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle(qrOnly ? "手动输入" : "手动输入编号");
        final EditText in = new EditText(activity);
        in.setHint("输入后点确定");
        FrameLayout box = new FrameLayout(activity);
        box.setPadding(dp(20), dp(4), dp(20), 0);
        box.addView(in);
        ab.setView(box);
        ab.setPositiveButton("确定", (d, w) -> {
            String t = in.getText().toString().trim();
            // The "MANUAL" source lets the listener tell typed input from an analyzer result.
            if (!t.isEmpty()) finishOk(t, "MANUAL");
        });
        ab.setNegativeButton("取消", (d, w) -> { });
        ab.show();
    }

    // ============================= finish ===================================

    private void finishOk(String text, String format) {
        // Teardown runs before the listener, so the camera and views are already gone when the
        // caller gets the result.
        if (!finished.compareAndSet(false, true)) return;
        teardown();
        listener.onFinish(text, format);
    }

    private void finishCancel() {
        if (!finished.compareAndSet(false, true)) return;
        teardown();
        listener.onCancel();
    }

    private void fail(String msg) {
        if (!finished.compareAndSet(false, true)) return;
        teardown();
        // The "ERROR:" prefix with null text follows the Listener contract.
        listener.onFinish(null, "ERROR:" + msg);
    }

    /**
     * Stops the analyzer, unbinds the camera, shuts down the executor and detaches the view, each
     * step in its own try so a failure cannot leave the view on screen; it does not set finished
     * or notify the listener.
     */
    void teardown() {
        try {
            if (analyzer != null) analyzer.stop();
            if (provider != null) provider.unbindAll();
        } catch (Exception ignored) { }
        try { if (exec != null) exec.shutdownNow(); } catch (Exception ignored) { }
        try {
            if (root != null && root.getParent() != null)
                ((ViewGroup) root.getParent()).removeView(root);
        } catch (Exception ignored) { }
        // After this the removal step is skipped, so repeated calls leave the views alone.
        root = null;
    }

    /** Cancels the scan from outside the overlay. */
    void cancelFromOutside() {
        // Same path as the close button.
        if (!finished.compareAndSet(false, true)) return;
        teardown();
        listener.onCancel();
    }

    // ============================= helpers ==================================

    private int dp(int v) {
        float d = activity.getResources().getDisplayMetrics().density;
        // Example: density 2.75 makes dp(16) = round(44.0) = 44 px.
        return Math.round(v * d);
    }

    private Button pillButton(String text) {
        Button b = new Button(activity);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setTextColor(0xFFFFFFFF);
        b.setBackground(makePill(0x55FFFFFF, 0x66FFFFFF));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(42));
        lp.setMargins(dp(5), 0, dp(5), 0);
        b.setLayoutParams(lp);
        b.setPadding(dp(16), 0, dp(16), 0);
        return b;
    }

    private GradientDrawable makePill(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        // A 21dp radius is half of pillButton's 42dp height, so the ends are fully round.
        g.setCornerRadius(dp(21));
        g.setColor(fill);
        g.setStroke(dp(1), stroke);
        return g;
    }
}
