/*
 * Draws a scan frame over whatever lies under it: a centred square nudged upward, with dimmed
 * surroundings and rounded white corner marks. The square is recomputed from the current size on
 * every draw.
 */
package com.drarira.chudai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码取景框：框外半透明遮罩 + 四角白线 L 型边框。
 */
final class FrameOverlay extends View {

    private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on each draw; it stays empty until the view has a size.
     */
    private final RectF box = new RectF();

    FrameOverlay(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        mask.setColor(0x66000000); // 40% 黑
        mask.setStyle(Paint.Style.FILL);
        corner.setColor(0xFFFFFFFF);
        corner.setStyle(Paint.Style.STROKE);
        corner.setStrokeWidth(6f);
        corner.setStrokeCap(Paint.Cap.ROUND);
        // Clears the will-not-draw flag so onDraw runs.
        setWillNotDraw(false);
    }

    FrameOverlay(final Context ctx) { this(ctx, null); }

    private void layoutBox() {
        final int w = getWidth();
        final int h = getHeight();
        // Before layout the size is zero, so the box keeps its last value, which starts empty.
        if (w == 0 || h == 0) return;
        // 方框边长取短边的 62%，限制在 200~420 px
        final int size = Math.max(200, Math.min(Math.round(Math.min(w, h) * 0.62f), 420));
        final float cx = w / 2f;
        // On a 2340 px tall view the centre moves up 70.2 px.
        final float cy = h / 2f - h * 0.03f; // 上偏 3% 高度
        box.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        layoutBox();
        // Nothing is drawn while the box has no area.
        if (box.isEmpty()) return;
        final int w = getWidth();
        final int h = getHeight();
        // 遮罩四块：上/下/左/右
        canvas.drawRect(0, 0, w, box.top, mask);
        canvas.drawRect(0, box.bottom, w, h, mask);
        canvas.drawRect(0, box.top, box.left, box.bottom, mask);
        canvas.drawRect(box.right, box.top, w, box.bottom, mask);
        // 四角 L 型，每段从离角 10px 处画到臂长处
        final float arm = box.width() * 0.18f;
        // 左上角
        canvas.drawLine(box.left, box.top + 10, box.left, box.top + arm, corner);
        canvas.drawLine(box.left + 10, box.top, box.left + arm, box.top, corner);
        // 右上角
        canvas.drawLine(box.right, box.top + 10, box.right, box.top + arm, corner);
        canvas.drawLine(box.right - 10, box.top, box.right - arm, box.top, corner);
        // 左下角
        canvas.drawLine(box.left, box.bottom - 10, box.left, box.bottom - arm, corner);
        canvas.drawLine(box.left + 10, box.bottom, box.left + arm, box.bottom, corner);
        // 右下角
        canvas.drawLine(box.right, box.bottom - 10, box.right, box.bottom - arm, corner);
        canvas.drawLine(box.right - 10, box.bottom, box.right - arm, box.bottom, corner);
    }
}
