/*
 * Shows a bitmap that can be pinched, dragged, flung and double-tapped to zoom, and, when not
 * zoomed, dragged vertically to dismiss. Each gesture builds a candidate transform in a scratch
 * matrix from a snapshot taken when the gesture starts, then passes it through one clamping
 * routine that either applies it to the displayed matrix at once or animates toward it. The base
 * "fit" scale found when the image is laid out is the floor for zooming and, multiplied by
 * maxScale, the ceiling. Gesture, animation and fling activity are merged into one start/end pair
 * of callbacks, with the end report delayed briefly so that back-to-back phases report once.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;

public class ZoomableImageView extends AppCompatImageView {

    /**
     * Listeners are run on the UI thread. Start and end are posted rather than called directly,
     * and end is also debounced by change/changeEnded.
     */
    private Runnable onChangeStart = null;
    private Runnable onChangeEnd = null;
    private IRunnableWith<Boolean> onZoomChanged = null;
    private Runnable onDismiss = null;
    private IRunnableWith<PointF> onTapped = null;
    private IRunnableWith2<Integer, Integer> onScrollChanged = null;

    /**
     * The transform actually shown. Animations write into this same object frame by frame.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix at gesture start. Move, pinch, fling and double-tap rebuild from it so
     * that deltas are measured from the start of the gesture rather than added up per event.
     */
    private final Matrix savedMatrix = new Matrix();
    /**
     * Scratch candidate transform that each gesture fills before calling modifyMatrixWithinBounds.
     */
    private final Matrix tempMatrix = new Matrix();
    /**
     * After each clamp this holds the last clamped values. atHorizontalScrollEdge and Flinger read
     * it as "where the image was last placed".
     */
    private final float[] tempMatrixValues = new float[9];

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int DISMISS = 3;
    private int mode = NONE;

    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private float oldDist = 1F;
    /**
     * Scale at which the whole image fits the frame. Zoomed means the current scale differs from
     * it.
     */
    private float smallestScale = 0f;
    /**
     * Zoom ceiling as a multiple of smallestScale. With a fit scale of 0.5 and the default 8, any
     * candidate above 4 is rejected.
     */
    public float maxScale = 8f;

    /**
     * Size last handled by onSizeChanged. It is only updated while no gesture is running.
     */
    private int knownWidth;
    private int knownHeight;

    /**
     * Frame size used for fitting and clamping. It can lag the view size until reset or recenter
     * runs.
     */
    private int frameWidth = 0;

    private Bitmap image;
    private Flinger flinger;

    private int frameHeight = 0;
    /**
     * True from change() until changeEnded(). It keeps onChangeStart from firing more than once
     * per active period.
     */
    private boolean changing = false;
    private Runnable changeEndRunnable = null;

    /**
     * Last touch position in whole pixels, used to report per-event scroll deltas rather than
     * totals.
     */
    private int lastXTouch;
    private int lastYTouch;
    /**
     * True from a zoomed ACTION_DOWN until the first move that has a nonzero delta. Only that
     * first move may hand the gesture back to the parent.
     */
    private boolean checkingEdges = false;

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        super.setScaleType(ScaleType.MATRIX);
        // Seeds the shared values with identity so that reads before the first clamp see valid
        // numbers.
        tempMatrix.getValues(tempMatrixValues);

        final GestureDetector detector = new GestureDetector(getContext(), new GestureListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the detector consumes an event, such as a double tap, the manual handler
                // does not see that event.
                return detector.onTouchEvent(event) || handleImageTouch(event);
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Do nothing - we always use matrix scale type
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Setting the same bitmap again keeps the current zoom and pan. reset does nothing until
        // the view has a width, and onSizeChanged fits the image later.
        if (bm != image) {
            cancelFling();
            image = bm;
            reset(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Always claims the event so that later events of the gesture keep arriving, even when the
        // listener returned false.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Size changes during a gesture are ignored and not recorded, so they are compared against
        // the older size the next time.
        if (mode == NONE && (w != knownWidth || h != knownHeight)) {
            if (!zoomed()) {
                reset(false);
            }
            else {
                recenter();
            }
            knownWidth = w;
            knownHeight = h;
        }
    }

    public void setOnChangeStart(Runnable onChangeStart) {
        this.onChangeStart = onChangeStart;
    }

    public void setOnChangeEnd(Runnable onChangeEnd) {
        this.onChangeEnd = onChangeEnd;
    }

    public void setOnZoomChanged(IRunnableWith<Boolean> onZoomChanged) {
        this.onZoomChanged = onZoomChanged;
    }

    public void setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    public void setOnTapped(IRunnableWith<PointF> onTapped) {
        this.onTapped = onTapped;
    }

    public void setOnScrollChanged(IRunnableWith2<Integer, Integer> onScrollChanged) {
        this.onScrollChanged = onScrollChanged;
    }

    public boolean hasImage() {
        return image != null;
    }

    public Point normalizedToPixels(float xNorm, float yNorm) {
        if (image == null) { return new Point(); }

        // Converts a 0..1 image fraction to view pixels using only the scale and translation
        // terms. For example, with a width of 1000, xNorm 0.5, scale 2 and translate -300, the
        // result is -300 + 500*2 = 700.
        final float xPix = image.getWidth() * xNorm;
        final float yPix = image.getHeight() * yNorm;

        final float[] v = new float[9];
        matrix.getValues(v);
        return new Point((int)(v[Matrix.MTRANS_X] + xPix * v[Matrix.MSCALE_X]), (int)(v[Matrix.MTRANS_Y] + yPix * v[Matrix.MSCALE_Y]));
    }

    /**
     * Inverse of normalizedToPixels. It needs a non-null image, which the single-tap handler
     * checks before calling.
     */
    public PointF pixelsToNormalized(float xPix, float yPix) {
        final float[] v = new float[9];
        matrix.getValues(v);
        return new PointF(((xPix - v[Matrix.MTRANS_X]) / v[Matrix.MSCALE_X]) / image.getWidth(), ((yPix - v[Matrix.MTRANS_Y]) / v[Matrix.MSCALE_Y]) / image.getHeight());
    }

    private void reset(boolean doAnimation) {
        if (getWidth() > 0 && image != null) {
            frameWidth = getWidth();
            frameHeight = getHeight();
            float imageRatio = ((float)image.getHeight()) / image.getWidth();
            float frameRatio= ((float)frameHeight) / frameWidth;
            // A lower height/width ratio than the frame means the image is relatively wider, so it
            // is fitted by width. For example, a 2000x1000 image in a 1000x2000 frame gets
            // 1000/2000 = 0.5.
            float scale = imageRatio < frameRatio ? frameWidth / (float) image.getWidth() : frameHeight / (float) image.getHeight();
            // The translation stays zero here. The clamp centres the image: with a 500-high image
            // in a 2000 frame, y becomes min(max(0, 1500), 750) = 750.
            tempMatrix.reset();
            tempMatrix.postScale(scale, scale);
            smallestScale = scale;
            // Restores the background that a dismiss drag fades.
            if (getBackground() != null) { getBackground().setAlpha(255); }
            modifyMatrixWithinBounds(doAnimation, false);
        }
    }

    private void recenter() {
        if (getWidth() > 0 && image != null && frameWidth != 0) {
            final int dX = getWidth() - frameWidth;
            final int dY = getHeight() - frameHeight;
            // Shifts by half the size change so the same image point stays at the view centre,
            // then applies the result without clamping.
            tempMatrix.postTranslate(dX / 2F, dY / 2F);
            frameWidth = getWidth();
            frameHeight = getHeight();
            float imageRatio = ((float)image.getHeight()) / image.getWidth();
            float frameRatio= ((float)frameHeight) / frameWidth;
            float scale = imageRatio < frameRatio ? frameWidth / (float) image.getWidth() : frameHeight / (float) image.getHeight();
            smallestScale = scale;
            modifyMatrixWithinBounds(false, true);
        }
    }

    private void modifyMatrixWithinBounds(boolean doAnimation, boolean expanding) {
        tempMatrix.getValues(tempMatrixValues);
        float scale = tempMatrixValues[0];
        // A candidate beyond the zoom ceiling is dropped entirely rather than capped, so the
        // displayed matrix stays as it was.
        if (scale > smallestScale * maxScale) { return; }
        // expanding skips both the scale floor and the translation clamp. The dismiss drag uses
        // this to shrink and move the image freely, and recenter uses it to keep its shifted
        // offset.
        if (!expanding) { scale = Math.max(scale, smallestScale); }
        final float width = image.getWidth() * scale;
        final float height = image.getHeight() * scale;
        if (!expanding) {
            // When the scaled image is smaller than the frame, the limit centres it. When it is
            // larger, the translation is held between frame-width and 0, so for a width of 3000 in
            // a 1000 frame x ranges from -2000 to 0.
            final float xLimit = Math.max((frameWidth - width) / 2, 0);
            final float yLimit = Math.max((frameHeight - height) / 2, 0);

            tempMatrixValues[2] = Math.min(Math.max(tempMatrixValues[2], frameWidth - width), xLimit);
            tempMatrixValues[5] = Math.min(Math.max(tempMatrixValues[5], frameHeight - height), yLimit);
        }
        tempMatrixValues[0] = tempMatrixValues[4] = scale;
        tempMatrix.setValues(tempMatrixValues);
        if (!tempMatrix.equals(matrix)) {
            // Reports only real scale changes, passing whether the new scale is off the fit scale.
            if (onZoomChanged != null && scale != currentScale()) {
                onZoomChanged.run(scale != smallestScale);
            }
            if (doAnimation) {
                tempMatrix.setValues(tempMatrixValues);
                // The animation interpolates matrix itself toward the target over 500 ms, and its
                // end closes the change period.
                ImageViewMatrixAnimation animation = new ImageViewMatrixAnimation(ZoomableImageView.this, matrix, tempMatrix);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        change();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        changeEnded();
                        ZoomableImageView.this.setAnimation(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                startAnimation(animation);
            } else {
                matrix.setValues(tempMatrixValues);
                setImageMatrix(matrix);
            }
        }
    }

    protected boolean zoomed() {
        return currentScale() != smallestScale;
    }

    protected float currentScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    protected PointF currentTranslation() {
        float[] v = new float[9];
        matrix.getValues(v);
        return new PointF(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // savedMatrix is the snapshot from the first tap's ACTION_DOWN, because the detector
            // consumes the second tap's down event.
            if (zoomed()) {
                reset(true);
            } else {
                tempMatrix.set(savedMatrix);
                tempMatrix.postScale(2f, 2f, event.getX(), event.getY());
                modifyMatrixWithinBounds(true, false);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            cancelFling();
            flinger = new Flinger(getContext());
            flinger.fling(velocityX, velocityY);
            post(flinger);
            // Returns false so the manual handler still processes the event.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            boolean handled = false;
            if (onTapped != null) {
                if (image != null) {
                    final PointF norm = pixelsToNormalized(event.getX(), event.getY());
                    // Taps outside the image's own area, such as on letterbox margins, do not
                    // reach onTapped.
                    if (norm.x >= 0  && norm.x < 1 && norm.y >= 0 && norm.y < 1) {
                        onTapped.run(norm);
                    }
                }
                handled = true;
            }
            // When not zoomed and a dismiss listener is set, a single tap dismisses. This happens
            // even if onTapped ran.
            if (!zoomed() && onDismiss != null) {
                onDismiss.run();
                return true;
            }
            return handled;
        }
    }

    private boolean handleImageTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                cancelFling();
                savedMatrix.set(matrix);
                start.set(event.getX(),event.getY());
                // Only a zoomed image is dragged, and the parent is stopped from intercepting. An
                // unzoomed image instead starts a possible dismiss drag.
                if (zoomed()) {
                    mode = DRAG;
                    change();
                    lastXTouch = (int)event.getX();
                    lastYTouch = (int)event.getY();
                    checkingEdges = true;
                    blockParentTouches(true);
                }
                else {
                    if (onDismiss != null) {
                        mode = DISMISS;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting any finger ends the gesture, so after a pinch the remaining finger does
            // nothing until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == DISMISS) {
                    // The dismiss fires only past 20% of the frame height, for example 200 px of
                    // 1000. Otherwise the image animates back to fit and the background returns to
                    // full opacity.
                    if (onDismiss != null && Math.abs(event.getY() - start.y) > (frameHeight * 0.2f)) {
                        post(new Runnable() {
                            @Override public void run() { onDismiss.run(); } });
                    } else {
                        reset(true);
                    }
                }
                mode = NONE;
                changeEnded();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode != NONE) {
                    tempMatrix.set(savedMatrix);
                }

                if (mode == DRAG) {
                    float dX = event.getX() - start.x;
                    float dY = event.getY() - start.y;
                    // tempMatrixValues still holds the placement before this move. If the image
                    // already touches the edge in the drag direction, the parent is allowed to
                    // take the gesture, for example to page.
                    if (checkingEdges && atHorizontalScrollEdge(dX)) {
                        blockParentTouches(false);
                    }
                    if (checkingEdges && (Math.abs(dX) > 0 || Math.abs(dY) > 0)) {
                        checkingEdges = false;
                    }
                    tempMatrix.postTranslate(dX, dY);
                    modifyMatrixWithinBounds(false, false);
                    change();
                    if (onScrollChanged != null) {
                        final int scrollX = (int)(event.getX() - lastXTouch);
                        final int scrollY = (int)(event.getY() - lastYTouch);
                        if (scrollX != 0 || scrollY != 0) {
                            onScrollChanged.run(scrollX, scrollY);
                        }
                    }
                    lastXTouch = (int)event.getX();
                    lastYTouch = (int)event.getY();
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 5f) {
                        // Scale is measured against the spacing at pointer-down and applied to the
                        // snapshot. For example, going from 200 to 300 px gives 1.5x about the
                        // initial midpoint.
                        float scale = newDist / oldDist;
                        tempMatrix.postScale(scale, scale, mid.x, mid.y);
                        modifyMatrixWithinBounds(false, false);
                    }
                } else if (mode == DISMISS) {
                    float dX = Math.abs(event.getX() - start.x);
                    float yDist = Math.abs(event.getY() - start.y);
                    // Mostly horizontal movement, or less than 10 px of vertical movement, is not
                    // treated as a dismiss drag.
                    if (dX > yDist || yDist < 10) { return false; }
                    blockParentTouches(true);
                    change();
                    // The image shrinks and fades with vertical distance. In a 1000 px frame, a
                    // 200 px drag gives a scale of 0.6 and alpha 153, and at 500 px both reach
                    // zero.
                    float scale = Math.max(1f - (yDist * 2.0f) / frameHeight, 0f);
                    if (getBackground() != null) { getBackground().setAlpha((int)Math.min(scale * 255, 255));  }
                    tempMatrix.postTranslate(0, event.getY() - start.y);
                    // Scales about the horizontal centre and the finger's y, so the image stays
                    // under the finger.
                    tempMatrix.postScale(scale, scale, frameWidth / 2f, event.getY());
                    modifyMatrixWithinBounds(false, true);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    oldDist = spacing(event);
                    // Fingers 5 px apart or closer are ignored, which keeps later pinch ratios
                    // away from a near-zero divisor.
                    if (oldDist > 5f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                        blockParentTouches(true);
                        change();
                    }
                }
                return true;
        }

        return true;
    }

    private boolean atHorizontalScrollEdge(float direction) {
        if (image == null) { return true; }
        final float width = image.getWidth() * tempMatrixValues[0];
        // A rightward drag is at the edge when the left side of the image is already at or past
        // the view's left. A leftward drag is at the edge when the right side is at or inside the
        // view's right.
        return (direction > 0 && tempMatrixValues[2] >= 0) || (direction < 0 && tempMatrixValues[2] <= (frameWidth - width));
    }

    private void blockParentTouches(boolean block) {
        ViewParent vp = getParent();
        if (vp != null) {
            vp.requestDisallowInterceptTouchEvent(block);
        }
    }

    private void changeEnded() {
        if (changing) {
            changing = false;
            if (onChangeEnd != null) {
                // Any pending end report is replaced, so only the latest one can fire.
                if (changeEndRunnable != null) {
                    removeCallbacks(changeEndRunnable);
                    changeEndRunnable = null;
                }
                changeEndRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Reports the end only if no new change began during the 100 ms wait.
                        if (!changing) {
                            final Runnable runnable = onChangeEnd;
                            if (runnable != null) { post(runnable); }
                        }
                        changeEndRunnable = null;
                    }
                };
                postDelayed(changeEndRunnable, 100);
            }
        }
    }

    private void change() {
        if (!changing) {
            changing = true;
            // Starting again within the debounce window cancels the pending end report. The two
            // phases then report as one start and one end, with no extra start.
            if (changeEndRunnable != null) {
                removeCallbacks(changeEndRunnable);
                changeEndRunnable = null;
            }
            Runnable runnable = onChangeStart;
            if (runnable != null) { post(runnable); }
        }
    }

    private float spacing(MotionEvent event) {
        // Uses only the first two pointers, and the callers require at least two.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void cancelFling() {
        if (flinger != null) {
            flinger.cancel();
            flinger = null;
        }
    }

    private class ImageViewMatrixAnimation extends Animation {

        private final ImageView target;
        private final Matrix from;
        /**
         * Rows hold the start values, the end values and the current frame's blend.
         */
        private final float[][] v = new float[3][9];

        ImageViewMatrixAnimation(ImageView target, Matrix from, Matrix to) {
            this.target = target;
            this.from = from;
            this.from.getValues(v[0]);
            to.getValues(v[1]);
            setDuration(500);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            for (int i = 0; i < 9; i++) {
                // Blends each of the nine entries linearly. This is only consistent for scale and
                // translate matrices like the ones this view builds.
                v[2][i] = v[0][i] + (interpolatedTime * (v[1][i] - v[0][i]));
            }
            from.setValues(v[2]);
            target.setImageMatrix(from);
            target.invalidate();
            // Keeps the change period open on every frame, so the listener's changeEnded comes
            // after the last frame.
            change();
        }
    }

    private class Flinger implements Runnable {

        private final OverScroller scroller;
        private int lastX;
        private int lastY;

        public Flinger(Context context) {
            scroller = new OverScroller(context);
        }

        public void cancel() {
            scroller.forceFinished(true);
        }

        public void fling(float velocityX, float velocityY) {
            change();
            lastY = lastX = 0;
            savedMatrix.set(matrix);
            // Flings from the origin with wide bounds, so the scroller position is the total
            // offset from the snapshot. The clamp provides the real limits.
            scroller.fling(0, 0, (int)velocityX, (int)velocityY, -100000, 100000, -100000, 100000, 0, 0);
        }

        @Override
        public void run() {
            change();
            if (!scroller.isFinished()) {
                if (scroller.computeScrollOffset()) {
                    final int currentX = scroller.getCurrX();
                    final int currentY = scroller.getCurrY();
                    tempMatrix.set(savedMatrix);
                    tempMatrix.postTranslate(currentX, currentY);
                    // These values are from the previous frame's clamp, because postTranslate does
                    // not refresh the array.
                    final float currentTransX = tempMatrixValues[2];
                    final float currentTransY = tempMatrixValues[5];
                    modifyMatrixWithinBounds(false, false);
                    // When clamping leaves the position unchanged from the previous frame, the
                    // image is stuck against the edges, so the fling stops.
                    if (currentTransX == tempMatrixValues[2] && currentTransY == tempMatrixValues[5]) {
                        scroller.forceFinished(true);
                        changeEnded();
                    } else {
                        if (onScrollChanged != null) { onScrollChanged.run(currentX - lastX, currentY - lastY); }
                        lastX = currentX;
                        lastY = currentY;
                        ZoomableImageView.this.postOnAnimation(this);
                    }
                }
            }
            else {
                changeEnded();
            }
        }
    }
}
