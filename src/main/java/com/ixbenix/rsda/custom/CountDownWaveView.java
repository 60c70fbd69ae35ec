/*
 * Draws a circular download progress dial: a filled disc, a white ring, a coloured arc that grows
 * clockwise from the top, two label lines in the upper half, a white divider through the centre
 * and progress text in the lower half. setProgress turns a percentage into arc degrees and text,
 * then redraws. onMeasure sizes the view to the circle plus its stroke. Colours are kept as
 * strings and parsed on every draw.
 */
package com.ixbenix.rsda.custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ixbenix.rsda.MyApplication;
import com.ixbenix.rsda.R;

public class CountDownWaveView extends View {

  private boolean showText;
  private String text;
  private String textColor;
  private boolean showImage;
  private int radius;
  private int imageResId;
  private int strokeWidth;
  private String strokeColor;
  private String strokeFillColor;
  private String fillColor;
  private long time;
  private long interval;
  private Context context;
  private float degreesToDraw;
  private int textSize;
  float offset;
  float alpha;
  Paint paint = new Paint();
  private boolean first;
  float width;
  private final int DEGREES_IN_CIRCLE = 360;
  float lineY = 0.0f;
  private int decibal = 0;
  private double speedRate = 0;

  float n;
  float pi;

 
  
