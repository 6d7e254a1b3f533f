package com.garbero.android.instrumentations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.garbero.android.util.Common;
import com.garbero.android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class ScreenshotInstrumentation extends BaseInstrumentation {
    /** Standard Android logger tag. */
    private static final String TAG = ScreenshotInstrumentation.class.getSimpleName();

    /** Filename to which screenshot is saved. */
    private static final String SCREENSHOT_FILENAME = "garbero_screen.png";

    /** Caches per GLSurfaceView GLWrappers. */
    private Map<GLSurfaceView, GLWrapper> glWrappers = new HashMap<GLSurfaceView, GLWrapper>();
    
    /** Cached bitmap the screen is drawn into. */
    private Bitmap screenshotCache;

    /** Used to determine if orientation changes and if screenshotCache needs to be rebuilt. */
    private WindowManager windowManager;

    /** Paint object used to draw GLSurfaceView borders on screen. */
    private Paint borderPaint = new Paint();

    /** Paint object used to write messages on the screenshots. */
    private Paint watermarkPaint;


    /** Default constructor. */
    public ScreenshotInstrumentation() {
        super();

        borderPaint.setARGB(128, 0, 0, 0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.0f);

        watermarkPaint = new Paint();
        watermarkPaint.setTextAlign(Paint.Align.CENTER);
        watermarkPaint.setLinearText(true);
        watermarkPaint.setARGB(128, 64, 64, 64);
        watermarkPaint.setTypeface(Typeface.MONOSPACE);
        watermarkPaint.setTextSize(24.0f);
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);

        // Fill cache for screenshots
        if (appHasActivities) {
            Log.v(TAG, "Preparing cache for screenshots");

            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display d = windowManager.getDefaultDisplay();
            
            screenshotCache = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);

            Log.d(TAG, "Prepared cache for screenshots" +
                       " (width=" + d.getWidth() + " height=" + d.getHeight() + ")");
        }
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);

        // Wrappers are keyed by view instance and rebuilt on every resume, so views from an
        // earlier activity are not kept.
        glWrappers.clear();

        List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(getScreenView(),
                GLSurfaceView.class);
        for (View v : glSurfaceViews) {
            // GLSurfaceViews must be final so they can be referred to from anonymous OnGlobalLayoutListener
            final GLSurfaceView glSurfaceView = (GLSurfaceView) v;
            ViewTreeObserver vto = glSurfaceView.getViewTreeObserver();

            // View sizes are zero until layout has run, so the wrapper is created in the first
            // layout pass. The listener then removes itself, so each view gets one wrapper per
            // resume.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.v(TAG, "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id=" + glSurfaceView.getId() + ")");

                    GLWrapper wrapper = new GLWrapper(glSurfaceView);
                    glSurfaceView.setGLWrapper(wrapper);

                    glWrappers.put(glSurfaceView, wrapper);

                    glSurfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            Log.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
        }
    }

    /**
     * Get the topmost view in the view hierarchy of the "current" activity.
     */
    private View getScreenView() {
        View view = null;

        // Null when no activity is current. Callers treat a null view as "no screenshot possible".
        Activity currActivity = currentActivity.get();
        if (currActivity == null) {
            Log.d(TAG, "No activity found when trying to obtain current screen view");
        } else {
            view = currActivity.getWindow().getDecorView();
            if (view == null) {
                Log.i(TAG, "Current activity has no content view");
            } else {
                view = view.getRootView();
            }
        }

        return view;
    }
    
    private File saveBitmap(Bitmap bmp, String filename) {
        if (bmp == null)
            throw new IllegalArgumentException("Bitmap must not be null");
        if (filename == null || filename.length() == 0)
            throw new IllegalArgumentException("Filename must not be null or empty");

        // Points at the file openFileOutput writes, since that call places files in getFilesDir.
        // MODE_PRIVATE replaces any earlier screenshot with this name.
        File file = new File(getTargetContext().getFilesDir(), filename);
        
        try {
            FileOutputStream fos = getTargetContext().openFileOutput(filename, Context.MODE_PRIVATE);
            
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);         
            
            fos.close();
        } catch (FileNotFoundException e) {
            // A null File makes takeScreenshot return a null path.
            file = null;
        } catch (IOException e) {
            file = null;
        }
        
        return file;
    }

    /**
     * Take a screenshot of the screen.
     *
     * An attempt is made to include content from GLSurfaceViews; where that fails,
     * a placeholder is drawn in their place.
     *
     * @return The filename of the screenshot (PNG image), or null if none could be taken.
     */
    public String takeScreenshot() {
        String path = null;

        View v = getScreenView();
        if (v == null) {
            Log.w(TAG, "Could not take screenshot -- unable to get root view of the screen");
        } else {
            Bitmap screen = null;

            // Check for orientation change and rebuild screen shot cache if needed
            Display d = windowManager.getDefaultDisplay();
            // The cache is reused across calls, so each screenshot overwrites the previous
            // contents. A size change such as rotation needs a new bitmap, and the old one is
            // recycled first to free its memory.
            if (screenshotCache.getWidth() != d.getWidth() ||
                screenshotCache.getHeight() != d.getHeight()) {
                Log.v(TAG, "Reallocating screenshot cache due to orientation change");
                
                screenshotCache.recycle();
                screenshotCache = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
            }

            screen = screenshotCache;
            
            Canvas canvas = new Canvas(screen);

            v.draw(canvas);       
            Log.d(TAG, "Screen view drawn");

            // Drawing the view does not include GLSurfaceView content, so the current
            // content of the GLSurfaceViews is overlaid onto the screen bitmap.
            Log.v(TAG, "Proceeding to include OpenGL content...");
            drawGLViews(v, canvas);

            File screenFile = saveBitmap(screen, SCREENSHOT_FILENAME);

            path = (screenFile != null) ? screenFile.toString() : null;
        }

        return path;
    }

    /**
     * Generate proxy renderings for all visible GLSurfaceViews.
     *
     * @param view View that is assumed to be visible on screen. Will traverse the view hierarchy
     *             of this view to find the GLSurfaceView(s).
     * @param canvas Canvas where the renderings from the GLSurfaceView(s) will be
     *               drawn.
     */
    private void drawGLViews(View view, Canvas canvas) {
        if (view == null)
            throw new IllegalArgumentException("Root view must not be null");
        if (canvas == null)
            throw new IllegalArgumentException("Canvas must not be null");

        // There can be more than one GLSurfaceView in part of a layout or device screen
        List<View> glSurfaceViews = com.garbero.android.util.System.findViewsByClass(view, GLSurfaceView.class);
        Log.d(TAG, "Found " + glSurfaceViews.size() + " GLSurfaceView(s)");

        for (View v : glSurfaceViews) {
            if (v.getVisibility() != View.VISIBLE)
                continue;

            GLSurfaceView glView = (GLSurfaceView) v;

            // Create a region in the canvas to place the image from GLSurfaceView into 
            int[] pos = new int[2];
            // Screen coordinates serve as canvas coordinates because the canvas covers the whole
            // display, drawn from the root view.
            glView.getLocationOnScreen(pos);
            int left = pos[0];
            int top = pos[1];
            Rect glViewRect = new Rect(left, top,
                                       left + glView.getWidth(), top + glView.getHeight());

            Log.v(TAG, "Attempting to overlay actual OpenGL content...");
            if (!overlayGLSurfaceContent(glView, glViewRect, canvas)) {
                Log.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");

                Rect textRect = new Rect(glViewRect);
                // The placeholder border sits 4 px inside the view. For a 200x100 view at (0,50),
                // the border is (4,54)-(196,146) and the label is centered at x=100, with its
                // baseline at y=100.
                textRect.inset(4, 4);
                canvas.drawRect(textRect, borderPaint);
                canvas.drawText("OpenGL", textRect.left + textRect.width() / 2,
                                          textRect.top + textRect.height() / 2,
                                          watermarkPaint);
            }
        }
    }

    /**
     * Access the given GLSurfaceView's content, via a previously set up GLWrapper.
     *
     * @return true if content was overlaid successfully; false if not.
     */
    private boolean overlayGLSurfaceContent(GLSurfaceView glView, final Rect glViewRect, final Canvas canvas) {
        if (glView == null)
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        if (glViewRect == null)
            throw new IllegalArgumentException("Rect must not be null");
        if (canvas == null)
            throw new IllegalArgumentException("Canvas must not be null");

        boolean overlaid = false;

        final GLWrapper wrapper = glWrappers.get(glView);
        if (wrapper == null) {
            Log.d(TAG, "No GLWrapper found for this GLSurfaceView");
        } else {
            Log.v(TAG, "Requesting GL rendering pass...");

            // Pausing and resuming makes the GL thread set up its context again. A GLWrapper set
            // after the surface already existed then gets its wrap call, so savePixels has a GL
            // object to read from.
            glView.onPause();
            glView.onResume();
            glView.requestRender();
            
            // Synchronizes this thread with the GL thread reading the pixels
            final CyclicBarrier barrier = new CyclicBarrier(2);
            final AtomicBoolean screenshotTaken = new AtomicBoolean();
            // Runs on the GL thread after the requested frame, where the GL context is current.
            // The canvas is drawn into here while the calling thread waits on the barrier, so only
            // one thread uses it at a time.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Frame rendered; attempting to read pixels...");

                    Bitmap pixels = wrapper.savePixels();
                    if (pixels != null) {                            
                        Log.v(TAG, "OpenGL pixels read successfully");
                        
                        Rect src = new Rect(0, 0, pixels.getWidth(), pixels.getHeight());
                        canvas.drawBitmap(pixels, src, glViewRect, null);

                        screenshotTaken.set(true);
                    } else {
                        Log.i(TAG, "Could not read OpenGL pixels");
                        screenshotTaken.set(false);
                    }

                    Common.waitOnBarrier(barrier);
                }
            });

            // Blocks until the GL task has drawn (or failed to read) and reached the barrier.
            boolean syncSucceeded = Common.waitOnBarrier(barrier);
            overlaid = syncSucceeded && screenshotTaken.get();
        }
        
        return overlaid;
    }

    /**
     * GLWrapper that intercepts GL calls made by GLSurfaceView to enable us to take screenshots.
     */
    private static class GLWrapper implements android.opengl.GLSurfaceView.GLWrapper {
        /** The {@link GLSurfaceView} this {@link GLWrapper} wraps. */
        private GLSurfaceView glSurfaceView;

        /** The most recent {@link GL} object handed to {@link #wrap(GL)}. */
        private AtomicReference<GL> gl = new AtomicReference<GL>();
        
        /** Buffer for pixels read from frame buffer. */
        private int pixels[] = null;

        private Bitmap screenshotCache = null;
        
        /**
         * Constructs a new GL wrapper.
         * @param glSurfaceView The {@link GLSurfaceView} the new wrapper wraps
         */
        public GLWrapper(GLSurfaceView glSurfaceView) {
            if (glSurfaceView == null)
                throw new IllegalArgumentException("GLSurfaceView must not be null");

            this.glSurfaceView = glSurfaceView;

            int width = glSurfaceView.getWidth();
            int height = glSurfaceView.getHeight();

            // Size fallbacks are tried in turn: the surface frame, then an unspecified measure. If
            // all give zero, no buffers are allocated here, and savePixels allocates them on first
            // use.
            if (width <= 0 || height <= 0) {
                // Try a different method for getting the dimensions.
                Rect rect = glSurfaceView.getHolder().getSurfaceFrame();
                if (rect != null) {
                    width = rect.width();
                    height = rect.height();
                }
            }

            if (width <= 0 || height <= 0) {
                // Try yet a different way to get the dimensions
                glSurfaceView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                width = glSurfaceView.getMeasuredWidth();
                height = glSurfaceView.getMeasuredHeight();
            }

            if (width > 0 && height > 0) {
                Log.d(TAG, "Allocating cache for OpenGL screenshots; width=" + width + " height=" + height);

                pixels = new int[width * height];
                screenshotCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        }

        public GLSurfaceView getSurfaceView() {
            return glSurfaceView;
        }

        public GL getGL() {
            return gl.get();
        }

        @Override
        public GL wrap(GL gl) {
            // The GL object is passed through unchanged; only a reference is kept so pixels can be
            // read later.
            this.gl.set(gl);

            return gl;
        }


        public Bitmap savePixels() {
            GL10 gl10 = (GL10) gl.get();
            // Null until the GL thread has called wrap with this wrapper installed.
            if (gl10 == null) {
                return null;
            }

            Bitmap bmp = null;

            try {
                // Read current frame into buffer
                int w = glSurfaceView.getWidth();
                int h = glSurfaceView.getHeight();
                // The buffer follows the current view size, which may differ from the size seen in
                // the constructor. For example, a 480x800 view needs 384000 ints.
                if (pixels == null || w*h != pixels.length) {
                    pixels = new int[w*h];
                }
                IntBuffer ib = IntBuffer.wrap(pixels);
                ib.position(0);
                gl10.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

                // Flip image bytes upside down since GL uses opposite scan line order compared to Bitmap
                for (int i=0; i<(h+1)/2; i++) { 
                    for (int j=0; j<w; j++) {
                        int pix1 = pixels[i*w + j];
                        int pix2 = pixels[(h-1-i)*w + j];
                        int pix3;

                        // Swap R/B bytes
                        pix3 = (pix1>>16)&0xff;
                        // Swaps bits 16-23 with bits 0-7 and keeps alpha and green, turning the
                        // RGBA byte order read from GL into Bitmap's ARGB int. For example,
                        // 0x80112233 becomes 0x80332211.
                        pix1 = ((pix1<<16)&0x00ff0000) | (pix1&0xff00ff00) | pix3;
                        // Swap R/B bytes
                        pix3 = (pix2>>16)&0xff;
                        pix2 = ((pix2<<16)&0x00ff0000) | (pix2&0xff00ff00) | pix3;

                        pixels[(h-1-i)*w + j] = pix1;
                        pixels[i*w + j] = pix2;
                    }
                }

                // Recycling frees the previous frame, so the bitmap returned by the previous call
                // must not be used after this point.
                if (screenshotCache != null) {
                    Log.v(TAG, "Recycling old OpenGL screneshot cache bitmap");
                    screenshotCache.recycle();
                }

                screenshotCache = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);

                bmp = screenshotCache;

            } catch (OutOfMemoryError e) {
                android.util.Log.w("Garbero", "Unable to capture OpenGL screenshot due to lack of memory");
            }

            return bmp;
        }
    }
}
