/*
 * Each test builds RenraTiaNativeActivity created and started but not resumed, then drives it
 * through the controller or direct calls. It checks what reaches lifecycle listeners, the
 * back-button listener, the activity observer and the Unity player. Unity calls are read back as
 * log messages under tag "Unity". A test records the log count before the step it checks and
 * compares only the calls made after that count.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The game activity started directly; the Unity stand-in logs each call under tag "Unity". */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<RenraTiaNativeActivity> controller;
    private RenraTiaNativeActivity activity;

    @Before
    public void setUp() {
        // Stops at start, so each test chooses when to resume.
        controller = Robolectric.buildActivity(RenraTiaNativeActivity.class).create().start();
        activity = controller.get();
    }

    /** Unity calls logged from index {@code from} on. */
    private static List<String> unityCalls(int from) {
        List<String> all = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
        // from must not exceed the log size, or subList throws.
        return all.subList(from, all.size());
    }

    @Test
    public void lifecycleListenersHearResumePauseAndDestroyInOrder() {
        List<String> events = new ArrayList<>();
        activity.addLifecycleEventListener(new RenraTiaNativeActivity.LifecycleEventListener() {
            @Override public void onActivityResume() { events.add("resume"); }
            @Override public void onActivityPause() { events.add("pause"); }
            @Override public void onActivityDestroy() { events.add("destroy"); }
        });

        // The listener has only resume, pause and destroy callbacks, so stop adds nothing to the
        // list.
        controller.resume().pause().stop().destroy();

        assertEquals(List.of("resume", "pause", "destroy"), events);
    }

    @Test
    public void backKeyReachesUnityOnlyWhenTheBackListenerDoesNotConsumeIt() {
        controller.resume();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The count is taken after resume, so calls made during resume are excluded.
        int from = unityCalls(0).size();

        // A listener returning true consumes the key: onKeyUp returns true and Unity receives
        // nothing.
        activity.setBackButtonListener(() -> true);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertEquals(List.of(), unityCalls(from));

        // When the listener declines, the key is forwarded and logged with its code, 4 for
        // KEYCODE_BACK.
        activity.setBackButtonListener(() -> false);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, up);
        assertEquals(List.of("onKeyUp " + KeyEvent.KEYCODE_BACK), unityCalls(from));
    }

    @Test
    public void pauseUnityKeepsUnityPausedAcrossPauseAndResumeUntilResumeUnity() {
        controller.resume();
        int from = unityCalls(0).size();

        // After pauseUnity, an activity pause and resume must not resume Unity.
        activity.pauseUnity();
        controller.pause().resume();
        assertFalse(unityCalls(from).contains("resume"));

        activity.resumeUnity();
        List<String> calls = unityCalls(from);
        // resumeUnity lifts the hold, so "resume" is the last call logged.
        assertEquals("resume", calls.get(calls.size() - 1));
    }

    @Test
    public void activityResultReachesTheObserver() {
        controller.resume();
        List<Object> seen = new ArrayList<>();
        // The observer is called with the activity, request code, result code and result intent.
        activity.setActivityObserver((a, requestCode, resultCode, data) ->
                seen.addAll(List.of(a, requestCode, resultCode, data.getStringExtra("picked"))));
        Intent request = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(request, 7);

        // Delivers the result through onActivityResult as if the picked activity had returned.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("picked", "photo"));

        assertSame(activity, seen.get(0));
        assertEquals(List.of(7, Activity.RESULT_OK, "photo"), seen.subList(1, 4));
    }

    @Test
    public void onPauseTheSessionJustEndedReachesUnityBeforeUnityPauses() {
        controller.resume();
        // Five seconds of looper time pass while resumed, so the session length is 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int from = unityCalls(0).size();

        controller.pause();

        // The tracked session is sent to Unity first, and only then is Unity paused.
        assertEquals(List.of("UnitySendMessage Tracker.OnSessionTracked(5000)", "pause"), unityCalls(from));
    }
}
