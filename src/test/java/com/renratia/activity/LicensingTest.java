/*
 * Tests the licence check run when RenraTiaMainActivity starts. By default a progress dialog is
 * shown, then an "App not licensed" alert whose Buy button opens the store page and whose Quit
 * button finishes the activity. If the meta-data key "com.renratia.licensing.classname" names a
 * class, that manager runs instead and logs under "PartnerLicense". A name that loads no class
 * falls back to the default check.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.renratia.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {

    @Test
    public void refusedCheckShowsProgressThenUnlicensedDialogWhoseButtonsWork() throws Exception {
        RenraTiaMainActivity activity = AppStart.launch(RenraTiaMainActivity.class, null).get();
        // Lets the check's result, posted to the main looper, run and replace the progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog shown is the progress dialog, which must be closed by now.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        assertEquals("App not licensed", shadowOf(dialog).getTitle().toString());
        assertEquals("This app could not be verified as bought from the store.", shadowOf(dialog).getMessage().toString());
        assertEquals("Buy", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Quit", dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        // No neutral button is given, so it is not shown.
        assertFalse(dialog.getButton(Dialog.BUTTON_NEUTRAL).isShown());

        // Buy opens the store page but leaves the activity running, so Quit can still be pressed
        // afterwards.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store link carries this app's package as the id.
        assertEquals(Uri.parse("http://market.android.com/details?id=com.renratia"), market.getData());
        assertFalse(activity.isFinishing());

        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partnerManagerNamedInMetaDataRunsInsteadOfThePlayCheck() throws Exception {
        // Set before launch, because the name is looked up while the activity starts.
        setPartnerClass("com.renratia.partner.RefusingPartnerLicenseManager");
        ActivityController<RenraTiaMainActivity> controller = AppStart.launch(RenraTiaMainActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("licence check refused for " + RenraTiaMainActivity.class.getName(), lastPartnerLog());
        // The partner manager replaces the default check, so no dialog appears and no activity
        // starts.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Destroying the activity makes the manager log that the check ended.
        controller.destroy();
        assertEquals("check ended for " + RenraTiaMainActivity.class.getName(), lastPartnerLog());
    }

    @Test
    public void partnerNameOfNoClassFallsBackToThePlayCheck() throws Exception {
        setPartnerClass("com.renratia.partner.NoSuchManager");
        AppStart.launch(RenraTiaMainActivity.class, null);

        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // A failed class lookup leaves no log under "PartnerLicense", and the default progress
        // dialog shows.
        assertTrue(ShadowLog.getLogsForTag("PartnerLicense").isEmpty());
    }

    private static void setPartnerClass(String className) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.renratia.licensing.classname", className);
        // Replaces the meta-data bundle in the shadow package manager's record for this app, which
        // the app reads when it looks up meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    private static String lastPartnerLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PartnerLicense");
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        // Each partner line checked must be logged at INFO.
        assertEquals(Log.INFO, last.type);
        return last.msg;
    }
}
