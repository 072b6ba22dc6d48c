/*
 * Serves as a finger-drawing surface, or as a zoomable image viewer once setImageUrl has been
 * called. In drawing mode each touch gesture builds a Path with its own Paint. On lift the pair is
 * appended to a LinkedHashMap, whose insertion order sets both the redraw order and what undo
 * removes. onDraw paints the photo or white, then replays every stroke onto an off-screen layer
 * sized in onSizeChanged, and the export methods build fresh bitmaps the same way. In viewer mode
 * one Matrix holds scale and offset: fitImage resets it, pinch, double tap and drag change it, and
 * keepImageInView corrects it after each change.
 */
package com.bellevan.exampl.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bellevan.exampl.AnnotationsActivity;
import com.bellevan.exampl.util.AnnotationUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two uses of one view:
 * - AnnotationsActivity: finger drawing (pencil in the chosen colour, or eraser) over the captured
 *   photo or over a blank canvas. The strokes are kept in AnnotationUtils, so they survive between
 *   visits to that screen, and every change is reported to AnnotationsActivity.onSetAnnotations.
 * - ShowImageActivity: a remote image (setImageUrl) that pinch and double tap zoom, and a drag pans.
 */
public class ZoomablePaintDrawView extends View {

    /**
     * Widths are in dp and multiplied by display density when a stroke's Paint is made, e.g. 4 dp
     * becomes 12 px at density 3.
     */
    private static final float PENCIL_WIDTH_DP = 4f;
    private static final float ERASER_WIDTH_DP = 24f;
    /**
     * Zoom is measured against the fitted size, not the image's own pixels.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    // Drawing
    private LinkedHashMap<Path, Paint> mPathPaints;
    /**
     * The stroke under the finger, or null. It is drawn but not yet stored in mPathPaints.
     */
    private Path mCurrentPath;
    private Paint mCurrentPaint;
    /**
     * The previous touch point, used as the control point of the next curve segment.
     */
    private float mLastX, mLastY;
    private int mPaintColor = Color.BLACK;
    private boolean mEraser;
    private boolean mPencilEnabled = true;
    private int mExifOrientation;
    private Bitmap mPhoto;
    /**
     * The layer strokes are replayed on each frame. It is the size of the view, and null until the
     * view first has a non-zero size.
     */
    private Bitmap mStrokes;
    private Canvas mStrokesCanvas;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // Zoomable image
    private boolean mIsImageViewer;
    private Bitmap mImage;
    private final Matrix mMatrix = new Matrix();
    /**
     * Absolute zoom, kept between 1 and MAX_ZOOM so zoomTo can turn a requested level into a
     * relative factor.
     */
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomablePaintDrawView(Context context) {
        super(context);
        init(context);
    }

