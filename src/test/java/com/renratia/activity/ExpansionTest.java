/*
 * Covers RenraTiaMainActivity's expansion-file handling. With no main OBB file, it shows a
 * download screen with a text view and a TBProgressBar, and download callbacks drive the bar. On
 * completion it starts the game activity and finishes. With the file present, no download views
 * are set. AppStart.launch is used so that services started during create are run before resume.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.renratia.AppStart;
import com.renratia.view.TBProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {

    @Test
    public void missingFileShowsDownloadScreenWithTheServiceState() throws Exception {
        RenraTiaMainActivity activity = AppStart.launch(RenraTiaMainActivity.class, null).get();
        // Lets main-looper work posted during startup run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = activity.findViewById(id("downloadingTextView"));
        // The message reflects the state reported by the download service that launch ran before
        // resume.
        assertEquals("Download failed because you may not have bought this app", text.getText().toString());
        assertNotNull(activity.findViewById(id("downloadingProgress")));
        // Every log line under "ExpansionActivity" must be below ERROR; the message is shown if
        // one is not.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExpansionActivity")) {
            assertTrue(item.msg, item.type < android.util.Log.ERROR);
        }
    }

    @Test
    public void progressAndCompletionDriveTheBarAndStartTheGame() throws Exception {
        RenraTiaMainActivity activity = AppStart.launch(RenraTiaMainActivity.class, null).get();
        TBProgressBar bar = activity.findViewById(id("downloadingProgress"));
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallProgress = 50;
        // 50 of 200 is a quarter, so the bar, which holds a percentage, should read 25.
        progress.mOverallTotal = 200;

        activity.onDownloadProgress(progress);
        assertEquals(25, bar.getProgress());

        // Completion sets the bar to 100, starts RenraTiaNativeActivity and finishes the launcher.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(100, bar.getProgress());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(RenraTiaNativeActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void presentMainExpansionFileSetsNoDownloadScreen() throws Exception {
        // External storage must report mounted for the file under it to be found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia");
        assertTrue(obbDir.mkdirs());
        // The name follows main.<version>.<package>.obb with version 1; the test passes only if
        // that matches what the activity looks for.
        assertTrue(new File(obbDir, "main.1.com.renratia.obb").createNewFile());

        RenraTiaMainActivity activity = AppStart.launch(RenraTiaMainActivity.class, null).get();

        assertNull(activity.findViewById(id("downloadingTextView")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static int id(String name) {
        // getIdentifier returns 0 when the app has no id of that name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.renratia");
    }
}
