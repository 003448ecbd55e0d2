/*
 * Shows one bitmap sticker through a transform matrix and lets the user move, rotate, scale,
 * mirror and delete it by touch. setSticker stores the bitmap, builds or reuses the matrix held in
 * StickerOptions, and records the bitmap's four corners and centre. onDraw maps those points into
 * view coordinates on each draw, and the touch code hit-tests against that mapped copy.
 * dispatchTouchEvent turns a press on a corner handle or on the sticker body into one gesture
 * flag, changes the shared matrix on moves, and runs delete or flip on release. setSticker must
 * run before touch input or translateBy, since they read the points arrays and the matrix.
 */
package com.lordavia.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.util.GeometryUtil;

public class StickerView extends View {
    /**
     * Swaps pixels only when the new bitmap has exactly the old width and height, so
     * originalPoints and the matrix stay valid; a bitmap of any other size is ignored without
     * redrawing.
     */
    public void replaceBitmap(Bitmap bitmap) {
        if (bitmap.getWidth() == this.bitmap.getWidth() && bitmap.getHeight() == this.bitmap.getHeight()) {
            this.bitmap = bitmap;
            invalidate();
        }
    }

    public interface StickerListener {
        void onSelect(View stickerView);
        void onDelete(View stickerView);
    }

    /**
     * Transform state of one sticker; setSticker can take an instance to restore an earlier
     * placement, and then keeps and mutates that same object.
     */
    public final static class StickerOptions {
        /**
         * Last touch position in view coordinates, used as the anchor for the next rotation or
         * drag step.
         */
        float lastX = 0;
        float lastY = 0;
        /**
         * Accumulated rotation in degrees; it is wrapped only once it reaches 360 or more.
         */
        float rotation = 0;
        float offsetX = 0;
        float offsetY = 0;
        float scale = 1;
        boolean flippedHorizontally;
        /**
         * Maps bitmap pixels to view coordinates; gestures post rotate, scale and translate onto
         * it, so it holds the whole transform.
         */
        Matrix matrix;
        boolean flippedVertically = false;


        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public float getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(float offsetX) {
            this.offsetX = offsetX;
        }

        public float getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(float offsetY) {
            this.offsetY = offsetY;
        }

        /**
         * The matrix is duplicated into a new Matrix, so changes made through the copy do not move
         * the original sticker.
         */
        public StickerOptions copy() {
            StickerOptions copy = new StickerOptions();
            copy.flippedVertically = flippedVertically;
            copy.flippedHorizontally = flippedHorizontally;
            copy.lastY = lastY;
            copy.lastX = lastX;
            copy.rotation = rotation;
            copy.offsetY = offsetY;
            copy.offsetX = offsetX;
            copy.scale = scale;
            copy.matrix = new Matrix(matrix);
            return copy;
        }
    }

    /**
     * A touch handle drawn centred on one corner of the sticker.
     */
    private final class ControlPoint {
        /**
         * Index of the corner's x in mappedPoints; its y is at pointIndex + 1.
         */
        int pointIndex = 0;
        int resourceId;
        Bitmap icon;
        int width;
        int height;

        ControlPoint() {
        }

        ControlPoint(int id, int index) {
            this.pointIndex = index;
            // An id of -1 skips decoding and leaves icon null with zero size.
            if (id != -1) {
                this.resourceId = id;
                this.icon = BitmapFactory.decodeResource(getResources(), id);
                this.width = this.icon.getWidth();
                this.height = this.icon.getHeight();
            }
        }

        /**
         * Copies only the size; initialize sets pointIndex and icon on the copy afterwards.
         */
        ControlPoint copy() {
            ControlPoint copy = new ControlPoint();
            copy.width = this.width;
            copy.height = this.height;
            return copy;
        }
    }
    /**
     * Indices into the points arrays, which hold the corners clockwise from upper left and then
     * the centre at 8 and 9.
     */
    private static final int UPPER_LEFT_X = 0;
    private static final int UPPER_LEFT_Y = 1;
    private static final int UPPER_RIGHT_X = 2;
    private static final int UPPER_RIGHT_Y = 3;
    private Bitmap bitmap;
    /**
     * Bitmap-space corners and centre, set by setSticker.
     */
    private float[] originalPoints;
    /**
     * View-space copy of originalPoints, refreshed in onDraw.
     */
    private float[] mappedPoints;
    private Paint bitmapPaint;

