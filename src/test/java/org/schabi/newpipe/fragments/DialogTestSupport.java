/*
 * Helpers for dialog-fragment tests. They show a DialogFragment on a plain Robolectric
 * AppCompatActivity and run the main looper after each step, so callers can read the dialog's
 * views at once.
 */
package org.schabi.newpipe.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Shows a dialog fragment the way Android does and waits for background work to reach views. */
final class DialogTestSupport {
    private DialogTestSupport() {
    }

    static AppCompatActivity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    static View show(final AppCompatActivity activity, final DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        idle();
        // The dialog exists only after the show transaction has run, which the idle above ensures;
        // its decor view is the root for findViewById.
        return dialog.getDialog().getWindow().getDecorView();
    }

    static void click(final View root, final int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static boolean isShowing(final DialogFragment dialog) {
        return dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike StoreTests.waitFor, this returns silently on timeout and leaves any check to the
     * caller.
     */
    static void idleUntil(final BooleanSupplier done) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
    }
}
