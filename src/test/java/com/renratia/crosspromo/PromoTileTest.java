/*
 * Drives PromoTile against a fully started game activity. ShowPromoTile loads an image from a URL
 * on AsyncTask's serial executor, adds it as an ImageView to the Unity player and springs it to
 * the bottom-right corner. A tap is sent to Unity once, and HidePromoTile slides the tile down to
 * the container's bottom edge. Images are real single-colour PNGs in a temporary folder, addressed
 * by file: URLs. Native graphics mode makes decoding and drawing produce real pixels.
 * awaitDownloads and settle advance the background work and the main looper so the spring reaches
 * rest.
 */
package com.renratia.crosspromo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renratia.activity.RenraTiaNativeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoTileTest {
    /**
     * The exact Unity log line a tap produces.
     */
    private static final String TAP = "UnitySendMessage TocaGrowTool.OnPromoTap(OK)";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<RenraTiaNativeActivity> controller;
    private PromoTile promo;

    @Before
    public void startGame() {
        // setup runs the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(RenraTiaNativeActivity.class).setup();
        promo = new PromoTile(controller.get());
    }

    @Test
    public void showRefuseTapAndHide() throws Exception {
        promo.ShowPromoTile(png("promo.png", 40, 30, Color.RED));
        awaitDownloads();
        ImageView tile = tile();
        Bitmap shown = ((BitmapDrawable) tile.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // (20, 15) is the centre of the 40x30 image.
        assertEquals(Color.RED, shown.getPixel(20, 15));
        // Draws the view itself, checking that the image is drawn and not just attached.
        assertEquals("tile is drawn as the image", Color.RED, drawn(tile).getPixel(20, 15));
        ViewGroup container = (ViewGroup) tile.getParent();
        int w = container.getWidth(), h = container.getHeight();
        assertTrue("container has a size", w > 40 && h > 30);
        // The tile rests in the bottom-right corner; for a 480x800 container that is x 440, y 770.
        assertEquals(w - 40, tile.getX(), 0f);
        assertEquals(h - 30, tile.getY(), 0f);

        // A second show while the tile shows is refused: no download, nothing changes.
        int children = container.getChildCount();
        // A show while the tile is showing is refused.
        promo.ShowPromoTile(png("other.png", 20, 20, Color.BLUE));
        awaitDownloads();
        assertSame(shown, ((BitmapDrawable) tile.getDrawable()).getBitmap());
        assertEquals(children, container.getChildCount());
        assertEquals(h - 30, tile.getY(), 0f);

        // The guard reads the wall clock and starts at construction: wait past one second.
        Thread.sleep(1100);
        tile.performClick();
        // Two clicks in quick succession count as one tap; the second falls within the guard.
        tile.performClick();
        assertEquals(1, taps());

        promo.HidePromoTile();
        settle();
        // Hiding moves the tile's top to the container's bottom edge, out of view, and leaves x
        // where it was.
        assertEquals(h, tile.getY(), 0f);
        assertEquals(w - 40, tile.getX(), 0f);
    }

    @Test
    public void urlThatFailsToLoadShowsNothing() throws Exception {
        // A file: URL to a file that does not exist, so the load fails.
        promo.ShowPromoTile(new File(tmp.getRoot(), "missing.png").toURI().toString());
        awaitDownloads();
        ImageView tile = tile();
        // A failed load may leave no tile at all, or a tile with no image.
        assertTrue("no image shown", tile == null || tile.getDrawable() == null);

        // Nothing shows, so a later show is taken.
        promo.ShowPromoTile(png("promo.png", 40, 30, Color.RED));
        awaitDownloads();
        assertEquals(((View) tile().getParent()).getHeight() - 30, tile().getY(), 0f);
    }

    @Test
    public void preDrawBeforeLayoutWaitsForTheTileSize() throws Exception {
        promo.ShowPromoTile(png("promo.png", 40, 30, Color.RED));
        ImageView tile = tile();
        // One main-looper task at a time, up to the one that sets the image: no layout yet.
        for (int i = 0; i < 500 && tile.getDrawable() == null; i++) {
            // When the looper is idle, the download is still on its background thread, so sleep
            // briefly; the loop is bounded at 500 rounds.
            if (shadowOf(getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
        // A height of 0 shows that no layout pass has run yet.
        assertEquals("image set, not laid out yet", 0, tile.getHeight());
        // A pre-draw before layout must not place the tile at size 0; after settle it sits at its
        // final y.
        tile.getViewTreeObserver().dispatchOnPreDraw();
        settle();
        assertEquals(((View) tile.getParent()).getHeight() - 30, tile.getY(), 0f);
    }

    @Test
    public void hideAfterPauseStartsNoAnimation() throws Exception {
        promo.ShowPromoTile(png("promo.png", 40, 30, Color.RED));
        awaitDownloads();
        ImageView tile = tile();
        int h = ((View) tile.getParent()).getHeight();
        assertEquals(h - 30, tile.getY(), 0f);

        // Once the activity is paused, hiding starts no animation and the tile stays where it was.
        controller.pause();
        promo.HidePromoTile();
        settle();
        assertEquals(h - 30, tile.getY(), 0f);
    }

    /** Writes a real PNG of one colour and returns its file: URL. */
    private String png(String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Fails the test if the bitmap could not be encoded.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file.toURI().toString();
    }

    /**
     * Downloads run one at a time on AsyncTask's serial executor: once a marker queued behind them
     * runs, their results are posted. Idles the main looper in small steps until then (bounded),
     * then lets layout and the spring run.
     */
    private void awaitDownloads() throws Exception {
        CountDownLatch passed = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this marker runs only after every download
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(passed::countDown);
        // Waits up to 500 rounds of 10 ms, idling the main looper each round so posted results are
        // handled.
        for (int i = 0; i < 500 && !passed.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(getMainLooper()).idle();
        }
        // A non-zero count means the marker never ran within the bound.
        assertEquals("download finished", 0, passed.getCount());
        settle();
    }

    /** Runs layout and the spring's frames for 3 s of looper time, enough for it to rest. */
    private static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** What the tile draws on screen, over transparent black. */
    private static Bitmap drawn(View view) {
        // The bitmap takes the view's size, so a view that is not laid out, with width or height
        // 0, makes createBitmap throw.
        Bitmap out = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(out));
        return out;
    }

    private ImageView tile() {
        ViewGroup player = controller.get().getUnityPlayer();
        // Returns the first ImageView child of the Unity player, or null if there is none.
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof ImageView) {
                return (ImageView) player.getChildAt(i);
            }
        }
        return null;
    }

    private static long taps() {
        // Counts only exact tap messages.
        return ShadowLog.getLogsForTag("Unity").stream().filter(l -> TAP.equals(l.msg)).count();
    }
}
