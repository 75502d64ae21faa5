/*
 * These tests write GIF bytes to the app's files folder and let GifDrawable decode them. They move
 * the main looper's clock by each frame's delay and read the drawn colour from a 4x4 bitmap.
 * Decoders stay mapped per path and the cache folder is shared. syncBackground follows each clock
 * step so that background work is done before a pixel is checked.
 */
package com.miui.zeus.gif;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.miui.zeus.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics mode gives real pixels when frames are written as PNG, read back and drawn on a
 * canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDrawableTest {
    // 4x4, global table {red, blue, green, black}: a red frame for 10/100 s, then a blue one for 20/100 s.
    private static final byte[] ANIMATION = {
            0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x04, 0x00, 0x04, 0x00,
            (byte) 0x81, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00,
            (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x21, (byte) 0xF9, 0x04, 0x00, 0x0A,
            0x00, 0x00, 0x00, 0x2C, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00,
            0x04, 0x00, 0x00, 0x02, 0x04, (byte) 0x84, (byte) 0x8F, 0x09, 0x05, 0x00,
            0x21, (byte) 0xF9, 0x04, 0x00, 0x14, 0x00, 0x00, 0x00, 0x2C, 0x00,
            0x00, 0x00, 0x00, 0x04, 0x00, 0x04, 0x00, 0x00, 0x02, 0x04,
            (byte) 0x8C, (byte) 0x8F, 0x19, 0x05, 0x00, 0x3B,
    };
    // 1x8, interlaced, 8-colour table: row y has colour y, stored in the row order 0,4,2,6,1,3,5,7.
    private static final byte[] INTERLACED = {
            0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x08, 0x00,
            (byte) 0x82, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x1E, (byte) 0xE1, 0x0A, 0x3C,
            (byte) 0xC3, 0x14, 0x5A, (byte) 0xA5, 0x1E, 0x78, (byte) 0x87, 0x28, (byte) 0x96, 0x69,
            0x32, (byte) 0xB4, 0x4B, 0x3C, (byte) 0xD2, 0x2D, 0x46, 0x2C, 0x00, 0x00,
            0x00, 0x00, 0x01, 0x00, 0x08, 0x00, 0x40, 0x03, 0x06, 0x08,
            0x24, 0x16, 0x53, 0x27, 0x01, 0x00, 0x3B,
    };

    private File dir;

    @Before
    public void setUp() {
        // This must come before any use of GifDecoder, because its CACHE_DIR reads the application
        // context when the class loads.
        AppUtils.init(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void playsFramesInTurnAfterTheirDelays() throws Exception {
        String path = write("anim.gif", ANIMATION);
        GifDrawable drawable = new GifDrawable(path);
        List<Thread> invalidatedOn = new CopyOnWriteArrayList<>();
        Drawable.Callback view = new Drawable.Callback() {
            @Override public void invalidateDrawable(Drawable who) { invalidatedOn.add(Thread.currentThread()); }
            @Override public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            @Override public void unscheduleDrawable(Drawable who, Runnable what) { }
        };
        drawable.setCallback(view);
        // awaitReady is refused on the main thread, so here it runs on a separate thread that is
        // joined.
        awaitReadyOffMain(drawable, 30000);
        assertEquals(4, drawable.getIntrinsicWidth());
        assertEquals(4, drawable.getIntrinsicHeight());
        assertEquals(Color.RED, pixel(drawable));

        // obtain returns the decoder already mapped to this path if there is one; the assertions
        // expect it to be decoded.
        GifDecoder decoder = GifDecoder.obtain(path);
        assertEquals(2, decoder.getFrameCount());
        // Stored delays of 10 and 20 hundredths become 10 × 10 = 100 ms and 20 × 10 = 200 ms; only
        // 0 or 1 would be turned into 100 ms.
        assertArrayEquals(new int[] {100, 200}, decoder.getFrameDelays());

        // The first sync lets queued background work finish. Advancing the main clock by the first
        // delay, 100 ms, makes the next frame due, and the second sync waits for any background
        // work that step posted.
        syncBackground();
        shadowOf(getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        syncBackground();
        assertEquals(Color.BLUE, pixel(drawable));

        // After the last frame the first one comes back.
        shadowOf(getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        syncBackground();
        assertEquals(Color.RED, pixel(drawable));

        // Alpha set on the drawable holds for the frames that follow.
        drawable.setAlpha(0);
        shadowOf(getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        syncBackground();
        assertEquals(Color.TRANSPARENT, pixel(drawable));

        // Each new frame is invalidated on the main thread, as views require.
        shadowOf(getMainLooper()).idle();
        // The test thread is the main looper's thread, so each recorded thread must be this one.
        assertFalse(invalidatedOn.isEmpty());
        for (Thread thread : invalidatedOn) {
            assertSame(Thread.currentThread(), thread);
        }
    }

    @Test
    public void decodesInterlacedRowsInPlace() throws Exception {
        GifDecoder decoder = GifDecoder.obtain(write("interlaced.gif", INTERLACED));
        decoder.decode(new ByteArrayInputStream(INTERLACED));
        Bitmap frame = BitmapFactory.decodeFile(decoder.getFrameFile(0).getAbsolutePath());
        for (int y = 0; y < 8; y++) {
            // Rows are checked one by one, so placing stored row 1 on screen row 1 instead of row
            // 4 would fail.
            assertEquals("row " + y, Color.rgb(y * 30, 255 - y * 30, y * 10), frame.getPixel(0, y));
        }
    }

    @Test
    public void awaitReadyRejectsTheMainThread() {
        GifDrawable drawable = new GifDrawable(new File(dir, "none.gif").getPath());
        // Test methods run on the main looper's thread, which awaitReady must reject.
        assertThrows(IllegalStateException.class, () -> drawable.awaitReady(10));
    }

    @Test
    public void parseRemovesCacheFoldersOlderThanAWeek() throws Exception {
        long now = System.currentTimeMillis();
        File old = new File(GifDecoder.CACHE_DIR, "old");
        File recent = new File(GifDecoder.CACHE_DIR, "recent");
        // Both folders are made directly in the shared cache folder, and 8 days and 6 days fall on
        // either side of the one-week limit.
        assertTrue(old.mkdirs() && recent.mkdirs());
        assertTrue(new File(old, "0.png").createNewFile());
        assertTrue(old.setLastModified(now - 8 * 24 * 3600 * 1000L));
        assertTrue(recent.setLastModified(now - 6 * 24 * 3600 * 1000L));

        // Creating a drawable, even for a file that does not exist, is enough to start the pruning
        // on the background thread.
        new GifDrawable(new File(dir, "none.gif").getPath());
        syncBackground();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void missingFileLeavesNothingToDraw() throws Exception {
        GifDrawable drawable = new GifDrawable(new File(dir, "missing.gif").getPath());
        awaitReadyOffMain(drawable, 100);
        // For a missing file the drawable reports -1, which is Drawable's value for no intrinsic
        // size.
        assertEquals(-1, drawable.getIntrinsicWidth());
        assertEquals(-1, drawable.getIntrinsicHeight());
    }

    private String write(String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getPath();
    }

    private static void awaitReadyOffMain(GifDrawable drawable, long timeout) throws Exception {
        Thread thread = new Thread(() -> drawable.awaitReady(timeout));
        thread.start();
        thread.join();
    }

    /** Waits until the background thread has run everything that is due. */
    private static void syncBackground() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs its queue in time order on one thread, so this runnable runs only after
        // everything posted earlier and already due.
        AppUtils.getBackgroundHandler().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static int pixel(GifDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        // Pixel (1,1) lies inside the 4x4 frame, so it shows the current frame's colour with the
        // drawable's alpha applied.
        return bitmap.getPixel(1, 1);
    }
}
