/*
 * A black full-screen view that shows images ordered by a "meters" value and zooms smoothly
 * through them by drag, fling or pinch. The single float meters is the shared state:
 * GestureHandler changes and clamps it, and onDraw picks from ImageList the image at or above that
 * value. onDraw scales that image by its own meters over the current meters and fades the next
 * smaller image over it. Bitmaps come from ImageCache, whose background decode threads cover a
 * window of indices around the one on screen and ask for a redraw when each finishes. Tagged
 * points are drawn over the images and hit-tested on tap, and outside the lite range a message
 * overlay replaces them. At least one image must be registered with setImageInfo before setMeters
 * or any drawing can pick an image.
 */
package fr.belrebex.cozmic_zoom;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.Scroller;

import fr.belrebex.cozmic_zoom.lite.R;
import fr.belrebex.lib.AppUtils;
import fr.belrebex.lib.CrashReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ZoomView extends FrameLayout {

    /**
     * Receives the tapped point and the screen position where its label and icon are anchored.
     */
    public interface TapListener {
        void onTap(PointInfo point, float x, float y);
    }

    // Gesture directions
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_DOWN = 2;
    public static final int DIRECTION_LEFT = 3;
    public static final int DIRECTION_RIGHT = 4;

    private static final int IMAGE_SIZE = 1024;

    /**
     * Picks which drag axis and sign counts as positive distance in onScroll and run; with the
     * default DOWN, moving the finger upward increases meters.
     */
    private int gestureDirection = DIRECTION_DOWN;
    private int cacheRadius = 3;
    /**
     * Current zoom value; each image is scaled by its own meters divided by this, so lowering it
     * zooms in.
     */
    private float meters = 1;
    /**
     * Outside the open range between these two bounds, tags are neither drawn nor tappable and
     * onDraw covers the view with the limit message.
     */
    private float metersLiteMin = Float.MIN_VALUE;
    private float metersLiteMax = Float.MAX_VALUE;
    /**
     * Start inverted so the first setImageInfo sets both; afterwards minScale is 0.8 times the
     * smallest image meters and maxScale is the largest.
     */
    private float minScale = Float.MAX_VALUE, maxScale = Float.MIN_VALUE;
    /**
     * Updated by onDraw and setMeters and passed to ScaleListener as the image on screen.
     */
    private int currentImageId = 0;
    private ImageList imageList = new ImageList();
    private ImageCache imageCache = new ImageCache();
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private TextPaint textPaint;
    private StaticLayout limitLayout;
    private Rect sourceRect = new Rect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1), destRect = new
            Rect();
    private Rect textBounds = new Rect();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Scroller scroller;
    private ScaleListener scaleListener;
    private TapListener tapListener;
    private boolean showTags = true;
    private Bitmap infoIcon;
    private Bitmap slideshowIcon;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.BLACK);

        // Initialize paint
        paint.setTextSize(getResources().getDimension(R.dimen.font_size_tag));
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        textPaint = new TextPaint(paint);
        // textPaint is used only for the limit message, and onDraw rescales its size to fit the
        // view.
        textPaint.setTextSize(32);
        textPaint.setAlpha(0x80);

        // Initialize scroller
        scroller = new Scroller(context);

        // In a layout editor no detectors or icons are created.
        if (!isInEditMode()) {
            GestureHandler gestureHandler = new GestureHandler();
            gestureDetector = new GestureDetector(getContext(), gestureHandler);
            scaleDetector = new ScaleGestureDetector(getContext(), gestureHandler);

            infoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.view_info);
            slideshowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.view_slideshow);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (imageList.size() == 0)
            return; // Nothing to draw yet

        // Draw the image at the current meters level
        int imgIndex = imageList.indexForMeters(meters);
        // The chosen image has the smallest meters not below the current value, or the largest
        // meters when the value is beyond every image.
        ImageInfo info = imageList.getAt(imgIndex);
        currentImageId = info.id;
        Bitmap bm = imageCache.getBitmap(imgIndex);
        // The bitmap may still be decoding; its thread posts a redraw once it is ready.
        if (bm != null)
            drawImage(canvas, bm, info.meters, 255, imageList.getPoints(info.id));

        // Draw the fade out image if it is above us and there is one
        if (imgIndex > 0) {
            info = imageList.getAt(imgIndex - 1);
            bm = imageCache.getBitmap(imgIndex - 1);
            if (bm != null) {
                int alpha = 255;
                if (meters >= info.meters) // If we're not already showing the lower image yet
                    alpha = (int) (alpha * (imageList.getAt(imgIndex).meters - meters) / (imageList.getAt(imgIndex).meters - info.meters));
                drawImage(canvas, bm, info.meters, alpha, imageList.getPoints(info.id));
            }
        }

        // Run after drawing so that the cache window follows the index just shown; the first call
        // creates the window.
        imageCache.loadWindow(imgIndex);

        // Draw limit for Lite version
        if (meters < metersLiteMin || meters > metersLiteMax) {
            // Fill view with background
            final int width = getWidth();
            final int height = getHeight();
            // A dark fill with alpha 0xE6 dims the image behind the message.
            paint.setColor(0xFF222222);
            paint.setAlpha(0xE6);
            canvas.drawRect(0, 0, width, height, paint);

            paint.setColor(Color.WHITE);
            paint.setAlpha(0xFF);

            // Determine text zoom
            if (limitLayout == null || limitLayout.getWidth() != width / 2)
                limitLayout = createLimitLayout(width / 2);

            // Text size shrinks by 0.75 until the layout fits the view height, then grows by 1.25
            // until it fills at least a quarter of it; the size stays in textPaint, so later
            // frames mostly skip both loops.
            if (limitLayout.getHeight() > height || limitLayout.getHeight() < height * 0.25) {
                while (limitLayout.getHeight() > height) {
                    textPaint.setTextSize(textPaint.getTextSize() * 0.75f);
                    limitLayout = createLimitLayout(width / 2);
                }
                while (limitLayout.getHeight() < height * 0.25) {
                    textPaint.setTextSize(textPaint.getTextSize() * 1.25f);
                    limitLayout = createLimitLayout(width / 2);
                }
            }

            // Draw text
            canvas.save();
            // The layout is half the view wide, so shifting it by a quarter width centers it; the
            // vertical shift centers it in height.
            canvas.translate(width / 4, (height - limitLayout.getHeight()) / 2);
            limitLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Centered, wrapped text with a line spacing multiplier of 1.25 and no extra spacing.
     */
    private StaticLayout createLimitLayout(int width) {
        return new StaticLayout(getResources().getString(R.string.limited_zoom), textPaint, width,
                                Layout.Alignment.ALIGN_CENTER, 1.25f, 0, false);
    }

    /**
     * Draws one bitmap scaled to orgMeters over meters around the view center, then its tags at
     * the same scale. The destination is a square whose side is the view height in the first
     * branch and the view width in the second, centered on the view. displayScale converts bitmap
     * pixels to view pixels for that square.
     */
    private void drawImage(Canvas canvas, Bitmap bm, float orgMeters, int alpha,
                           Collection<PointInfo> points) {
        final int bmWidth = bm.getWidth();
        final int bmHeight = bm.getHeight();
        final int width = getWidth();
        final int height = getHeight();
        if (width == 0 || height == 0)
            return; // We don't have layout sizes yet
        float displayScale;
        if (width / height < bmWidth / bmHeight) {
            displayScale = (float) height / bmHeight;
            destRect.left = -(height - width) / 2;
            destRect.right = (height - width) / 2 + width;
            destRect.top = 0;
            destRect.bottom = height;
        }
        else {
            displayScale = (float) width / bmWidth;
            destRect.left = 0;
            destRect.right = width;
            destRect.top = -(width - height) / 2;
            destRect.bottom = (width - height) / 2 + height;
        }

        // Example: an image at 50 meters shown at 25 meters is drawn twice as large.
        float scale = orgMeters / meters;

        // Draw image
        canvas.save();
        // Scaling about the view center keeps the center fixed while zooming.
        canvas.scale(scale, scale, width / 2, height / 2);
        paint.setAlpha(alpha);
        canvas.drawBitmap(bm, sourceRect, destRect, paint);
        canvas.restore();

        // Draw points
        if (showTags && points != null && meters > metersLiteMin && meters < metersLiteMax) {
            // Points with imageId 0 belong to this image and use its scale. Other points link to
            // the point with the same name resource on that child image, and are placed with the
            // child's meters, so a tag stays on the same spot across images.
            for (PointInfo point : points) {
                float pointScale;
                if (point.imageId == 0) {
                    pointScale = scale * displayScale; // Relative to display
                }
                else {
                    PointInfo parentPoint = point; // Point referencing the child image's point
                    point = imageList.findPoint(parentPoint.imageId, parentPoint.nameRes);
                    ImageInfo childInfo = imageList.getById(parentPoint.imageId);
                    pointScale = childInfo.meters * displayScale / meters; // Relative to child
                }
                // Bitmap coordinates are taken from the bitmap center: with a 1024-pixel bitmap,
                // point.x 612, pointScale 2 and a view 1080 wide, x = 540 + 100 * 2 = 740.
                float x = width / 2 + (point.x - bmWidth / 2) * pointScale;
                float y = height / 2 + (point.y - bmHeight / 2) * pointScale;
                String txt = getResources().getString(point.nameRes);
                canvas.drawText(txt, x, y, paint);
                // The icon is placed just left of the text start and centered on the text height;
                // a point with media gets the slideshow icon even if it also has info text.
                if (point.infoRes != 0 || point.media != null) {
                    paint.getTextBounds(txt, 0, txt.length(), textBounds);
                    Bitmap icon = null;
                    if (point.media != null)
                        icon = slideshowIcon;
                    else if (point.infoRes != 0)
                        icon = infoIcon;
                    if (icon != null)
                        canvas.drawBitmap(icon, x - icon.getWidth(),
                                          y - icon.getHeight() / 2 - textBounds.height() / 2, paint);
                }

            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors must see every event, so a non-short-circuit OR is used.
        return gestureDetector.onTouchEvent(event) | scaleDetector.onTouchEvent(event);
    }

    /**
     * The color preference chooses 4-byte ARGB_8888 or 2-byte RGB_565 pixels, which also sets how
     * many images the cache can hold.
     */
    private Bitmap.Config getBitmapConfig() {
        return SettingsActivity.getBooleanPref(getContext(), R.string.pref_colors_better) ? Bitmap.Config
                .ARGB_8888 : Bitmap.Config.RGB_565;
    }

    public float getMeters() {
        return meters;
    }

    /**
     * No clamping and no ScaleListener call here; needs at least one registered image, or the
     * lookup has no entry to return.
     */
    public void setMeters(float meters) {
        this.meters = meters;
        currentImageId = imageList.getAt(imageList.indexForMeters(meters)).id;
        invalidate();
    }

    public void setMetersLiteMin(float metersLiteMin) {
        this.metersLiteMin = metersLiteMin;
    }

    public void setMetersLiteMax(float metersLiteMax) {
        this.metersLiteMax = metersLiteMax;
    }

    public void setShowTags(boolean showTags) {
        this.showTags = showTags;
        invalidate();
    }

    public int getCurrentImageId() {
        return currentImageId;
    }

    public void setOnScaleListener(ScaleListener scaleListener) {
        this.scaleListener = scaleListener;
    }

    public void setOnTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * Inserts the image in meters order and widens the clamp range: images at 10 and 100 meters
     * give minScale 8 and maxScale 100.
     */
    public void setImageInfo(ImageInfo info) {
        imageList.addImageInfo(info);
        minScale = Math.min(minScale, info.meters * 0.8f);
        maxScale = Math.max(maxScale, info.meters);
    }

    public ImageInfo getImageInfo(int id) {
        return imageList.getById(id);
    }

    public ImageInfo getImageInfoAt(int index) {
        return imageList.getAt(index);
    }

    public int getImageCount() {
        return imageList.size();
    }

    public void addPoint(int imageId, PointInfo info) {
        imageList.addPoint(imageId, info);
    }

    public int getGestureDirection() {
        return gestureDirection;
    }

    public void setGestureDirection(int direction) {
        gestureDirection = direction;
    }

    /**
     * Maps each of four symbol strings to a direction constant; null or any other string throws
     * IllegalArgumentException.
     */
    public void setGestureDirection(String direction) {
        if (direction == null)
            throw new IllegalArgumentException(direction);
        else if (direction.equals("\u25b3"))
            setGestureDirection(DIRECTION_UP);
        else if (direction.equals("\u25bd"))
            setGestureDirection(DIRECTION_DOWN);
        else if (direction.equals("\u25c1"))
            setGestureDirection(DIRECTION_LEFT);
        else if (direction.equals("\u25b7"))
            setGestureDirection(DIRECTION_RIGHT);
        else
            throw new IllegalArgumentException(direction);
    }

    public static int directionToAngle(int direction) {
        switch (direction) {
            case DIRECTION_UP:
                return 0;
            case DIRECTION_DOWN:
                return 180;
            case DIRECTION_LEFT:
                return -90;
            case DIRECTION_RIGHT:
                return 90;
            default:
                throw new IllegalArgumentException(String.valueOf(direction));
        }
    }

    /**
     * Ordered only by meters, which ImageList relies on for binary search; id is a raw resource id
     * that DecodeThread opens.
     */
    public static class ImageInfo implements Comparable<ImageInfo> {
        int id, offset, level;
        float meters;

        @Override
        public int compareTo(ImageInfo o) {
            return compareMeters(o);
        }

        public int compareMeters(ImageInfo other) {
            if (meters < other.meters)
                return -1;
            else if (meters > other.meters)
                return 1;
            return 0;
        }

        @Override
        public String toString() {
            return "[" + meters + "]";
        }
    }

    /**
     * Keeps images sorted by ascending meters, and also indexes them by id, with the points of
     * each image listed by image id.
     */
    private static class ImageList {
        private List<ImageInfo> imageInfos = new LinkedList<ImageInfo>();
        private SparseArray<ImageInfo> imageInfosById = new SparseArray<ImageInfo>();
        private SparseArray<List<PointInfo>> pointsByImage = new SparseArray<List<PointInfo>>();

        public int size() {
            return imageInfos.size();
        }

        /**
         * Returns the exact match or the insertion point, which is the first larger image, clamped
         * to the last index. With meters 10, 100 and 1000, a target of 50 gives 1, 100 gives 1, 5
         * gives 0, and 5000 gives insertion point 3, which becomes 2.
         */
        public int indexForMeters(float targetMeters) {
            ImageInfo dummy = new ImageInfo();
            dummy.meters = targetMeters;
            int index = Collections.binarySearch(imageInfos, dummy);
            if (-index - 1 == imageInfos.size())
                return imageInfos.size() - 1;
            else if (index >= 0)
                return index;
            else
                return -index - 1;
        }

        /**
         * Two images with equal meters are rejected; insertion at the binary search insertion
         * point keeps the list ascending.
         */
        public void addImageInfo(ImageInfo info) {
            int index = Collections.binarySearch(imageInfos, info);
            imageInfosById.put(info.id, info);
            if (index >= 0)
                throw new IllegalArgumentException(String.valueOf(info.meters)); // We already
                                                                                 // have it

            imageInfos.add(-index - 1, info);
        }

        public ImageInfo getAt(int i) {
            return imageInfos.get(i);
        }

        public ImageInfo getById(int id) {
            return imageInfosById.get(id);
        }

        /**
         * Creates each image's list on first use; points keep the order they were added.
         */
        public void addPoint(int imageId, PointInfo point) {
            List<PointInfo> area = pointsByImage.get(imageId);
            if (area == null) {
                area = new ArrayList<PointInfo>();
                pointsByImage.put(imageId, area);
            }
            area.add(point);
        }

        /**
         * Returns an empty list rather than null, so callers can loop directly.
         */
        public Collection<PointInfo> getPoints(int imageId) {
            Collection<PointInfo> points = pointsByImage.get(imageId);
            if (points == null)
                points = Collections.emptyList();
            return points;
        }

        /**
         * Returns the first point of that image with the given name resource.
         */
        public PointInfo findPoint(int imageId, int nameRes) {
            for (PointInfo point : pointsByImage.get(imageId)) {
                if (point.nameRes == nameRes)
                    return point;
            }
            return null;
        }
    }

    /**
     * A sliding window of decode threads over consecutive image indices; window.get(0).index is
     * the first index covered, and each thread owns the bitmap for its index.
     */
    private class ImageCache {
        /**
         * Removing a thread from the window cancels its decode and recycles its bitmap, so images
         * that leave the window release their memory.
         */
        private class RecyclingList extends LinkedList<DecodeThread> {
            @Override
            public DecodeThread remove(int index) {
                return removeAt(index);
            }

            public DecodeThread removeAt(int index) {
                DecodeThread th = super.remove(index);
                th.options.requestCancelDecode();
                if (th.bitmap != null) {
                    th.bitmap.recycle();
                    th.bitmap = null;
                }
                return th;
            }
        }

        /**
         * Each thread decodes one image once; a Thread cannot be restarted, so a failed decode
         * stays empty.
         */
        private class DecodeThread extends Thread {
            private BitmapFactory.Options options = new BitmapFactory.Options();
            private int index;
            private Bitmap bitmap;

            public DecodeThread(int index) {
                this.index = index;
            }

            @Override
            public void run() {
                // Decodes at full resolution with no density scaling, in the color depth from
                // preferences.
                options.inScaled = false;
                options.inPreferredConfig =getBitmapConfig();
                options.inSampleSize = 1;

                int resId = imageList.getAt(index).id;
                InputStream in = getResources().openRawResource(resId);
                try {
                    // On OutOfMemoryError the crash is reported and the method returns, leaving
                    // bitmap null and asking for no redraw.
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } catch (OutOfMemoryError ex) {
                    CrashReporter.reportException(ex);
                    return;
                } finally {
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                }
                // The handler was made with the view, so invalidate runs on the thread that
                // created the view rather than on this decode thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }

            @Override
            public String toString() {
                return getResourceName(imageList.getAt(index).id);
            }
        }

        private RecyclingList window;
        private Handler handler = new Handler();

        /**
         * Returns a count of images: getMemoryClass is in megabytes, and each 1024-square image
         * takes one megabyte per byte of pixel depth. With 64 MB and a 4-byte depth: 64 / 4 = 16,
         * then 16 / 4 = 4 images. An odd result drops by one and a result of 0 becomes 2.
         */
        private int computeCacheSize() {
            // We use a quarter of the available memory
            // (heap) for our image cache
            ActivityManager manager = (ActivityManager) getContext().getSystemService(Context
                    .ACTIVITY_SERVICE);
            int cacheSize = manager.getMemoryClass() / 4;
            cacheSize /= AppUtils.getBytesPerPixel(getBitmapConfig());

            // Round cache size down to an even number
            if ((cacheSize / 2) * 2 != cacheSize)
                cacheSize--;

            if (cacheSize == 0)
                cacheSize = 2;
            return cacheSize;
        }

        /**
         * Converts an absolute index to a window position; returns null before the first
         * loadWindow, outside the window, or while a decode is still running.
         */
        public Bitmap getBitmap(int index) {
            if (window == null)
                return null;
            index -= window.get(0).index;
            if (index >= 0 && index < window.size())
                return window.get(index).bitmap;
            return null;
        }

        /**
         * The window size is set on the first call, never above the image count, and kept
         * afterwards.
         */
        public void loadWindow(int index) {
            int size;
            if (window == null)
                size = Math.min(computeCacheSize(), imageList.size());
            else
                size = window.size();
            // half is both the window position of the centered index and the start of the outward
            // load order below.
            int half = size / 2;
            // The window is centered on index and clamped to the list bounds; it holds at most
            // as many slots as the list holds images.
            int start = index - half;
            // Example with 10 images and size 4: index 1 gives start -1, clamped to 0; index 9
            // gives start 7, clamped to 6, covering 6 to 9.
            if (start < 0)
                start = 0;
            else if (start > imageList.size() - size)
                start = imageList.size() - size;

            if (window == null) {
                window = new RecyclingList();
                for (int i = 0; i < size; i++) {
                    DecodeThread th = new DecodeThread(start + i);
                    window.add(th);
                }
            }
            else {
                // Moving left adds threads for the missing lower indices at the front and drops
                // the same number from the end; moving right adds at the end and drops from the
                // front, so the size never changes.
                if (start == window.get(0).index)
                    return; // Nothing to change
                int increment = Math.abs(window.get(0).index - start);
                if (start < window.get(0).index) {
                    for (int i = start + increment - 1; i >= start; i--) {
                        DecodeThread th = new DecodeThread(i);
                        window.add(0, th);
                    }
                    for (int i = 0; i < increment; i++)
                        window.removeAt(window.size() - 1);
                }
                else {
                    int end = start + size;
                    for (int i = end - increment; i < end; i++) {
                        DecodeThread th = new DecodeThread(i);
                        window.add(th);
                    }
                    for (int i = 0; i < increment; i++)
                        window.removeAt(0);
                }
            }

            // Visits positions from the center outward, so the nearest images start decoding
            // first: with size 4 and half 2, the order is 2, 1, 3, 0.
            for (int i = 0; i < size; i++) {
                int j;
                int step = i / 2;
                if (step * 2 == i)
                    j = half + step;
                else
                    j = half - step - 1;
                DecodeThread th = window.get(j);
                // Keeps each thread's index equal to start plus its position.
                th.index = start + j;
                // Only threads never started are started; running or finished ones, including
                // failed ones, are left alone.
                if (th.bitmap == null) {
                    th.setPriority(Thread.NORM_PRIORITY);
                    if (th.getState() == Thread.State.NEW)
                        th.start();
                }
            }
        }
    }

    /**
     * Turns drags, flings and pinches into changes of meters, then reports them and redraws. As a
     * Runnable it moves the fling forward one frame per run by posting itself again.
     */
    private class GestureHandler extends GestureDetector
            .SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener, Runnable {
        /**
         * Base value that the drag and fling formulas multiply; set at touch down and when a fling
         * starts, and reset after a pinch.
         */
        private float startMeters;
        /**
         * Time the last pinch ended, or 0; drags and flings in the 250 ms after a pinch are
         * ignored, and the first drag after it resets startMeters.
         */
        private long scaleEndTime;
        private boolean scaling = false;

        /**
         * Returning true lets the detector go on sending scroll and fling events; stopping the
         * scroller also ends the fling chain.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Ensure we've stopped scaling and resume scrolling
            scaling = false;
            scaleEndTime = 0;

            startMeters = meters;
            scroller.forceFinished(true);
            return true;
        }

        /**
         * Checks the image on screen, then the one fading over it, for points with info or media.
         * It reports the first whose icon area holds the tap, together with that point's screen
         * position, and always returns false.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (showTags && tapListener != null && meters > metersLiteMin && meters < metersLiteMax) {
                // Take the image currently on screen
                int imgIndex = imageList.indexForMeters(meters);
                Bitmap bm = imageCache.getBitmap(imgIndex);
                if (bm == null)
                    return false; // Nothing yet loaded
                PointInfo target = null;
                float tx = 0, ty = 0;

                // Scan it for its points
                for (int ii = imgIndex; ii >= Math.max(0, imgIndex - 1); ii--) {
                    ImageInfo info = imageList.getAt(ii);
                    Collection<PointInfo> points = imageList.getPoints(info.id);
                    for (PointInfo point : points) {
                        ImageInfo childInfo = info;
                        if (point.imageId != 0) {
                            childInfo = imageList.getById(point.imageId);
                            point = imageList.findPoint(point.imageId, point.nameRes);
                        }
                        if (point.infoRes == 0 && point.media == null)
                            continue;

                        // Check if the tap is on its icon
                        float displayScale = Math.max((float) getWidth() / bm.getWidth(),
                                                      (float) getHeight() / bm.getHeight());
                        // Same placement as drawImage, so the hit test matches where the icon was
                        // drawn.
                        float scale = childInfo.meters / meters * displayScale;
                        tx = getWidth() / 2 + (point.x - bm.getWidth() / 2) *
                                scale;
                        ty = getHeight() / 2 + (point.y - bm.getHeight() / 2) *
                                scale;
                        // The hit area is a square as wide as the info icon, centered half an icon
                        // left of the point and half the text height above it: with a 48-pixel
                        // icon, the tap x must lie between tx - 48 and tx.
                        float cutoff = ZoomView.this.infoIcon.getWidth() / 2;
                        String txt = getResources().getString(point.nameRes);
                        paint.getTextBounds(txt, 0, txt.length(), textBounds);
                        if (Math.abs(e.getX() - (tx - cutoff)) <= cutoff &&
                            Math.abs(e.getY() - (ty - textBounds.height() / 2)) <= cutoff) {
                            target = point;
                            break;
                        }
                    }
                    if (target != null)
                        break;
                }

                // Tell the listeners about it
                if (target != null)
                    tapListener.onTap(target, tx, ty);
            }
            return false;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float
                distanceX, float distanceY) {
            if (scaling || SystemClock.uptimeMillis() - scaleEndTime < 250)
                return false; // Still scaling or just finished a pinch

            float distance;
            if (gestureDirection == DIRECTION_UP)
                distance = e2.getY() - e1.getY();
            else if (gestureDirection == DIRECTION_DOWN)
                distance = e1.getY() - e2.getY();
            else if (gestureDirection == DIRECTION_LEFT)
                distance = e2.getX() - e1.getX();
            else //  gestureDirection == DIRECTION_RIGHT
                distance = e1.getX() - e2.getX();

            // Exponential zoom: every 500 pixels of drag in the chosen direction doubles or halves
            // meters relative to the value at touch down, or to the pinched value after a pinch.
            if (scaleEndTime != 0) {
                // Solves for the base that the formula below maps back to the current meters: at
                // meters 40 and distance 500 the base is 20, so meters stays 40 and no jump
                // follows the pinch.
                startMeters = meters / (float) Math.pow(2.0, distance * 0.002);
                scaleEndTime = 0;
            }
            meters = startMeters * (float) Math.pow(2.0, distance * 0.002);
            clampMeters();

            // The image id is the one chosen at the last draw or setMeters.
            if (scaleListener != null)
                scaleListener.onScale(currentImageId, meters);
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (scaling || SystemClock.uptimeMillis() - scaleEndTime < 250)
                return false; // Still scaling or just finished a pinch

            // The scroller starts at the origin with no bounds; run turns its travel into a change
            // of meters.
            startMeters = meters;
            scroller.fling(0, 0, (int) velocityX, (int) velocityY, Integer.MIN_VALUE, Integer
                    .MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            post(this);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Spreading the fingers gives a factor above 1, which lowers meters and zooms in.
            meters = meters / detector.getScaleFactor();
            clampMeters();

            if (scaleListener != null)
                scaleListener.onScale(currentImageId, meters);
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaleEndTime = SystemClock.uptimeMillis();
            scaling = false;
        }

        @Override
        public void run() {
            if (scroller.isFinished())
                return;
            scroller.computeScrollOffset();

            double distance;
            if (gestureDirection == DIRECTION_UP)
                distance = scroller.getCurrY();
            else if (gestureDirection == DIRECTION_DOWN)
                distance = -scroller.getCurrY();
            else if (gestureDirection == DIRECTION_LEFT)
                distance = scroller.getCurrX();
            else // gestureDirection == DIRECTION_RIGHT
                distance = -scroller.getCurrX();

            // Fling travel counts half as much as drag travel: 1000 pixels double meters.
            meters = startMeters * (float) Math.pow(2.0, distance * 0.002 / 2);
            // Hitting either bound ends the fling, so the next run returns at once.
            if (clampMeters())
                scroller.forceFinished(true);

            if (scaleListener != null)
                scaleListener.onScale(currentImageId, meters);
            invalidate();
            // Posts itself for the next frame until the scroller is finished.
            post(this);
        }
    }

    /**
     * Clamp current scale to the minimum and maximum scale
     *
     * @return true if clamping has occurred.
     */
    private boolean clampMeters() {
        if (meters < minScale) {
            meters = minScale;
            return true;
        }
        else if (meters > maxScale) {
            meters = maxScale;
            return true;
        }
        return false;
    }

    public static interface ScaleListener {
        public void onScale(int imageId, float meters);
    }

    /**
     * Gives the resource entry name used by DecodeThread.toString.
     */
    private String getResourceName(int imageId) {
        return getContext().getResources().getResourceEntryName(imageId);
    }

    /**
     * x and y are bitmap pixel positions on the point's own image. A non-zero imageId marks a link
     * to the point with the same nameRes on that image. infoRes 0 means no info text, and a
     * non-null media gives the slideshow icon.
     */
    public static class PointInfo implements Serializable {
        int nameRes, infoRes, x, y, imageId, creditRes;
        String media;

        @Override
        public String toString() {
            return "PointInfo(name=" + nameRes + ",info=" + infoRes +
                   ",media=" + media + ",x=" + x + ",y=" + y + ",image=" + imageId + ")";
        }
    }
}
