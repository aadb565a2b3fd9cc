package galrolor.renlalor.renlalor.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its image in the view and lets the user zoom it with two fingers, from the
 * fitted size up to maxZoom times, and drag it while zoomed.
 */
public class FLTouchImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    /**
     * Reused buffer for matrix.getValues, so a move does not allocate.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    /**
     * Last touch point; each drag step moves the image by the distance from it.
     */
    private final PointF last = new PointF();

    // Zoom relative to the fitted image: 1 is the fitted size.
    private float currentZoom = 1;
    private float maxZoom = 3;
    private boolean dragging = false;

    public FLTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the MATRIX scale type draws with the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        // The image is refitted, going back to zoom 1, rather than shrunk to the new maximum.
        if (currentZoom > maxZoom) {
            fitImage();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // setImageBitmap and setImageResource end up here; a new image starts fitted, unzoomed.
        // The ImageView constructor also comes here for an XML src, before this class's fields
        // exist; onSizeChanged fits that image later.
        super.setImageDrawable(drawable);
        if (scaleDetector != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the image to fit inside the view, keeping its ratio, and centres it.
     */
    private void fitImage() {
        currentZoom = 1;
        matrix.reset();

        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // A view not yet laid out or an image with no intrinsic size gets the identity matrix;
        // onSizeChanged fits it once the view has a size.
        if (drawable == null || viewWidth == 0 || viewHeight == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            setImageMatrix(matrix);
            return;
        }

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // For example a 2000x1000 image in a 1000x1000 view gives scale 0.5, a 1000x500 image
        // moved down by 250.
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - imageWidth * scale) / 2, (viewHeight - imageHeight * scale) / 2);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            // With no image, touches get the plain ImageView handling.
            return super.onTouchEvent(event);
        }

        // The detector sees every event, so it can follow a pinch from its first finger.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                dragging = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on with the finger that stays down, from where it is now.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;

            case MotionEvent.ACTION_MOVE:
                // Panning happens only when zoomed and not during a pinch; at zoom 1 keepInside
                // would centre the image anyway.
                if (dragging && !scaleDetector.isInProgress() && currentZoom > 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInside();
                    setImageMatrix(matrix);
                }
                // Updated on every move, even without panning, so the first pan after a pinch does
                // not jump.
                last.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }

        // Consuming every event, ACTION_DOWN included, is what keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    /**
     * Moves the image back so that it leaves no gap at an edge when it is larger than the view,
     * and stays centred along a side where it is smaller.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        matrix.getValues(values);
        // MSCALE_X holds the scale because the matrix only ever gets uniform scales and
        // translations.
        float scale = values[Matrix.MSCALE_X];
        float imageWidth = drawable.getIntrinsicWidth() * scale;
        float imageHeight = drawable.getIntrinsicHeight() * scale;

        float dx = correction(values[Matrix.MTRANS_X], imageWidth, getWidth());
        float dy = correction(values[Matrix.MTRANS_Y], imageHeight, getHeight());
        matrix.postTranslate(dx, dy);
    }

    private float correction(float trans, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            // For example a 500-wide image in a 1000-wide view at trans 100 gets +150, putting its
            // left edge at 250.
            return (viewSize - imageSize) / 2 - trans;
        }
        // The image starts after the view's start: move it back to the edge.
        if (trans > 0) {
            return -trans;
        }
        // The image ends before the view's end: move it forward to close the gap.
        if (trans + imageSize < viewSize) {
            return viewSize - (trans + imageSize);
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float newZoom = currentZoom * factor;

            // The zoom stays between the fitted size and maxZoom.
            if (newZoom > maxZoom) {
                // For example at zoom 2.5 with maxZoom 3, a factor of 1.5 becomes 1.2.
                factor = maxZoom / currentZoom;
                newZoom = maxZoom;
            }
            else if (newZoom < 1) {
                factor = 1 / currentZoom;
                newZoom = 1;
            }

            currentZoom = newZoom;
            // Scaling about the fingers' focus keeps the point under them in place; keepInside
            // then closes any gap this opens.
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepInside();
            setImageMatrix(matrix);
            return true;
        }
    }
}
