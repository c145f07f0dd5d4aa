/*
 * Draws a ring that sweeps clockwise from the top through 360 degrees over ten seconds, using a
 * ValueAnimator's value as the sweep angle. startProgress and stopProgress run and cancel the
 * animator. The registered CounterListener hears the start, each frame's elapsed milliseconds, a
 * cancellation with the sweep reached so far, and the end. onMeasure builds the arc bounds that
 * onDraw needs.
 */
package com.pelbevia.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelbevia.gifer.util.DimenUtil;
import com.pelbevia.myv2g.R;

/**
 * Draws a ring that fills up over a fixed duration and reports its progress.
 */

public class LimitProgressButton extends View {

  /**
   * Resolved once through DimenUtil, when the class loads.
   */
  private static final float defaultStrokeWidth = DimenUtil.dpToPx(4);
  private Paint paint;
  private RectF arcRect;
  private int viewHeight;
  private int viewWidth;
  private int color;
  private float strokeWidth;
  private float progress;
  private ValueAnimator animator;
  private CounterListener counterListener;


  public LimitProgressButton(Context context) {
    this(context, null);
  }

  public LimitProgressButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LimitProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    strokeWidth = defaultStrokeWidth;
    color = Color.GREEN;
    progress = 0;
    // If reading the styled attributes fails, the colour and stroke width stay at green and 4 dp.
    try {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LimitProgressButton);
      color = a.getColor(R.styleable.LimitProgressButton_progressColor, Color.GREEN);
      strokeWidth = a.getDimension(R.styleable.LimitProgressButton_strokeWidth, defaultStrokeWidth);
      a.recycle();
    } catch (Exception e) {
      e.printStackTrace();
    }

    initPaintAndAnimator();
  }

  private void initPaintAndAnimator() {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    paint.setStrokeCap(Paint.Cap.ROUND);

    animator = ValueAnimator.ofFloat(0, 360);
    animator.setDuration(10 * 1000);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float currVal = (float) animation.getAnimatedValue();
        progress = currVal;
        postInvalidate();
        // onProgress receives elapsed play time in milliseconds, from 0 to 10000, not the sweep
        // angle.
        float currTime = animation.getCurrentPlayTime();
        if (counterListener != null) {
          counterListener.onProgress(currTime);
        }
      }
    });

    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        if (counterListener != null) {
          counterListener.onCounterStart();
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (counterListener != null) {
          counterListener.onEnd();
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        if (counterListener != null) {
          counterListener.onCancel(progress);
        }
      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
  }

  public void startProgress() {
    if (animator != null) {
      animator.start();
    }
  }

  public void stopProgress() {
    if (animator != null) {
      // cancel() fires onAnimationCancel before progress is reset here, so onCancel receives the
      // sweep reached so far. Android then also fires onAnimationEnd, so onEnd follows, and the
      // reset and redraw clear the ring.
      animator.cancel();
      progress = 0;
      invalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // draw  ring
    canvas.drawArc(arcRect, 270, progress, false, paint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    // The stroke is centred on the path, so insetting by the full stroke width keeps it inside the
    // view. For example, 100 by 100 with an 8 px stroke gives bounds from 8 to 92.
    arcRect = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);
  }

  public void setCounterListener(CounterListener listener) {
    this.counterListener = listener;
  }


  /**
   * Listens to the progress of the ring
   */
  public static interface CounterListener {
    void onCounterStart();

    void onProgress(float progress);

    void onCancel(float progress);

    void onEnd();
  }
}