  /**
   * Only showText, text, textColor, showImage, radius, fillColor, time and interval come from XML
   * attributes. textSize, strokeWidth and the stroke colours are fixed. The typed array is
   * recycled once read.
   */
  public CountDownWaveView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray typedArray =
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.CountDownView, 0, 0);
    Resources resources = getResources();
    showText = typedArray.getBoolean(R.styleable.CountDownView_showText, false);
    text = (typedArray.getString(R.styleable.CountDownView_text) == null ? ""
        : typedArray.getString(R.styleable.CountDownView_text));
    textColor =
        (typedArray.getString(R.styleable.CountDownView_textColor) == null ? "#FFFFFF" : typedArray
            .getString(R.styleable.CountDownView_textColor));
    showImage = typedArray.getBoolean(R.styleable.CountDownView_showImage, false);
    textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
        resources.getDisplayMetrics());
    // The radius attribute is an integer in dp, default 100, converted to pixels. For example, at
    // density 2.0 it becomes 200 px.
    radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        typedArray.getInteger(R.styleable.CountDownView_radius, 100),
        resources.getDisplayMetrics());
    strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
        resources.getDisplayMetrics());
    strokeColor = "#FFFFFF";
    strokeFillColor = "#01AFDB";
    // Any colour string stored here or through a setter must be one Color.parseColor accepts, such
    // as #RRGGBB, or onDraw throws IllegalArgumentException.
    fillColor =
        (typedArray.getString(R.styleable.CountDownView_fillColor) == null ? "#5c8608": typedArray
            .getString(R.styleable.CountDownView_fillColor));
    time = typedArray.getInt(R.styleable.CountDownView_time, 10);
    interval = typedArray.getInt(R.styleable.CountDownView_interval, 5);
    typedArray.recycle();
    degreesToDraw = 0;
    
  }

  
  /**
   * Maps a percentage onto degrees: 25 gives 25*360/100f = 90, a quarter arc, and 33 gives 118.8
   * because the division is in float. The text is replaced with the formatted
   * downloaded_percentage string, overwriting anything set through setText.
   */
  public void setProgress(int progress) {
    degreesToDraw = ((progress * DEGREES_IN_CIRCLE) / 100f);
    text = MyApplication.getInstance().getString(R.string.downloaded_percentage, progress);
    invalidate();
  }
  
  

  @Override
  public void onDraw(Canvas canvas) {
    RectF rectf = new RectF();

    // The box is inset by strokeWidth so the stroke, centred on the oval's edge, stays inside the
    // measured square. For example, radius 200 and stroke 20 give a box from 20 to 420 in a 440
    // square.
    rectf.set(strokeWidth, strokeWidth, 2 * radius + strokeWidth, 2 * radius + strokeWidth);

    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.parseColor(fillColor));
    canvas.drawOval(rectf, paint);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    paint.setColor(Color.parseColor(strokeColor));
    canvas.drawOval(rectf, paint);

    paint.setColor(Color.parseColor(strokeFillColor));
    // -90 degrees is the top of the circle and a positive sweep runs clockwise. Passing false for
    // useCenter draws only the arc, not a wedge.
    canvas.drawArc(rectf, -90, degreesToDraw, false, paint);

    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(Color.parseColor(textColor));
    paint.setTextSize(textSize);
    paint.setStyle(Paint.Style.FILL);
    // The x position radius + strokeWidth is the circle's centre. The baseline sits halfway into
    // the lower half.
    canvas.drawText(text, radius + strokeWidth, (float) (1.5 * radius + strokeWidth), paint);
  
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(Color.parseColor(textColor));
    paint.setTextSize(textSize);
    paint.setStyle(Paint.Style.FILL);
    // Both labels sit in the upper half, a quarter and three-eighths of the diameter below the top
    // of the circle's box.
    canvas.drawText( MyApplication.getInstance().getString(R.string.downloading), radius + strokeWidth, (float) (.5 * radius + strokeWidth), paint);

    canvas.drawText(MyApplication.getInstance().getString(R.string.map_tiles), radius + strokeWidth, (float) (.75 * radius + strokeWidth), paint);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(8.0f);
    paint.setColor(getResources().getColor(R.color.white));
    Path line = new Path();
    // The divider runs through the circle's vertical centre, from x = 2*strokeWidth to x =
    // 2*radius.
    this.lineY = this.radius + this.strokeWidth;
    line.moveTo(this.strokeWidth * 2, this.lineY);
    line.lineTo(this.radius * 2, this.lineY);
    canvas.drawPath(line, paint);
}

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The measure specs are ignored: the view always asks for a square of side 2 * (radius +
    // strokeWidth), whatever the parent allows.
    setMeasuredDimension(2 * (radius + strokeWidth), 2 * (radius + strokeWidth));
  }


  public boolean isShowText() {
    return showText;
  }

  /**
   * Each setter below stores its value, invalidates and requests layout, so changes to radius or
   * strokeWidth are re-measured.
   */
  public void setShowText(boolean showText) {
    this.showText = showText;
    invalidate();
    requestLayout();
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
    invalidate();
    requestLayout();
  }

  public boolean isShowImage() {
    return showImage;
  }

  public void setShowImage(boolean showImage) {
    this.showImage = showImage;
    invalidate();
    requestLayout();
  }

  public int getRadius() {
    return radius;
  }

  public void setRadius(int radius) {
    this.radius = radius;
    invalidate();
    requestLayout();
  }

  public String getTextColor() {
    return textColor;
  }

  public void setTextColor(String textColor) {
    this.textColor = textColor;
    invalidate();
    requestLayout();
  }

  public int getImageResId() {
    return imageResId;
  }

  public void setImageResId(int imageResId) {
    this.imageResId = imageResId;
    invalidate();
    requestLayout();
  }

  public int getStrokeWidth() {
    return strokeWidth;
  }

  public void setStrokeWidth(int strokeWidth) {
    this.strokeWidth = strokeWidth;
    invalidate();
    requestLayout();
  }

  public String getStrokeColor() {
    return strokeColor;
  }

  public void setStrokeColor(String strokeColor) {
    this.strokeColor = strokeColor;
    invalidate();
    requestLayout();
  }

  public String getStrokeFillColor() {
    return strokeFillColor;
  }

  public void setStrokeFillColor(String strokeFillColor) {
    this.strokeFillColor = strokeFillColor;
    invalidate();
    requestLayout();
  }

  public String getFillColor() {
    return fillColor;
  }

  public void setFillColor(String fillColor) {
    this.fillColor = fillColor;
    invalidate();
    requestLayout();
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
    invalidate();
    requestLayout();
  }

  public long getInterval() {
    return interval;
  }

  public void setInterval(long interval) {
    this.interval = interval;
    invalidate();
    requestLayout();
  }


  public float getDegreesToDraw() {
    return degreesToDraw;
  }

  /**
   * Unlike the other setters, this one does not invalidate, so the new sweep shows only at the
   * next redraw.
   */
  public void setDegreesToDraw(float degreesToDraw) {
    this.degreesToDraw = degreesToDraw;
  }

}
