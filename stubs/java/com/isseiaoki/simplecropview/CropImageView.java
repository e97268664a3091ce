/*
 * Replacement for com.isseiaoki:simplecropview's CropImageView, which is not served from Maven
 * Central. A small working version: an ImageView showing a bitmap with a crop frame the user drags
 * out with one finger (down = one corner, move/up = the opposite corner), drawn as an outline, and
 * getCroppedBitmap() cutting exactly the framed pixels out of the bitmap.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The crop frame in bitmap pixel coordinates. */
    private final RectF frame = new RectF();
    private Bitmap source;
    private float startX;
    private float startY;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    /** Shows the bitmap with the frame covering the whole image. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        source = bm;
        if (bm != null) {
            frame.set(0f, 0f, bm.getWidth(), bm.getHeight());
        } else {
            frame.setEmpty();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (source == null) {
            return super.onTouchEvent(event);
        }
        float[] point = toBitmap(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = point[0];
                startY = point[1];
                // A press starts a new frame at the finger in this stub, whereas the library's
                // view moves the existing frame when dragged from inside and resizes it from its
                // corner handles.
                frame.set(startX, startY, startX, startY);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A drag of no length leaves an empty frame here, while the library keeps the
                // frame at least at its minimum frame size.
                frame.set(Math.min(startX, point[0]), Math.min(startY, point[1]),
                        Math.max(startX, point[0]), Math.max(startY, point[1]));
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    /** The framed pixels of the bitmap, at least 1x1; null when no bitmap is set. */
    public Bitmap getCroppedBitmap() {
        if (source == null) {
            return null;
        }
        int left = Math.max(0, Math.min(Math.round(frame.left), source.getWidth() - 1));
        int top = Math.max(0, Math.min(Math.round(frame.top), source.getHeight() - 1));
        int right = Math.max(left + 1, Math.min(Math.round(frame.right), source.getWidth()));
        int bottom = Math.max(top + 1, Math.min(Math.round(frame.bottom), source.getHeight()));
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (source == null) {
            return;
        }
        RectF onScreen = new RectF(frame.left * drawableScaleX(), frame.top * drawableScaleY(),
                frame.right * drawableScaleX(), frame.bottom * drawableScaleY());
        getImageMatrix().mapRect(onScreen);
        onScreen.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(onScreen, framePaint);
    }

    /**
     * Maps a point in view coordinates to bitmap pixels: padding off, the inverted image matrix,
     * then the drawable-to-bitmap density ratio; the result is clamped to the bitmap.
     */
    private float[] toBitmap(float x, float y) {
        float[] point = {x - getPaddingLeft(), y - getPaddingTop()};
        Matrix inverse = new Matrix();
        if (getImageMatrix().invert(inverse)) {
            inverse.mapPoints(point);
        }
        point[0] = Math.max(0f, Math.min(point[0] / drawableScaleX(), source.getWidth()));
        point[1] = Math.max(0f, Math.min(point[1] / drawableScaleY(), source.getHeight()));
        return point;
    }

    /** Drawable width per bitmap pixel (they differ when bitmap and screen densities differ). */
    private float drawableScaleX() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0) {
            return 1f;
        }
        return d.getIntrinsicWidth() / (float) source.getWidth();
    }

    private float drawableScaleY() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicHeight() <= 0) {
            return 1f;
        }
        return d.getIntrinsicHeight() / (float) source.getHeight();
    }
}
