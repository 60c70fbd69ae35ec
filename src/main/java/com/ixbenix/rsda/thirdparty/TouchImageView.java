package com.ixbenix.rsda.thirdparty;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view, zooms it with a pinch (1x to 5x of the fitted
 * size, around the fingers) and pans a zoomed image with one finger, never past its edges.
 */
public class TouchImageView extends ImageView {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 5f;

    private Matrix imageMatrix;
    private final float[] matrixValues = new float[9];
    private float zoom = 1f;
    private final PointF lastTouch = new PointF();
    private boolean dragging = false;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        imageMatrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float newZoom = zoom * factor;
                if (newZoom > MAX_ZOOM) {
                    factor = MAX_ZOOM / zoom;
                } else if (newZoom < MIN_ZOOM) {
                    factor = MIN_ZOOM / zoom;
                }
                zoom *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                setImageMatrix(imageMatrix);
                return true;
            }
        });
        setClickable(true);
        setScaleType(ScaleType.MATRIX);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set an image before init has run.
        if (imageMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    if (dragging) {
                        imageMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                        keepInside();
                        setImageMatrix(imageMatrix);
                    }
                    lastTouch.set(event.getX(), event.getY());
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The next single-finger move starts a new drag from where that finger is.
                dragging = false;
                break;
        }
        return true;
    }

    /**
     * Scales the image to fit the view and centres it; the zoom goes back to 1x.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (imageMatrix == null || drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
        zoom = 1f;
        setImageMatrix(imageMatrix);
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps its
     * edges from moving inside the view.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        imageMatrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        float dx = correction(matrixValues[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * scale);
        float dy = correction(matrixValues[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * scale);
        imageMatrix.postTranslate(dx, dy);
    }

    private static float correction(float translation, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f - translation;
        }
        if (translation > 0) {
            return -translation;
        }
        if (translation < viewSize - contentSize) {
            return viewSize - contentSize - translation;
        }
        return 0;
    }
}
