/*
 * Starts one activity as a launch would, runs it to resumed and lets three seconds of main-looper
 * time pass, then reads back what it shows. The screen's decor view, and the latest dialog if it
 * is still showing, are walked for visible text and drawn into one PNG. launch is public and
 * static, so other tests reuse it to get the same startup. Between start and postCreate, launch
 * drains the services queued while the activity was created and started. Those services are then
 * created, started and bound before the activity resumes.
 */
package com.renratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a tap on its icon would, on Robolectric as the host: the launcher activity, or
 * the activity named by -Dactivity=..., with the services it starts. Then it prints what the screen
 * shows and writes target/screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to standard output, so the app's own log lines print
        // alongside the screen dump.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String name = System.getProperty("activity");
        // Without -Dactivity, the launcher query is limited to this app's package and the first
        // match is used; if the manifest declares no launcher activity, get(0) throws and the run
        // fails.
        if (name == null) {
            launch.setPackage(app.getPackageName());
            name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        }
        // Makes the intent explicit, so the activity receives an intent that still carries the
        // MAIN action and LAUNCHER category.
        launch.setClassName(app, name);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        ActivityController<? extends Activity> controller = launch(Class.forName(name).asSubclass(Activity.class), launch);
        // Runs every main-looper task, delayed ones included, that falls due within three seconds
        // of looper time, so posted work has finished before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Activity activity = controller.get();
        System.out.println("== Screen of " + activity.getClass().getSimpleName() + " ==");
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // getLatestDialog returns the most recently created dialog, even one already dismissed,
        // hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogView = null;
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog over it ==");
            dialogView = dialog.getWindow().getDecorView();
            printTexts(dialogView);
        }
        // The relative path is resolved against the working directory.
        writePng(screen, dialogView, new File("target/screen.png"));
    }

    /** Brings the activity to resumed, with the services that it starts on create. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) throws Exception {
        // Only create and start run here, so the services the activity starts in those steps are
        // queued but not yet running.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start();
        startServices();
        // The remaining steps bring the activity to resumed, visible and focused, after its
        // services exist.
        return controller.postCreate(null).resume().postResume().visible().windowFocusChanged(true);
    }

    /** Creates and starts each service that was started, and hands a bind to it its binder. */
    private static void startServices() throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Each service is taken once, and the loop ends when the queue is empty; a service started
        // from another service's onCreate or onStartCommand joins the queue and is handled in a
        // later round.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand receives flags 0 and startId 1.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            // Registers whatever onBind returned, null included, so a later bindService for this
            // component has it delivered.
            shadowApp.setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        }
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE skips its whole subtree. Any TextView
     * subclass with non-empty text is printed, for example "  Button: OK".
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writePng(View screen, View dialogView, File file) throws Exception {
        // The bitmap takes the decor view's size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialogView != null) {
            // Draws the dialog centred over the screen. For example, a 480x800 screen with a
            // 400x300 dialog translates by (40, 250).
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
