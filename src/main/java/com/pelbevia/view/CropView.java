/*
 * Lets the user pick a crop rectangle over the video by dragging between two corners. DOWN stores
 * the anchor corner. MOVE rebuilds the rectangle and redraws it, and UP does the same and then
 * reports it to the CropListener in view pixels with the view size. onDraw darkens everything
 * outside the rectangle. The rectangle stays until a new non-empty drag replaces it.
 */
package com.pelbevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop rectangle over the video: the user drags from one corner to the other, and on release the
 * rectangle, kept inside the view, goes to the CropListener in view pixels.
 */
public class CropView extends View {

    public interface CropListener {
        void onCropChanged(float left, float top, float right, float bottom, float viewWidth, float viewHeight);
    }

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint();
    private final RectF cropRect = new RectF();
    private final RectF dragRect = new RectF();

    /**
     * False by default, so touches pass through until setCropEnabled(true).
     */
    private boolean cropEnabled;
    private CropListener cropCallback;
    private float downX;
    private float downY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        // A high alpha byte of 0x88 makes the shade semi-transparent black.
        shadowPaint.setColor(0x88000000);
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
    }

    public void setCropCallback(CropListener callback) {
        cropCallback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first real drag the rectangle is empty and nothing is drawn.
        if (cropRect.isEmpty()) {
            return;
        }
        // Shades the four bands outside the rectangle, then outlines it.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, shadowPaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), shadowPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadowPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, shadowPaint);
        canvas.drawRect(cropRect, borderPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the gesture reach the views underneath.
        if (!cropEnabled) {
            return false;
        }
        // Clamping keeps the rectangle inside the view: on a 300-pixel-wide view, x = 350 becomes
        // 300 and x = -20 becomes 0.
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A tap, or a drag along one line, leaves the last rectangle as it was.
                dragRect.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
                if (dragRect.isEmpty()) {
                    break;
                }
                cropRect.set(dragRect);
                invalidate();
                // MOVE only redraws; the listener hears just the final rectangle, once per
                // gesture.
                if (event.getAction() == MotionEvent.ACTION_UP && cropCallback != null) {
                    cropCallback.onCropChanged(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom,
                            getWidth(), getHeight());
                }
                break;
            default:
                break;
        }
        // Claiming DOWN is what makes the view receive the MOVE and UP events that follow.
        return true;
    }
}
