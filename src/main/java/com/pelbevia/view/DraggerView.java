/*
 * Draws a two-handle range selector over a strip split into 20 equal slots, shades what lies
 * outside the range, and while playing draws a moving needle inside it. A touch near a handle
 * drags it, and a move that passes a slot boundary calls the handler's requestFence with the slot
 * index. Lifting the finger reports each dragged handle's pixel position through requestStartTime
 * or requestEndTime. onSizeChanged creates both handle points and sets the slot width, so drawing,
 * touch handling and setMaxClip depend on it having run. maxClip below 20 caps how far right the
 * range and the shading reach, and the presenter supplies the playback position in milliseconds
 * for the needle.
 */
package com.pelbevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelbevia.gifer.util.DimenUtil;
import com.pelbevia.gifer.video.encode.VideoConvertActivity;
import com.pelbevia.myv2g.R;

public class DraggerView extends View {
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint;
    private final Paint grayPaint;

    private final int handleWidth;
    private final int handleHeight;
    private final float needleWidth;
    private float recyclerHeight;
    private float borderHeight;


    private Point leftPoint;
    private Point rightPoint;

    private float touchStartX;
    private float touchStartY;

    private float tickWidth;
    /**
     * Width of one slot in pixels; it starts at 1 until onSizeChanged sets it to a twentieth of
     * the view width.
     */
    private int fenceWidth;
    /**
     * Pixel offset that shifts both where slot boundaries fall in crossesFence and where the
     * needle is drawn.
     */
    private int fenceOffset;

    private VideoConvertActivity.PlaybackHandler handler;
    private VideoConvertActivity presenter;

    private RectF topBarRect;
    private RectF bottomBarRect;

    private int borderPx;
    private int cornerRadius;

    private boolean playing;

    private int maxClip;

    private RectF handleRect;
    private boolean leftDragging = false;
    private boolean rightDragging = false;

    public DraggerView(Context context) {
        this(context, null);
    }

