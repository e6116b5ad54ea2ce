/*
 * Before the activity starts, the download service is created and its binder registered, so
 * binding from the app reaches this instance. Each tab then gets real time and main-looper time to
 * settle before the action bar title and the fragment container are printed. print writes an
 * outline: fields by hint, buttons by text, TextViews with text as they read, and ViewGroups
 * through their children, with hidden subtrees left out.
 */
package org.schabi.newpipe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import us.shandian.giga.service.DownloadManagerService;
import vidcombo.video.downloader.R;

/**
 * The app's start on this machine, where Robolectric plays Android: the launcher intent opens
 * MainActivity, then each tab of the bottom bar is selected and what it shows is printed.
 * Run: mvn -q test -Dtest=AppStart (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        // The image library's provider is created by hand before any screen of the app loads
        // images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        final DownloadManagerService service =
                Robolectric.buildService(DownloadManagerService.class).create().get();
        // A bind to this component now returns this service's binder, so the activity gets this
        // service's DownloadManager.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadManagerService.class), service.onBind(null));
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(
                app.getPackageName());
        final MainActivity activity = (MainActivity) Robolectric.buildActivity(
                MainActivity.class, launch).setup().visible().get();
        final BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        for (int i = 0; i < bar.getMenu().size(); i++) {
            final MenuItem item = bar.getMenu().getItem(i);
            bar.setSelectedItemId(item.getItemId());
            // Twenty rounds of 50 ms of real sleep plus 50 ms of looper time: the sleep lets
            // background threads run, and idleFor runs the main-thread work they posted.
            for (int wait = 0; wait < 20; wait++) { // the Store loads its ads in the background
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            System.out.println("== " + item.getTitle() + " tab (action bar: "
                    + activity.getSupportActionBar().getTitle() + ")");
            print(activity.findViewById(R.id.fragment_container), "  ");
        }
    }

    private static void print(final View view, final String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are both TextViews, so they must be checked before the plain
        // TextView branch or they would print as bare text.
        if (view instanceof EditText) {
            System.out.println(indent + "[field: " + ((EditText) view).getHint() + "]");
        } else if (view instanceof Button) {
            System.out.println(indent + "[button: " + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children keep the same indent, so the outline stays flat.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
