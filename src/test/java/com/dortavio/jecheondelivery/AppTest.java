/*
 * Base for the app's Robolectric tests. Before each test it puts the static app state, which
 * outlives a single test, back to its start values. It also gives the tests helpers to drain
 * started intents, register other apps' activities and filters, and pump the main looper while
 * background work finishes.
 */
package com.dortavio.jecheondelivery;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import app.startup.AppState;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's statics back at their start values, and what the tests of its screens share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void resetAppState() {
        // Each static goes back to what a fresh process holds, so a test that changes one leaves
        // no trace in the next; permissionGranted starts as true.
        AppState.introFinished = false;
        AppState.permissionGranted = true;
        AppState.pageUrl = null;
        AppState.popupOpen = false;
        AppState.filePathCallback = null;
        AppState.lastBackPressedTime = 0;
        AppState.latitude = 0;
        AppState.longitude = 0;
        // Null means no token failure is injected; tests that set an IOException rely on this to
        // undo it.
        FirebaseInstanceId.unavailable = null;
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }

    /** The intents started since the last call, oldest first. */
    static List<Intent> startedIntents() {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes and returns the newest intent first, so inserting each at
        // index 0 restores start order; afterwards the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(0, intent);
        }
        return intents;
    }

    /** The started intent for that activity class, if one was started since the last call. */
    static Intent started(Class<?> activity) {
        // All started intents are drained, not just the match, and the oldest matching one is
        // returned.
        for (Intent intent : startedIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Installs another app's activity that takes intents matching the filter. */
    static void install(String packageName, IntentFilter filter) throws PackageManager.NameNotFoundException {
        // The component is always named packageName + ".Main"; installing the same package again
        // adds another filter to that one activity.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** A filter for links of that scheme, as a browser or another app declares it. */
    static IntentFilter viewing(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit view intents carry the DEFAULT category and may carry BROWSABLE; a filter must
        // hold every category of the intent to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        return filter;
    }

    /** Runs the main looper until done, waiting up to 5 s for other threads (HTTP) to post to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass runs the due main-looper tasks, checks done, then sleeps 10 ms; a reply posted
        // by an HTTP thread after 300 ms is picked up around the thirtieth pass.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        // Reached only when done stayed false for the full five seconds.
        throw new AssertionError("timed out");
    }
}