    public ZoomablePaintDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The strokes of an earlier visit are drawn again, so isAnnotationMade reflects them.
        mPathPaints = AnnotationUtils.getPaths();
        // With nothing stored yet, an empty map is made and passed to AnnotationUtils.setPaths.
        // The view then keeps adding to this same map object.
        if (mPathPaints == null) {
            mPathPaints = new LinkedHashMap<>();
            AnnotationUtils.setPaths(mPathPaints);
        }

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to its previous event, so multiplying by mZoom
                // gives the new absolute level; zoomTo clamps it.
                zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets double taps and drags reach this listener.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above zoom 1, a double tap returns to the fitted view; at zoom 1 it zooms to 2.5
                // around the tapped point.
                zoomTo(mZoom > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags pan only when zoomed in.
                if (mZoom > 1f) {
                    // The detector's distance is the previous position minus the current one, so
                    // it is negated to move the image with the finger.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepImageInView();
                    invalidate();
                }
                return true;
            }
        });
    }

    /**
     * The EXIF orientation of the captured photo, applied when setPhotoAnnotation loads it.
     */
    public void setExifData(int exifOrientation) {
        // Only loadPhoto reads this, so it must be set before setPhotoAnnotation(true).
        mExifOrientation = exifOrientation;
    }

    public void setPaintColor(int color) {
        // Read when the next stroke's Paint is made, so earlier strokes keep their colour.
        mPaintColor = color;
    }

    public void setEraser(boolean eraser) {
        // The eraser works even when the pencil is disabled.
        mEraser = eraser;
    }

    public void setPencilEnabled(boolean enabled) {
        // With both pencil and eraser off, touches go to the default View handling and nothing is
        // drawn.
        mPencilEnabled = enabled;
    }

    public boolean isAnnotationMade() {
        return !mPathPaints.isEmpty();
    }

    /**
     * True draws over the photo at AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT, false on a blank
     * canvas.
     */
    public void setPhotoAnnotation(boolean isPhoto) {
        // The photo is decoded from disk on the calling thread each time. A failed decode gives
        // null, which shows the white canvas.
        mPhoto = isPhoto ? loadPhoto() : null;
        invalidate();
    }

    public void removeAll() {
        mPathPaints.clear();
        invalidate();
        notifyAnnotationsChanged();
    }

    public void undo() {
        // The loop walks the map in insertion order and keeps the final key, the newest finished
        // stroke. A stroke still in progress is not in the map, and an empty map leaves nothing to
        // remove, though listeners are still notified.
        Path last = null;
        for (Path p : mPathPaints.keySet()) {
            last = p;
        }
        if (last != null) {
            mPathPaints.remove(last);
        }
        invalidate();
        notifyAnnotationsChanged();
    }

    /**
     * The photo (or a white canvas) with the strokes on it, the size of the view.
     */
    public Bitmap getAnnotatedBitmap() {
        // Sizes fall back to the screen's size when the view has not been measured yet.
        Bitmap annotated = Bitmap.createBitmap(getCanvasWidth(), getCanvasHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(annotated);
        drawBackground(canvas, annotated.getWidth(), annotated.getHeight());
        Bitmap drawn = getDrawnBitmap();
        canvas.drawBitmap(drawn, 0, 0, mBitmapPaint);
        // The stroke bitmap is recycled once composited; only the combined bitmap goes back to the
        // caller.
        drawn.recycle();
        return annotated;
    }

    /**
     * The strokes alone on a transparent background, the size of the view.
     */
    public Bitmap getDrawnBitmap() {
        // The caller owns the returned bitmap.
        Bitmap drawn = Bitmap.createBitmap(getCanvasWidth(), getCanvasHeight(), Bitmap.Config.ARGB_8888);
        drawStrokes(new Canvas(drawn));
        return drawn;
    }

    /**
     * Shows the image at url, fitted to the view, and makes it zoomable.
     */
    public void setImageUrl(String url) {
        mIsImageViewer = true;
        String uri = (url != null && url.startsWith("/")) ? "file://" + url : url;
        ImageLoader.getInstance().loadImage(uri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // If the view has no size yet, fitImage does nothing here, and onSizeChanged fits
                // the image later.
                mImage = loadedImage;
                fitImage();
                invalidate();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // The stroke layer is rebuilt at the new size. A zero size keeps the previous layer.
            mStrokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mStrokesCanvas = new Canvas(mStrokes);
        }
        // Any size change refits the viewer image and resets zoom to 1.
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The viewer draws only the image through the matrix, with no background or strokes.
        if (mIsImageViewer) {
            if (mImage != null) canvas.drawBitmap(mImage, mMatrix, mBitmapPaint);
            return;
        }
        drawBackground(canvas, getWidth(), getHeight());
        if (mStrokes != null) {
            // Strokes go to their own layer first, so the eraser clears strokes, not the photo.
            mStrokes.eraseColor(Color.TRANSPARENT);
            drawStrokes(mStrokesCanvas);
            canvas.drawBitmap(mStrokes, 0, 0, mBitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In viewer mode every touch is consumed, and both detectors see each event.
        if (mIsImageViewer) {
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            return true;
        }
        if (!mEraser && !mPencilEnabled) return super.onTouchEvent(event);

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture gets a new Path and a new Paint, which captures the colour and
                // eraser state at this moment.
                mCurrentPath = new Path();
                mCurrentPath.moveTo(x, y);
                mCurrentPaint = newStrokePaint();
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentPath != null) {
                    // Each quadratic segment uses the previous point as its control point and the
                    // midpoint as its end, which smooths the line. For example, moving from (0,0)
                    // to (10,4) curves to (5,2).
                    mCurrentPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                    mLastX = x;
                    mLastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mCurrentPath != null) {
                    // Ends the stroke at the lift point, because the curve only reached the last
                    // midpoint.
                    mCurrentPath.lineTo(x, y);
                    mPathPaints.put(mCurrentPath, mCurrentPaint);
                    mCurrentPath = null;
                    invalidate();
                    notifyAnnotationsChanged();
                }
                // Lets the screen's click listener close its colour popup.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without being stored or reported.
                mCurrentPath = null;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void notifyAnnotationsChanged() {
        // Only an AnnotationsActivity host is told about changes; any other host gets no report.
        if (getContext() instanceof AnnotationsActivity) {
            ((AnnotationsActivity) getContext()).onSetAnnotations(isAnnotationMade());
        }
    }

    private Paint newStrokePaint() {
        float density = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (mEraser) {
            // CLEAR turns the covered pixels transparent on the stroke layer, which removes
            // earlier strokes there.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setStrokeWidth(ERASER_WIDTH_DP * density);
        } else {
            paint.setColor(mPaintColor);
            paint.setStrokeWidth(PENCIL_WIDTH_DP * density);
        }
        return paint;
    }

    private void drawStrokes(Canvas canvas) {
        for (Map.Entry<Path, Paint> entry : mPathPaints.entrySet()) {
            canvas.drawPath(entry.getKey(), entry.getValue());
        }
        if (mCurrentPath != null) {
            canvas.drawPath(mCurrentPath, mCurrentPaint);
        }
    }

    /**
     * The photo fitted and centred on black, or white when there is no photo.
     */
    private void drawBackground(Canvas canvas, int width, int height) {
        canvas.drawColor(mPhoto != null ? Color.BLACK : Color.WHITE);
        if (mPhoto != null) {
            // The smaller ratio makes the whole photo fit. For example, a 2000x1000 photo in a
            // 1000x1000 view scales by 0.5 to 1000x500 at top 250.
            float scale = Math.min((float) width / mPhoto.getWidth(), (float) height / mPhoto.getHeight());
            float w = mPhoto.getWidth() * scale;
            float h = mPhoto.getHeight() * scale;
            float left = (width - w) / 2;
            float top = (height - h) / 2;
            canvas.drawBitmap(mPhoto, null, new RectF(left, top, left + w, top + h), mBitmapPaint);
        }
    }

    private int getCanvasWidth() {
        // An unmeasured view falls back to the screen width.
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private int getCanvasHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Decodes the captured photo no larger than needed for the screen and turns it upright.
     */
    private Bitmap loadPhoto() {
        String path = AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int target = getResources().getDisplayMetrics().widthPixels;
        int sample = 1;
        // The sample doubles while halving again still leaves both sides at least the screen
        // width. For example, 4000x3000 with a 1080 target stops at sample 2, since sample 4 would
        // give 1000x750.
        while (options.outWidth / (sample * 2) >= target && options.outHeight / (sample * 2) >= target) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        // Null when the file is missing or cannot be decoded; the background is then white.
        if (photo == null) return null;

        int degrees = 0;
        // Any other orientation value, such as a mirror flip, is drawn unrotated.
        if (mExifOrientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
        else if (mExifOrientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
        else if (mExifOrientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        if (degrees == 0) return photo;

        Matrix rotate = new Matrix();
        rotate.postRotate(degrees);
        Bitmap upright = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), rotate, true);
        // createBitmap can return the source itself, so the original is recycled only when a new
        // bitmap was made.
        if (upright != photo) photo.recycle();
        return upright;
    }

    /**
     * Fits the whole image in the view, centred, at zoom 1.
     */
    private void fitImage() {
        // Runs only once both the image and a non-zero view size are known.
        if (mImage == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - mImage.getWidth() * scale) / 2, (getHeight() - mImage.getHeight() * scale) / 2);
        mZoom = 1f;
    }

    /**
     * Zooms to the given level (between 1 and MAX_ZOOM) around the focus point.
     */
    private void zoomTo(float zoom, float focusX, float focusY) {
        if (mImage == null) return;
        float newZoom = Math.max(1f, Math.min(zoom, MAX_ZOOM));
        // Turns the absolute level into a relative factor. For example, at zoom 2 a request for 5
        // clamps to 4, giving a factor of 2.
        float factor = newZoom / mZoom;
        mZoom = newZoom;
        // Scaling around the focus point keeps the point under the fingers in place.
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepImageInView();
        invalidate();
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise leaves no gap
     * at its edges.
     */
    private void keepImageInView() {
        // The image's bounds mapped into view coordinates.
        RectF r = new RectF(0, 0, mImage.getWidth(), mImage.getHeight());
        mMatrix.mapRect(r);
        float dx = 0, dy = 0;
        // For example, in a view 1000 wide, an image 800 wide with its left edge at 50 gets dx =
        // 100 - 50 = 50, which centres it.
        if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2 - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < getWidth()) dx = getWidth() - r.right;
        if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2 - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
        mMatrix.postTranslate(dx, dy);
    }
}
