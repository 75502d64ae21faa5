/*
 * Shows an animated GIF as a Drawable by drawing whichever decoded frame is current. Creating the
 * drawable builds a GifState, which posts a ParseTask to the shared background handler. That task
 * decodes the file with GifDecoder and starts the frame chain with loadFrame(0). Each loaded frame
 * replaces the volatile currentDrawable, gets the stored alpha and colour filter, and asks for a
 * redraw through the main thread. awaitReady lets other threads block on frameLock until the first
 * frame arrives or a timeout passes.
 */
package com.miui.zeus.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.AppUtils;
import com.miui.zeus.utils.ArrayUtils;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.common.BitmapUtils;
import com.miui.zeus.utils.common.ThreadAssert;
import com.miui.zeus.utils.io.FileUtils;
import com.miui.zeus.utils.io.StreamUtils;
import com.miui.zeus.utils.task.TaskBase;

import java.io.File;
import java.io.FileInputStream;

/**
 * Drawable whose image is the latest decoded GIF frame. Frames are decoded and loaded on the
 * background handler thread, and every query before the first frame exists falls back to "nothing
 * to draw" (-1 sizes, transparent). Alpha and colour filter are kept and given to each frame.
 */
public class GifDrawable extends Drawable {
    private static final String TAG = "GifDrawable";
    /**
     * Two seconds; awaitReady waits this long when it is given a timeout of zero or less.
     */
    private static final long FRAME_WAIT_TIMEOUT = TimeUtils.ONE_SECOND * 2;

    boolean async;

