/*
 * Drives the app's screens the way a user would. The helpers find visible text in view trees, lay
 * out RecyclerViews so their rows exist, search fragments at any nesting depth, start the activity
 * another one requested, and poll a condition while the main looper runs. Several helpers idle the
 * main looper before they look, so the results of posted messages are on screen. bindMediaService
 * has to run before anything binds to MediaService or AutoReadService, because it registers the
 * binders Robolectric will hand back.
 */
package com.taltedex.reader;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltedex.reader.service.AutoReadService;
import com.taltedex.reader.service.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as a user does: find what the screen shows, tap, wait for the app's threads. */
final class Ui {

    /** Binds MediaService (and the reader's AutoReadService) as the system does: Robolectric hands out no binder by itself. */
    static void bindMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        // For each of the two services, this creates an instance through Robolectric, takes its
        // onBind result and registers it for that intent's component, so a later bindService call
        // to that component receives this binder.
        for (Class<? extends Service> type : Arrays.asList(MediaService.class, AutoReadService.class)) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
    }

    /** A visible view showing the text, under root. */
    static View findText(View view, String text) {
        // The search is depth-first, and an invisible view ends it for its whole subtree, so text
        // under a GONE or INVISIBLE parent is never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares against any CharSequence, so styled text matches on its
        // characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        ShadowLooper.idleMainLooper();
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    static View row(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        // Lays the list out at 720 by 2000 before asking for the holder; only positions whose rows
        // fit in that area have a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Each fragment is checked before its children are searched, so the first match in the
     * manager's list order wins over fragments nested under later siblings.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Starts the activity that `from` asked for, as the system does (a permission request is passed over). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Skips started intents that have no component. The assertion then requires the first
        // explicit intent to name the expected class.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertTrue("expected " + type.getSimpleName() + " but got " + intent,
                intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the app's worker threads and delayed messages run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 300 rounds of a 50 ms sleep plus 200 ms of looper time: about 15 seconds of
        // real sleep and up to 60 seconds of looper time. The final assertion checks the condition
        // once more, so a timeout fails the test instead of returning quietly.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.call());
    }

    static File write(File file, String text) throws IOException {
        // Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
        // file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }
}
