/*
 * Draws a circular progress ring: a filled circle, a full rim and a bar arc that starts at the top
 * and sweeps clockwise by the progress value. Widths and colors come from the progressWheel
 * attributes in the constructor. The view is measured square, and onSizeChanged turns the size
 * into bounds and sets up the paints before drawing.
 */
package com.welrovex.jdxk.compoent.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welrovex.jdxk.R;

public class ProgressWheel extends View {
  private int viewHeight = 0;
  private int viewWidth = 0;

  private int barWidth = 10;
  private int rimWidth = 10;
  private float contourWidth = 0;
  private Paint barPaint = new Paint();
  private Paint circlePaint = new Paint();
  private Paint rimPaint = new Paint();
  private Paint contourPaint = new Paint();
  /**
   * ARGB colors; the circle fill defaults to fully transparent.
   */
  private int barColor = 0xAA000000;
  private int contourColor = 0xAA000000;
  private int circleColor = 0x00000000;
  private int rimColor = 0xAADDDDDD;
  private RectF fullBounds = new RectF();
  private RectF circleBounds = new RectF();
  private RectF outerContourBounds = new RectF();
  private RectF innerContourBounds = new RectF();

  private int wheelTop = 0;
  private int wheelBottom = 0;
  private int wheelLeft = 0;
  private int wheelRight = 0;

  public ProgressWheel(Context context) {
    this(context, null);
  }

  public ProgressWheel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.progressWheel);
    readAttributes(attributes);
    attributes.recycle();
  }

  /**
   * Sweep angle in degrees, not a percentage: 90 draws a quarter arc and 360 a full ring.
   */
  int progress = 0;

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // A start of 360 with a sweep of 360 draws a closed circle.
    canvas.drawArc(circleBounds, 360, 360, false, circlePaint);
    canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
    // -90 degrees is twelve o'clock, and a positive sweep runs clockwise.
    canvas.drawArc(circleBounds, -90, progress, false, barPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int viewWidth = getMeasuredWidth();
    final int viewHeight = getMeasuredHeight();
    final int size;
    final int newWidth = viewWidth - getPaddingLeft() - getPaddingRight();
    final int newHeight = viewHeight - getPaddingTop() - getPaddingBottom();
    if (newWidth <= newHeight) {
      size = newWidth;
    } else {
      size = newHeight;
    }
    setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    this.viewWidth = w;
    this.viewHeight = h;

    computeBounds();
    initPaints();
    this.invalidate();
  }

  private void initPaints() {

    barPaint.setColor(barColor);
    barPaint.setAntiAlias(true);
    barPaint.setStyle(Paint.Style.STROKE);
    barPaint.setStrokeWidth(barWidth);

    rimPaint.setColor(rimColor);
    rimPaint.setAntiAlias(true);
    rimPaint.setStyle(Paint.Style.STROKE);
    rimPaint.setStrokeWidth(rimWidth);

    circlePaint.setColor(circleColor);
    circlePaint.setAntiAlias(true);
    circlePaint.setStyle(Paint.Style.FILL);

    contourPaint.setColor(contourColor);
    contourPaint.setAntiAlias(true);
    contourPaint.setStyle(Paint.Style.STROKE);
    contourPaint.setStrokeWidth(contourWidth);
  }

  /**
   * Centres a square of the smaller side in the view and insets the drawn circle by barWidth so
   * the stroke stays inside it. Example: 300 x 200, no padding, barWidth 10 gives hShift 50,
   * fullBounds 50..250 x 0..200 and circleBounds 60..240 x 10..190.
   */
  private void computeBounds() {
    final int xPadding;
    final int yPadding;
    int vShift;
    int hShift;

    final int minValue = Math.min(viewWidth, viewHeight);

    xPadding = viewWidth - minValue;
    yPadding = viewHeight - minValue;
    vShift = yPadding / 2;
    hShift = xPadding / 2;

    wheelTop = getPaddingTop() + vShift;
    // wheelBottom and wheelRight are distances from the far edge, not coordinates.
    wheelBottom = vShift + getPaddingBottom();
    wheelLeft = getPaddingLeft() + hShift;
    wheelRight = hShift + getPaddingRight();

    int width = getWidth();
    int height = getHeight();

    fullBounds = new RectF(wheelLeft, wheelTop, width - wheelRight, height - wheelBottom);
    circleBounds = new RectF(wheelLeft + barWidth, wheelTop + barWidth, width - wheelRight - barWidth, height - wheelBottom - barWidth);

    innerContourBounds = new RectF(circleBounds.left + rimWidth / 2.0f + contourWidth / 2.0f, circleBounds.top + rimWidth / 2.0f + contourWidth / 2.0f, circleBounds.right - rimWidth / 2.0f
        - contourWidth / 2.0f, circleBounds.bottom - rimWidth / 2.0f - contourWidth / 2.0f);

    outerContourBounds = new RectF(circleBounds.left - rimWidth / 2.0f - contourWidth / 2.0f, circleBounds.top - rimWidth / 2.0f - contourWidth / 2.0f, circleBounds.right + rimWidth / 2.0f
        + contourWidth / 2.0f, circleBounds.bottom + rimWidth / 2.0f + contourWidth / 2.0f);

  }

  /**
   * The current field values serve as defaults when an attribute is absent; dimensions are cut to
   * whole pixels.
   */
  private void readAttributes(final TypedArray attributes) {
    // The width of the progress bar
    barWidth = (int) attributes.getDimension(R.styleable.progressWheel_barWidth, barWidth);
    // The width of the rim
    rimWidth = (int) attributes.getDimension(R.styleable.progressWheel_rimWidth, rimWidth);

    barColor = attributes.getColor(R.styleable.progressWheel_barColor, barColor);
    rimColor = attributes.getColor(R.styleable.progressWheel_rimColor, rimColor);
  }

  /**
   * postInvalidate allows calls from a non-UI thread; the value is not clamped.
   */
  public void setProgress(int i) {
    progress = i;
    postInvalidate();
  }
}