    /**
     * awaitReady waits on this monitor and loadFrame notifies it, so both must use this same
     * object.
     */
    private Object frameLock = new Object();
    private String path;
    /**
     * Volatile because setAlpha and setColorFilter write these on the caller's thread while
     * loadFrame reads them on the background thread to style each new frame.
     */
    private volatile int alpha = 255;
    private volatile ColorFilter colorFilter;
    /**
     * Bound to the main looper, so every invalidation posted here runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    GifState state;

    public GifDrawable(String path) {
        this(path, true);
    }

    public GifDrawable(String path, boolean async) {
        // path must be assigned before GifState is built, because the GifState constructor reads
        // path right away to obtain the decoder.
        this.path = path;
        this.state = new GifState();
        this.async = async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    @Override
    public void draw(Canvas canvas) {
        // The volatile field is read once into a local, so the null check and the draw use the
        // same frame even if the background thread swaps it meanwhile.
        Drawable currentDrawable = this.state.currentDrawable;
        if (currentDrawable != null) {
            Rect bounds = currentDrawable.getBounds();
            Logger.debug(TAG, "the currentDrawable bound is " + bounds);
            // Each frame comes from loadFrame sized to its intrinsic width and height, so the
            // first draw of each frame stretches it to this drawable's bounds. For example, a
            // 100x50 frame drawn in bounds of 0,0,200,100 is reset to 0,0,200,100; later draws of
            // that frame see equal bounds and skip the reset.
            if (this.state.boundsChanged(bounds)) {
                Logger.debug(TAG, "the gifdrawable bound is " + getBounds());
                currentDrawable.setBounds(getBounds());
            }
            currentDrawable.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        Drawable currentDrawable = this.state.currentDrawable;
        // Returns -1, meaning no intrinsic size, until the first frame has loaded.
        return currentDrawable == null ? -1 : currentDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        Drawable currentDrawable = this.state.currentDrawable;
        return currentDrawable == null ? -1 : currentDrawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // The value is kept so that frames loaded later get it too, and it is applied at once to
        // the frame already shown.
        this.alpha = alpha;
        Drawable currentDrawable = this.state.currentDrawable;
        if (currentDrawable != null) {
            currentDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        Drawable currentDrawable = this.state.currentDrawable;
        if (currentDrawable != null) {
            currentDrawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        Drawable currentDrawable = this.state.currentDrawable;
        // Reports TRANSPARENT until a frame exists; after that it takes the opacity of the current
        // bitmap.
        return currentDrawable == null ? PixelFormat.TRANSPARENT : currentDrawable.getOpacity();
    }

    @Override
    public void invalidateSelf() {
        // Frames are loaded off the main thread, so the real invalidation is handed to the main
        // thread, where views take it, instead of being called here directly.
        this.mainHandler.post(new InvalidateTask(this));
    }

    /**
     * Blocks until the first frame is available or the timeout elapses,
     * unless called on the decoding thread itself.
     */
    public void awaitReady(long timeoutMillis) {
        ThreadAssert.checkNotMainThread();
        // A caller on the background handler's own looper returns at once; waiting there would
        // block the very thread that has to load the first frame.
        if (Looper.myLooper() != AppUtils.getBackgroundHandler().getLooper()) {
            synchronized (this.frameLock) {
                try {
                    // The wait happens only if no frame exists yet, so callers arriving after the
                    // first frame return at once.
                    if (this.state.currentDrawable == null) {
                        // A value of zero or less becomes the 2000 ms default; without this,
                        // wait(0) would block with no time limit.
                        if (timeoutMillis <= 0) {
                            timeoutMillis = FRAME_WAIT_TIMEOUT;
                        }
                        this.frameLock.wait(timeoutMillis);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Checking the gif is ready failed.", e);
                }
            }
        }
    }

    /**
     * This lets InvalidateTask reach Drawable.invalidateSelf, which the override above routes back
     * through the main thread.
     */
    void superInvalidateSelf() {
        super.invalidateSelf();
    }

    protected class GifState extends Drawable.ConstantState {
        /**
         * Written only on the background thread in loadFrame and read on the main thread by draw
         * and the size and opacity queries, hence volatile.
         */
        private volatile Drawable currentDrawable;
        int frameCount;
        private int[] frameDelays;
        private GifDecoder decoder;
        private Drawable previousDrawable;

        private GifState() {
            // The decoder is obtained before ParseTask is posted, because the task reads it.
            this.decoder = GifDecoder.obtain(path);
            AppUtils.getBackgroundHandler().post(new ParseTask());
        }

        @Override
        public Drawable newDrawable() {
            // Every "copy" made from this state is the same drawable instance, so all of them
            // share one animation.
            return GifDrawable.this;
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }

        private boolean boundsChanged(Rect rect) {
            // A null rect is compared as an empty Rect.
            if (rect == null) {
                rect = new Rect();
            }
            return !rect.equals(GifDrawable.this.getBounds());
        }

        /**
         * This runs on the background handler. Each call shows frame index and then schedules
         * FrameTask after frameDelays[index] ms, for example a delay of 100 ms brings the next step
         * 100 ms later. If the bitmap is missing or recycled, the chain stops here.
         */
        final void loadFrame(int index) {
            ThreadAssert.checkNotMainThread();
            // Each step reads the frame's image from the file the decoder gives for that index,
            // instead of holding all frames in memory.
            Bitmap bitmap = BitmapUtils.getBitmap(this.decoder.getFrameFile(index).getAbsolutePath());
            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap recycled here belongs to the frame shown two steps back, which is no
                // longer drawn. For example, loading frame 5 recycles frame 3, then frame 4
                // becomes previous and frame 5 current. The current frame's bitmap is kept because
                // draw may still be using it.
                if (this.previousDrawable != null && this.previousDrawable instanceof BitmapDrawable) {
                    Bitmap previousBitmap = ((BitmapDrawable) this.previousDrawable).getBitmap();
                    if (previousBitmap != null && !previousBitmap.isRecycled()) {
                        previousBitmap.recycle();
                    }
                }
                this.previousDrawable = this.currentDrawable;
                this.currentDrawable = new BitmapDrawable(AppUtils.getApplicationContext().getResources(), bitmap);
                // Bounds start at the intrinsic size; draw later stretches them to the drawable's
                // own bounds.
                this.currentDrawable.setBounds(0, 0, this.currentDrawable.getIntrinsicWidth(), this.currentDrawable.getIntrinsicHeight());
                this.currentDrawable.setAlpha(alpha);
                this.currentDrawable.setColorFilter(colorFilter);
                // Waiters in awaitReady are woken only for the first frame, the one with no
                // previous frame, once currentDrawable is set.
                if (this.previousDrawable == null && bitmap != null) {
                    synchronized (GifDrawable.this.frameLock) {
                        GifDrawable.this.frameLock.notifyAll();
                    }
                }
                GifDrawable.this.invalidateSelf();
                // The next step waits for this frame's own delay, so each frame stays on screen
                // for its delay before the chain moves on.
                AppUtils.getBackgroundHandler().postDelayed(new FrameTask(this, TAG, "Calculate the next level", index), this.frameDelays[index]);
            }
        }

        private boolean isAllFramesLoaded() {
            // Animation starts only if the decoder is ready, there is at least one delay, and
            // there is exactly one delay per frame. For example, 10 frames with 10 delays start
            // the chain; 10 frames with 9 delays never show a frame.
            return this.decoder.isReady() && this.frameDelays != null && this.frameDelays.length > 0 && this.frameCount == this.frameDelays.length;
        }

        private class ParseTask extends TaskBase {

            public ParseTask() {
                super(GifDrawable.TAG, "Parse the gif file[" + path + "] failed.");
            }

            // Deletes cached frame directories older than seven days.
            private void cleanOldCache() {
                // listFiles returns null when the cache directory is missing; the emptiness check
                // guards the loop.
                File[] listFiles = new File(GifDecoder.CACHE_DIR).listFiles();
                if (!ArrayUtils.isEmpty(listFiles)) {
                    for (int i = 0; i < listFiles.length; i++) {
                        File file = listFiles[i];
                        long lastModified = file.lastModified();
                        Logger.debug(GifDrawable.TAG, "modifyTime = " + lastModified);
                        // Only directories are removed; plain files in the cache directory are
                        // left alone whatever their age.
                        if (file != null && file.isDirectory() && TimeUtils.isExpired(lastModified, TimeUtils.ONE_DAY * 7)) {
                            FileUtils.delete(file);
                        }
                    }
                }
            }

            @Override
            protected void execute() throws Exception {
                cleanOldCache();
                FileInputStream fileInputStream = null;
                try {
                    // When the decoder is already ready, decoding is skipped and the counts are
                    // just read from it.
                    if (!decoder.isReady()) {
                        // An empty path or a missing file ends the task quietly with no frame, so
                        // any awaitReady caller waits out its full timeout.
                        if (TextUtils.isEmpty(path)) {
                            return;
                        }
                        File file = new File(path);
                        if (!file.exists()) {
                            return;
                        }
                        fileInputStream = new FileInputStream(file);
                        // The decoder's monitor is held for the whole decode, so other code that
                        // locks the same decoder waits until decoding ends.
                        synchronized (decoder) {
                            decoder.decode(fileInputStream);
                        }
                    }
                    frameCount = decoder.getFrameCount();
                    frameDelays = decoder.getFrameDelays();
                    if (isAllFramesLoaded()) {
                        loadFrame(0);
                    }
                } catch (Exception e) {
                    Logger.error(GifDrawable.TAG, "Parse the gif file[" + path + "] by GifDecoder failed.", e);
                } finally {
                    // The stream is closed here on every path, including the early returns and a
                    // failed decode.
                    StreamUtils.closeQuietly(fileInputStream);
                }
            }
        }
    }
}
