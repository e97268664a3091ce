package com.ixneza;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView showing its image fitted and centred, which the user zooms with two fingers
 * (1x to 4x) and pans with one finger while zoomed. The image never leaves the view: a side that
 * is smaller than the view stays centred, a larger one keeps covering it.
 */
public class TouchImageView extends ImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private float scale = MIN_SCALE;
    private float transX, transY;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float newScale = Math.max(MIN_SCALE,
                                Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                        float factor = newScale / scale;
                        // Zoom around the fingers' focus point, in content coordinates.
                        float focusX = detector.getFocusX() - getPaddingLeft();
                        float focusY = detector.getFocusY() - getPaddingTop();
                        transX = focusX - (focusX - transX) * factor;
                        transY = focusY - (focusY - transY) * factor;
                        scale = newScale;
                        updateMatrix();
                        return true;
                    }
                });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // While zoomed or pinching, keep a parent ViewPager from taking the touches.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(scale > MIN_SCALE
                            || event.getPointerCount() > 1);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue panning from the finger that stays down, without a jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()
                        && scale > MIN_SCALE) {
                    transX += event.getX() - lastX;
                    transY += event.getY() - lastY;
                    updateMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    private void resetZoom() {
        scale = MIN_SCALE;
        transX = 0f;
        transY = 0f;
        updateMatrix();
    }

    /** Fits the image to the view, applies the zoom and the limited pan, and sets the matrix. */
    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The super constructor may set a drawable before this class's fields exist.
        if (matrix == null || drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float fit = Math.min(viewWidth / (float) drawable.getIntrinsicWidth(),
                viewHeight / (float) drawable.getIntrinsicHeight());
        float total = fit * scale;
        transX = limit(transX, viewWidth, drawable.getIntrinsicWidth() * total);
        transY = limit(transY, viewHeight, drawable.getIntrinsicHeight() * total);
        matrix.setScale(total, total);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    /** Centres content narrower than the view; otherwise keeps it covering the whole view. */
    private static float limit(float translation, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f;
        }
        return Math.max(viewSize - contentSize, Math.min(0f, translation));
    }
}