    private Paint borderPaint;
    private Path borderPath;
    private boolean isTransforming;
    private boolean isDragging;
    private boolean isDeletePending = false;
    /**
     * The pending flags mark a press on the delete or flip handles that waits for a release on the
     * same handle.
     */
    private boolean verticalFlipPending;


    private boolean showControls = true;

    private StickerOptions options = new StickerOptions();
    private boolean horizontalFlipPending;
    /**
     * Created once, on the first touch, from the measured size, and kept afterwards.
     */
    private RectF viewBounds;
    private StickerListener stickerListener;
    /**
     * Keys: 1 resize, 2 delete, 3 horizontal flip, 4 vertical flip.
     */
    private SparseArray<ControlPoint> controls = null;
    private boolean allowEdit = true;
    private boolean disableController = false;

    public StickerView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Angle change about the centre between the last touch and this one. Example: last touch 100
     * px right of centre gives 0 degrees, this one 100 px below gives 90, so the delta is 90.
     */
    private float computeRotationDelta(MotionEvent e) {
        float previousAngle = angleFromCenter(this.options.lastX, this.options.lastY);
        float currentAngle = angleFromCenter(e.getX(), e.getY());
        return currentAngle - previousAngle;
    }

    private void drawControl(Canvas canvas, int which) {
        ControlPoint control = this.controls.get(which);
        // Subtracting half the icon size centres it on the corner point.
        canvas.drawBitmap(control.icon, this.mappedPoints[control.pointIndex] - (control
                .width / 2), this.mappedPoints[control.pointIndex + 1]
                - (control.height / 2), this.borderPaint);
    }

    /**
     * Hit box is the icon's rectangle centred on the corner; it stays axis-aligned even when the
     * sticker is rotated.
     */
    private boolean isInControl(float eventX, float eventY, int which) {
        if (!isAllowEdit()) {
            return false;
        }
        ControlPoint control = this.controls.get(which);
        float x = this.mappedPoints[control.pointIndex];
        float y = this.mappedPoints[control.pointIndex + 1];
        RectF bounds = new RectF(x - (control.width / 2),
                y - (control.height / 2),
                x + (control.width / 2),
                y + (control.height / 2));
        return bounds.contains(eventX, eventY);
    }