    public DraggerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x88000000);

        grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayPaint.setColor(0xff999999);

        handleWidth = (int) getResources().getDimension(R.dimen.dragger_width);
        handleHeight = (int) getResources().getDimension(R.dimen.dragger_height);
        recyclerHeight = (int) getResources().getDimension(R.dimen.dragger_recycler_height);
        borderHeight = getResources().getDimension(R.dimen.dragger_border_height);
        needleWidth = getResources().getDimension(R.dimen.dragger_niddel_width);

        borderPx = DimenUtil.dpToPx(1f);
        cornerRadius = DimenUtil.dpToPx(1f);

        leftDragging = false;
        rightDragging = false;

        fenceWidth = 1;
        topBarRect = new RectF();
        bottomBarRect = new RectF();
        handleRect = new RectF();
    }

    public void setFence(int offset) {
        fenceOffset = offset;
    }

    public void setPresenter(VideoConvertActivity presenter) {
        this.presenter = presenter;
    }

    public void setHandler(VideoConvertActivity.PlaybackHandler handler) {
        this.handler = handler;
    }

    public void setMaxClip(int value) {
        maxClip = value;
        if (maxClip < 20) {
            // Pulls the right handle back to the end of the last allowed slot, so maxClip 5 with
            // 54 px slots caps it at 270. rightPoint only exists after onSizeChanged.
            rightPoint.x = Math.min(maxClip * fenceWidth, rightPoint.x);
            invalidate();
        }

    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    private boolean isNearHandle(float x, float y, Point handlePoint) {
        // Only horizontal distance counts: a touch within twice the handle width on either side of
        // a handle's centre hits it. When the handles are close, one touch can grab both.
        final float X_HIT_BOX = handleWidth * 2;
        float distanceX = Math.abs(handlePoint.x - x);
        return distanceX < X_HIT_BOX;
    }

    // whether moving from fromX to toX passes a fence line
    private boolean crossesFence(int fromX, int toX) {
        Log.d("DraggerView", "crossFence, mFenceOffset: " + fenceOffset + ", fenceWidth: " + fenceWidth);
        // Fence lines sit at leftFenceX + k * fenceWidth. Moving right, the loop finds the first
        // line at or past toX and steps back one, then checks that this line lies past fromX.
        // Moving left, it checks whether the first line at or past toX lies before fromX. With
        // fenceWidth 50 and offset 0 the lines are at 25, 75 and 125. A move from 40 to 80 gives
        // 75 > 40, so true, and a move from 80 to 40 gives 75 < 80, also true.
        int leftFenceX = fenceWidth / 2 - (fenceOffset % fenceWidth);
        int fenceX;
        if (fromX < toX) {
            fenceX = leftFenceX;
            while (fenceX < toX) {
                fenceX += fenceWidth;
            }
            fenceX = fenceX - fenceWidth;
            Log.d("DraggerView", "crossFence, cross: " + fenceX + ", currentX: " + toX);
            return fenceX > fromX;
        } else if (fromX > toX) {
            fenceX = leftFenceX;
            while (fenceX < toX) {
                fenceX += fenceWidth;
            }
            return fenceX < fromX;
        } else {
            Log.d("DraggerView", "crossFence_equal");
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Grip ticks are a third of the strip height and centred vertically. Two ticks, each
        // borderPx wide, sit borderPx apart around the handle centre, so handleWidth 20 and
        // borderPx 2 give ticks over 7 to 9 and 11 to 13.
        int tickHeight = (int) (recyclerHeight * 1f / 3);
        int totalHeight = (int) (2 * borderHeight + recyclerHeight);

        int tickLeft = (int) ((handleWidth - 3f * borderPx) / 2f);
        int tickRight = tickLeft + borderPx;

        int tickLeft2 = (int) ((handleWidth / 2) + (borderPx * 1f / 2f));
        int tickRight2 = tickLeft2 + borderPx;
        int tickTop = (totalHeight - tickHeight) / 2;
        int tickBottom = tickTop + tickHeight;

        // The top and bottom bars run between the two handle centres, above and below the strip.
        topBarRect.set(leftPoint.x, 0, rightPoint.x, borderHeight);
        bottomBarRect.set(leftPoint.x, borderHeight + recyclerHeight, rightPoint.x, 2 * borderHeight + recyclerHeight);

        // draw left black
        canvas.drawRect(0, 0, leftPoint.x - needleWidth / 2, totalHeight, shadowPaint);
        // draw right black

        canvas.drawRect(rightPoint.x + needleWidth / 2, 0,
                maxClip < 20 ? maxClip * fenceWidth : fenceWidth * 20,
                totalHeight, shadowPaint);

        // draw clipped play head
        if (playing) {
            // Clipping to the selected range keeps the needle and its shadow from drawing outside
            // it.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(leftPoint.x, 0, rightPoint.x, borderHeight + recyclerHeight);
            // Each slot stands for one second, so position 2500 ms with 54 px slots and offset 30
            // puts the needle at 2.5 * 54 - 30 = 105.
            float progressX = (presenter.getPlaybackPosition() / 1000f) * fenceWidth - fenceOffset;
            // shadow
            canvas.drawRect(
                    progressX - handleWidth / 2,
                    borderHeight,
                    progressX + handleWidth / 2,
                    borderHeight + recyclerHeight,
                    shadowPaint);
            // needle
            canvas.drawRect(
                    progressX - needleWidth / 2,
                    borderHeight,
                    progressX + needleWidth / 2,
                    borderHeight + recyclerHeight,
                    whitePaint);
            canvas.restore();
            // Requests another frame so the needle keeps moving for as long as playing stays true.
            postInvalidateOnAnimation();
        }

        // draw left handler
        handleRect.set(0, 0, handleWidth, totalHeight);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Translating by half a handle centres the handle on leftPoint.x. handleRect stays in
        // local coordinates, which lets both handles reuse it.
        canvas.translate(leftPoint.x - handleWidth / 2f, 0);
        canvas.drawRoundRect(handleRect, cornerRadius, cornerRadius, whitePaint);
        canvas.drawRect(tickLeft, tickTop, tickRight, tickBottom, grayPaint);
        canvas.drawRect(tickLeft2, tickTop, tickRight2, tickBottom, grayPaint);
        canvas.restore();

        // draw right handler
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(rightPoint.x - handleWidth / 2f, 0);
        canvas.drawRoundRect(handleRect, cornerRadius, cornerRadius, whitePaint);
        canvas.drawRect(tickLeft, tickTop, tickRight, tickBottom, grayPaint);
        canvas.drawRect(tickLeft2, tickTop, tickRight2, tickBottom, grayPaint);
        canvas.restore();

        canvas.drawRoundRect(topBarRect, cornerRadius, cornerRadius, whitePaint);
        canvas.drawRoundRect(bottomBarRect, cornerRadius, cornerRadius, whitePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change puts both handles back at the ends of the view and derives the slot
        // width: w 1080 gives 54 px slots and a 54 px minimum gap between the handles.
        leftPoint = new Point(handleWidth / 2, handleHeight / 2);
        rightPoint = new Point(w - handleWidth / 2, handleHeight / 2);
        tickWidth = w * 1f * 1f / 20f;
        fenceWidth = w / 20;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                leftDragging = isNearHandle(x, y, leftPoint);
                rightDragging = isNearHandle(x, y, rightPoint);
                touchStartX = x;
                touchStartY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // dx is measured from the previous event rather than from the touch-down point,
                // because the start is updated on every move.
                float dx = x - touchStartX;
                float dy = y - touchStartY;
                touchStartX = x;
                touchStartY = y;
                if (leftDragging) {
                    int oldX = leftPoint.x;
                    // The left handle stays at least one tick left of the right handle and no
                    // closer than half a handle to the left edge.
                    leftPoint.x = (int) (Math.min(rightPoint.x + (-tickWidth), leftPoint.x + dx));
                    leftPoint.x = (int) (Math.max(leftPoint.x, handleWidth / 2f));
                    if (crossesFence(oldX, leftPoint.x)) {
                        // The slot index is handle x divided by slot width using integer division,
                        // so 130 / 54 is slot 2.
                        handler.requestFence(leftPoint.x / fenceWidth);
                    }
                    invalidate();
                }
                if (rightDragging) {
                    int oldX = rightPoint.x;
                    // The right handle stays at least one tick right of the left handle. It is
                    // then capped half a handle before the end of the allowed slots, or before the
                    // view edge when maxClip is 20 or more.
                    rightPoint.x = (int) (Math.max(leftPoint.x + tickWidth, dx + rightPoint.x));
                    if (maxClip < 20) {
                        rightPoint.x = Math.min(maxClip * fenceWidth - handleWidth / 2, rightPoint.x);
                    } else {
                        rightPoint.x = Math.min(rightPoint.x, getWidth() - handleWidth / 2);
                    }
                    if (crossesFence(oldX, rightPoint.x)) {
                        handler.requestFence(rightPoint.x / fenceWidth);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // On lift, only the handles that were being dragged report their pixel x, and then
                // both flags clear.
                if (rightDragging) {
                    handler.requestEndTime(rightPoint.x);

                }
                if (leftDragging) {
                    handler.requestStartTime(leftPoint.x);
                }
                leftDragging = false;
                rightDragging = false;
                break;
            default:
                break;
        }

        // Returns true for a down near a handle, so the later move and up events reach this view;
        // touches elsewhere are not consumed.
        return leftDragging || rightDragging;
    }

}
