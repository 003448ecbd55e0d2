/*
 * Records finger strokes as steps in a history list and draws them one over another. A touch
 * builds the current step, which is drawn live and on release joins done, clearing the redo list;
 * undo and redo move steps between done and undone as stacks. Only the steps from the last loaded
 * bitmap onward are drawn, measured or exported, so loading a bitmap covers earlier strokes
 * without deleting them. Each change of history reports both list sizes to the optional listener.
 */
package com.lordavia.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Finger drawing. Every stroke, and a drawing loaded with setBitmap, is one step of the history
 * that undo and redo walk through.
 */
public class GestureDrawingView extends View {
    public interface DrawingListener {
        void onHistoryChanged(int undo, int redo);
    }

    /** One history step: a stroke, or a loaded bitmap drawn at its place. */
    private static final class Step {
        /**
         * path is null for a loaded bitmap and bitmap is null for a stroke; drawStep tells them
         * apart by bitmap.
         */
        Path path;
        int color;
        float width;
        Bitmap bitmap;
        /**
         * bounds is the step's area in view coordinates; for a stroke it covers every point plus
         * half the stroke width on each side.
         */
        final RectF bounds = new RectF();
    }

    private final List<Step> done = new ArrayList<>();
    private final List<Step> undone = new ArrayList<>();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int strokeColor = Color.RED;
    private float strokeWidth = 2;
    private Step current;
    private float lastX;
    private float lastY;
    private boolean moved;
    private DrawingListener listener;

    public GestureDrawingView(Context context) {
        this(context, null);
    }

    public GestureDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setDrawingListener(DrawingListener listener) {
        this.listener = listener;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    public void undo() {
        if (!done.isEmpty()) {
            undone.add(done.remove(done.size() - 1));
            onHistoryChanged();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            done.add(undone.remove(undone.size() - 1));
            onHistoryChanged();
        }
    }

    /**
     * Replaces the drawing with the given one, centred and scaled down to fit the view. It is one
     * step that can be undone, which brings the earlier drawing back.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        // A new step clears the redo list, as a finger stroke does.
        undone.clear();
        Step step = new Step();
        step.bitmap = bitmap;
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (getWidth() > 0 && getHeight() > 0) {
            // Scale is capped at 1, so a bitmap is shrunk to fit but never enlarged: a 2000 by
            // 1000 bitmap in a 1000 by 800 view gets scale 0.5 and bounds 0,150 to 1000,650.
            float scale = Math.min(1f, Math.min(getWidth() / w, getHeight() / h));
            w *= scale;
            h *= scale;
            float left = (getWidth() - w) / 2f;
            float top = (getHeight() - h) / 2f;
            step.bounds.set(left, top, left + w, top + h);
        } else {
            // Before layout the view has no size, so the bitmap sits at the top left at full size.
            step.bounds.set(0, 0, w, h);
        }
        done.add(step);
        onHistoryChanged();
    }

    /**
     * True when the drawing holds a stroke, that is, it is not only a drawing loaded with
     * setBitmap.
     */
    public boolean needsSaving() {
        for (Step step : visibleSteps()) {
            if (step.path != null) return true;
        }
        return false;
    }

    /**
     * The area drawn on, in view coordinates, within the view; empty when nothing is drawn.
     */
    public RectF getGestureRect() {
        RectF rect = new RectF();
        for (Step step : visibleSteps()) {
            // union ignores empty bounds and takes the first non-empty one whole, so the empty
            // starting rect does not pin the result to the origin.
            rect.union(step.bounds);
        }
        if (getWidth() > 0 && getHeight() > 0 && !rect.isEmpty()
                && !rect.intersect(0, 0, getWidth(), getHeight())) {
            rect.setEmpty();
        }
        return rect;
    }

    /**
     * The drawing cut to getGestureRect, on a transparent background; null when nothing is drawn.
     */
    public Bitmap getBitmap() {
        RectF rect = getGestureRect();
        // Fractional edges round up, so a rect 20.5 px wide gives 21 and the last column is kept.
        int width = (int) Math.ceil(rect.width());
        int height = (int) Math.ceil(rect.height());
        if (width <= 0 || height <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-rect.left, -rect.top);
        for (Step step : visibleSteps()) {
            drawStep(canvas, step);
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Step step : visibleSteps()) {
            drawStep(canvas, step);
        }
        if (current != null) {
            drawStep(canvas, current);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Step();
                current.path = new Path();
                current.color = strokeColor;
                current.width = strokeWidth;
                current.path.moveTo(x, y);
                current.bounds.set(x, y, x, y);
                lastX = x;
                lastY = y;
                moved = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // Batched historical samples are added first, so fast moves keep every point
                    // the device reported.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addPoint(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    if (moved) {
                        addPoint(x, y);
                        // Each quadTo ends at the midpoint of its last two points, so this line
                        // finishes the stroke at the finger's last position.
                        current.path.lineTo(lastX, lastY);
                    } else {
                        // a tap leaves a dot
                        current.path.lineTo(x + 0.1f, y);
                    }
                    float half = current.width / 2f;
                    // Growing by half the width makes the bounds hold the round caps and the
                    // stroke's outer edge.
                    current.bounds.inset(-half, -half);
                    done.add(current);
                    undone.clear();
                    current = null;
                    invalidate();
                    onHistoryChanged();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void addPoint(float x, float y) {
        // A repeated point would add an empty curve and wrongly mark the touch as moved.
        if (x == lastX && y == lastY) return;
        // The previous point is the control point and the midpoint to the new one is the end,
        // which smooths corners while keeping the curve inside the points' bounding box.
        current.path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
        current.bounds.union(x, y);
        lastX = x;
        lastY = y;
        moved = true;
    }

    /** The steps from the last loaded bitmap on; a loaded bitmap hides what was before it. */
    private List<Step> visibleSteps() {
        int first = 0;
        for (int i = done.size() - 1; i >= 0; i--) {
            if (done.get(i).bitmap != null) {
                first = i;
                break;
            }
        }
        // The returned list is a view of done, valid only until done next changes, so callers use
        // it at once.
        return done.subList(first, done.size());
    }

    private void drawStep(Canvas canvas, Step step) {
        if (step.bitmap != null) {
            canvas.drawBitmap(step.bitmap, null, step.bounds, bitmapPaint);
        } else {
            // The paint is shared, so each stroke sets its own color and width before drawing.
            strokePaint.setColor(step.color);
            strokePaint.setStrokeWidth(step.width);
            canvas.drawPath(step.path, strokePaint);
        }
    }

    private void onHistoryChanged() {
        invalidate();
        if (listener != null) {
            listener.onHistoryChanged(done.size(), undone.size());
        }
    }
}