    private void flipHorizontal(boolean redraw) {
        Matrix matrix = new Matrix();
        // Scale of -1 on x; Bitmap.createBitmap builds a new mirrored bitmap of the same size, so
        // originalPoints stay valid.
        matrix.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});
        this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), matrix, true);
        horizontalFlipPending = false;
        // setSticker passes false because it also builds the matrix and does not redraw.
        if (redraw) {
            invalidate();
        }
    }

    private void flipVertical(boolean redraw) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{1, 0, 0, 0, -1, 0, 0, 0, 1});
        this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), matrix, true);
        verticalFlipPending = false;
        if (redraw) {
            invalidate();
        }
    }


    private boolean isInDeleteControl(float eventX, float eventY) {
        return isInControl(eventX, eventY, 2);
    }

    private boolean isInFlipHorizontalControl(float eventX, float eventY) {
        return isInControl(eventX, eventY, 3);
    }

    private boolean isInFlipVerticalControl(float eventX, float eventY) {
        return isInControl(eventX, eventY, 4);
    }

    private boolean isInResizeControl(float eventX, float eventY) {
        return isInControl(eventX, eventY, 1);
    }

    /**
     * The handle positions follow pointIndex: delete at upper left, horizontal flip at upper
     * right, resize at lower right, vertical flip at lower left.
     */
    private void initialize() {
        this.controls = new SparseArray<>();
        // The border paint copies anti-aliasing along with bitmap filtering.
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bitmapPaint.setFilterBitmap(true);
        this.borderPaint = new Paint(this.bitmapPaint);
        this.borderPaint.setStrokeWidth(10);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(Color.DKGRAY);
        this.borderPaint.setPathEffect(new DashPathEffect(new float[]{20, 5}, 0));
        this.controls.put(2, new ControlPoint(R.drawable.sticker_delete, 0));
        this.controls.put(1, new ControlPoint(R.drawable.sticker_resize, 4));
        ControlPoint flipH = new ControlPoint(R.drawable.sticker_flip, 2);
        this.controls.put(3, flipH);
        ControlPoint flipV = flipH.copy();
        flipV.pointIndex = 6;
        Matrix m = new Matrix();
        m.postRotate(90);
        // The vertical flip handle reuses the flip icon turned 90 degrees.
        flipV.icon = Bitmap.createBitmap(flipH.icon, 0, 0, flipH.width, flipH.height, m, true);
        this.controls.put(4, flipV);
        this.borderPath = new Path();
        setFocusable(true);
    }

    /**
     * Tests whether the sticker centre, moved by the proposed step, would stay inside viewBounds.
     * Example: a centre at x = 5 moved by -10 would land at -5, so the step is refused.
     */
    private boolean isInsideBounds(float dx, float dy) {
        float centerX = this.mappedPoints[8] + dx;
        float centerY = this.mappedPoints[9] + dy;
        return this.viewBounds.contains(centerX, centerY);
    }

    /**
     * Clears every gesture flag, so the next event starts with no gesture.
     */
    private void resetTouchState() {
        this.isTransforming = false;
        this.isDragging = false;
        isDeletePending = false;
        horizontalFlipPending = false;
        verticalFlipPending = false;
    }

    private void setTextColor(int color) {
        if (bitmapPaint != null) {
            bitmapPaint.setColor(color);
        }
    }

    private boolean isPointInside(float x, float y) {
        if (!isAllowEdit()) {
            return false;
        }
        PointF upperLeft = new PointF(mappedPoints[UPPER_LEFT_X], mappedPoints[UPPER_LEFT_Y]);
        PointF upperRight = new PointF(mappedPoints[UPPER_RIGHT_X], mappedPoints[UPPER_RIGHT_Y]);
        PointF lowerRight = new PointF(mappedPoints[4], mappedPoints[5]);
        PointF lowerLeft = new PointF(mappedPoints[6], mappedPoints[7]);
        PointF point = new PointF(x, y);

        double toTop = GeometryUtil.distanceToLine(upperLeft, upperRight, point);
        double toBottom = GeometryUtil.distanceToLine(lowerRight, lowerLeft, point);
        double leftEdgeRef = GeometryUtil.distance(upperLeft, lowerLeft) + (borderPaint
                .getStrokeWidth() * 2);
        // Inside test by edge distances. For a point between the top and bottom edges, toTop +
        // toBottom equals the edge length from upperLeft to lowerLeft; outside, the sum is larger.
        // Both tests get twice the stroke width as slack. Example: a 100 px edge gives a reference
        // of 120. A point 15 px above the top gives toTop = 15 and toBottom = 115, so the sum of
        // 130 is outside.
        if ((toTop > leftEdgeRef) || (toBottom > leftEdgeRef) || ((toTop + toBottom) > leftEdgeRef)) {
            return false;
        }
        // Same test for the left and right edges, measured against the length of the top edge.
        double toLeft = GeometryUtil.distanceToLine(upperLeft, lowerLeft, point);
        double toRight = GeometryUtil.distanceToLine(upperRight, lowerRight, point);
        double topEdgeRef = GeometryUtil.distance(upperLeft, upperRight) + (borderPaint
                .getStrokeWidth() * 2);
        return !((toLeft > topEdgeRef) || (toRight > topEdgeRef) || ((toRight + toLeft) > topEdgeRef));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || this.options.matrix == null) {
            return;
        }
        // Refreshing mappedPoints here keeps hit tests in step with what is on screen; touch code
        // uses the positions from the last draw.
        this.options.matrix.mapPoints(this.mappedPoints, this.originalPoints);
        canvas.drawBitmap(bitmap, this.options.matrix, this.bitmapPaint);
        // disableController only hides the border and handles; hit testing depends on allowEdit
        // alone.
        if (showControls && !disableController && isSelected() && isAllowEdit()) {
            this.borderPath.reset();
            this.borderPath.moveTo(this.mappedPoints[0], this.mappedPoints[1]);
            this.borderPath.lineTo(this.mappedPoints[2], this.mappedPoints[3]);
            this.borderPath.lineTo(this.mappedPoints[4], this.mappedPoints[5]);
            this.borderPath.lineTo(this.mappedPoints[6], this.mappedPoints[7]);
            this.borderPath.close();
            canvas.drawPath(this.borderPath, this.borderPaint);
            drawControl(canvas, 2);
            drawControl(canvas, 3);
            drawControl(canvas, 1);
            drawControl(canvas, 4);
        }
    }

    /**
     * 原底图，不做复制。
     */
    public Bitmap getInnerBitmap() {
        return getBitmapOrCopy(false);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Renders the whole view at its current size with showControls off, so the result has the
     * sticker but no border or handles.
     */
    public Bitmap getBitmap() {
        Bitmap canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(canvasBitmap);
        showControls = false;
        draw(bitmapCanvas);
        showControls = true;
        bitmapCanvas.save();
        return canvasBitmap;
    }

    /**
     * With copy false the caller gets the internal bitmap, which flips, replaceBitmap and recycle
     * can change or free.
     */
    public Bitmap getBitmapOrCopy(boolean copy) {
        return copy ? Bitmap.createBitmap(bitmap) : bitmap;
    }

    /**
     * The bitmap is recycled before the listener runs, so onDelete must not read it.
     */
    private void deleteSticker() {
        recycle();
        if (null != stickerListener)
            stickerListener.onDelete(this);
    }

    public void recycle() {
        bitmap.recycle();
        // A null bitmap makes onDraw draw nothing.
        bitmap = null;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Bounds come from the measured size at the first event, so later size changes are not
        // seen.
        if (viewBounds == null)
            viewBounds = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // Handles are tested in a fixed order (resize, delete, flips, body), so where hit
            // boxes overlap the earlier one wins.
            case MotionEvent.ACTION_DOWN:
                if (this.isInResizeControl(x, y)) {
                    isTransforming = true;
                    options.lastY = y;
                    options.lastX = x;
                    break;
                } else if (isInDeleteControl(x, y)) {
                    isDeletePending = true;
                    break;
                } else if (isInFlipHorizontalControl(x, y)) {
                    horizontalFlipPending = true;
                    break;
                } else if (isInFlipVerticalControl(x, y)) {
                    verticalFlipPending = true;
                    // Delete and flips only mark a pending state; they act on release, like a
                    // click.
                    break;
                } else if (isPointInside(x, y)) {
                    if (stickerListener != null) {
                        stickerListener.onSelect(this);
                    }
                    options.lastY = y;
                    options.lastX = x;
                    isDragging = true;
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The action runs only if the release is still inside the handle pressed at the
                // start.
                if (isDeletePending && isInDeleteControl(x, y)) {
                    deleteSticker();
                } else if (horizontalFlipPending && isInFlipHorizontalControl(x, y)) {
                    flipHorizontal(true);
                    // The flip is baked into the bitmap pixels; the flag is toggled so setSticker
                    // can reapply it when these options come with a fresh bitmap.
                    options.flippedHorizontally = !options.flippedHorizontally;
                } else if (verticalFlipPending && isInFlipVerticalControl(x, y)) {
                    flipVertical(true);
                    options.flippedVertically = !options.flippedVertically;
                }
                resetTouchState();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTransforming) {
                    float rotateAngle = computeRotationDelta(event);
                    // Rotation pivots on the mapped centre.
                    options.matrix.postRotate(rotateAngle, mappedPoints[8], mappedPoints[9]);
                    options.rotation = options.rotation + rotateAngle;
                    if (options.rotation >= 360) {
                        options.rotation = options.rotation % 360;
                    }
                    // Scale step is the touch's distance from the centre over the upper-left
                    // corner's distance. Example: corner 100 px away and touch 120 px away give a
                    // step of 1.2; at scale 3.0 that would reach 3.6, above 3.2, so scale stays
                    // unchanged while the rotation still applies.
                    float cornerDistance = distanceFromCenter(mappedPoints[0], mappedPoints[1]);
                    float touchDistance = distanceFromCenter(event.getX(), event.getY());
                    double deltaDistance = Math.sqrt((cornerDistance - touchDistance) * (cornerDistance - touchDistance));
                    if (deltaDistance > 0) {
                        float scaleStep = touchDistance / cornerDistance;
                        float newScale = options.scale * scaleStep;
                        if (newScale >= 0.4f && newScale <= 3.2f) {
                            options.matrix.postScale(scaleStep, scaleStep, mappedPoints[8], mappedPoints[9]);
                            options.scale = newScale;
                        }
                    }
                    invalidate();
                    options.lastY = y;
                    options.lastX = x;
                    break;
                } else if (isDragging) {
                    float deltaX = x - options.lastX;
                    float deltaY = y - options.lastY;
                    isTransforming = false;
                    // Moves of 2 px or less are ignored without updating lastX and lastY, so small
                    // moves add up until they pass the threshold.
                    if (Math.sqrt(deltaX * deltaX + deltaY * deltaY) > 2) {
                        // A refused step also leaves lastX and lastY unchanged, so the next step
                        // is measured from the same anchor.
                        if (isInsideBounds(deltaX, deltaY)) {
                            options.matrix.postTranslate(deltaX, deltaY);
                            options.offsetX = options.offsetX + deltaX;
                            options.offsetY = options.offsetY + deltaY;
                            postInvalidate();
                            options.lastY = y;
                            options.lastX = x;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouchState();
                break;
        }
        // The view consumes the event while any gesture is active; after a release or cancel
        // clears the flags, the event goes to the default handling.
        if (!isDragging && !isTransforming && !isDeletePending && !verticalFlipPending && !horizontalFlipPending) {
            return super.dispatchTouchEvent(event);
        }
        return true;
    }

    private float distanceFromCenter(float eventX, float eventY) {
        float dx = eventX - this.mappedPoints[8];
        float dy = eventY - this.mappedPoints[9];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Degrees from atan2 with y pointing down, in the range -180 to 180.
     */
    private float angleFromCenter(float eventX, float eventY) {
        double dx = eventX - this.mappedPoints[8];
        double dy = eventY - this.mappedPoints[9];
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public void setStickerListener(StickerListener listener) {
        stickerListener = listener;
    }

    /**
     * With opt given, its flip flags are applied to the new bitmap and opt becomes this view's
     * options; with null, the current options are kept.
     */
    public void setSticker(@NonNull Bitmap bitmap, StickerOptions opt) {
        this.bitmap = bitmap;
        boolean hasOpt = null != opt;
        StickerOptions sourceOptions = hasOpt ? opt : options;
        if (hasOpt) {
            if (sourceOptions.flippedHorizontally) {
                flipHorizontal(false);
            }
            if (sourceOptions.flippedVertically) {
                flipVertical(false);
            }
            options = opt;
        }
        setFocusable(true);
        float width = this.bitmap.getWidth();
        float height = this.bitmap.getHeight();
        // Corners clockwise from the upper left, then the centre, in bitmap pixels. Example: a 200
        // x 100 bitmap gives a centre of (100, 50).
        this.originalPoints = new float[]{0, 0, width, 0, width, height, 0, height, width / 2, height / 2};
        this.mappedPoints = new float[10];

        // Only a sticker without a matrix yet gets one built from the offset, rotation and scale.
        boolean needsMatrix = this.options.matrix == null;

        if (needsMatrix) {
            this.options.matrix = new Matrix();
            this.options.matrix.postTranslate(sourceOptions.offsetX, sourceOptions.offsetY);
        }

        // The translated centre must be mapped before rotating, because the rotation pivots on it.
        // The following postScale pivots on the offset, so the scaled sticker's top-left corner
        // stays at the offset.
        this.options.matrix.mapPoints(this.mappedPoints, this.originalPoints);

        if (needsMatrix) {
            // Example: an offset of (30, 40) puts the centre of a 200 x 100 bitmap at (130, 90),
            // which is the rotation pivot.
            float centerX = this.mappedPoints[8];
            float centerY = this.mappedPoints[9];
            this.options.matrix.postRotate(sourceOptions.rotation, centerX, centerY);
            if (sourceOptions.scale != 1.0F) {
                this.options.matrix.postScale(sourceOptions.scale, sourceOptions
                        .scale, sourceOptions.offsetX, sourceOptions.offsetY);
            }
        }
    }

    public int getStickerAlpha() {
        // 255 is fully opaque.
        return null == bitmapPaint ? 255 : bitmapPaint.getAlpha();
    }

    public void setStickerAlpha(int alpha) {
        // Redraws only when the value changes.
        if (alpha != bitmapPaint.getAlpha()) {
            bitmapPaint.setAlpha(alpha);
            invalidate();
        }
    }

    public void setAllowEdit(boolean allowEdit) {
        // False makes every hit test fail, so no gesture can start, and it also hides the
        // controls.
        this.allowEdit = allowEdit;
    }

    public void setDisableController(boolean disableController) {
        this.disableController = disableController;
    }

    public StickerOptions getOptions() {
        return options;
    }

    /**
     * Moves offsets and matrix together so they stay consistent; unlike a drag there is no bounds
     * check and no redraw, so the caller must invalidate.
     */
    public void translateBy(float dx, float dy) {
        options.offsetX += dx;
        options.offsetY += dy;
        options.matrix.postTranslate(dx, dy);
    }
}
