/*
 * Tests two jobs of RenraTiaMainActivity directly. copyPlayerPrefs moves saved values from the
 * SharedPreferences file named after the game activity class into the file named after the
 * package. startGameActivity hands off to the game activity.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The launcher's own jobs; tests begin behind the licence check (the stand-in always refuses). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The old preferences file is named by the game activity's fully qualified class name.
     */
    private static final String OLD_FILE = RenraTiaNativeActivity.class.getName();

    @Test
    public void copyPlayerPrefsCopiesIntFloatAndStringOnlyWhileTheNewFileIsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences old = context.getSharedPreferences(OLD_FILE, Context.MODE_PRIVATE);
        // commit writes synchronously, so the copy sees these values.
        old.edit().putInt("level", 7).putFloat("volume", 0.5f).putString("name", "Ada")
                .putBoolean("muted", true).commit();
        SharedPreferences current = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // The copy fills the package-named file shown above, which starts empty.
        RenraTiaMainActivity.copyPlayerPrefs(context, OLD_FILE);

        // The Boolean is dropped.
        assertEquals(Map.of("level", 7, "volume", 0.5f, "name", "Ada"), current.getAll());

        // The new file has values now, so a later copy changes nothing.
        old.edit().putInt("level", 8).putString("extra", "x").commit();
        // "level" is now 8 and "extra" is new in the old file; neither may appear, because the
        // target is no longer empty.
        RenraTiaMainActivity.copyPlayerPrefs(context, OLD_FILE);
        assertEquals(Map.of("level", 7, "volume", 0.5f, "name", "Ada"), current.getAll());
    }

    @Test
    public void startGameActivityOpensTheGameWithTheLaunchExtrasAndFinishes() {
        // The extra must be carried over to the game activity unchanged.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("deeplink", "level/3");
        RenraTiaMainActivity launcher =
                Robolectric.buildActivity(RenraTiaMainActivity.class, launch).create().get();
        assertFalse(launcher.isFinishing());

        launcher.startGameActivity();

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RenraTiaNativeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("level/3", started.getStringExtra("deeplink"));
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        // Masking checks that both flags are set while allowing any others.
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(launcher.isFinishing());
    }
}
