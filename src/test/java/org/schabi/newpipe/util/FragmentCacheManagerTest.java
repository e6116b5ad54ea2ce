/*
 * Robolectric tests for FragmentCacheManager over a bare activity's fragment manager, with
 * android.R.id.content as the container. The listener records each reported menu id in changes,
 * and setUp initializes the manager once, so each test starts on the home tab with one change
 * recorded.
 */
package org.schabi.newpipe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class FragmentCacheManagerTest {
    private final List<Integer> changes = new ArrayList<>();
    private FragmentManager fragmentManager;
    private FragmentCacheManager manager;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        fragmentManager = Robolectric.buildActivity(AppCompatActivity.class).setup().get()
                .getSupportFragmentManager();
        manager = new FragmentCacheManager(fragmentManager, android.R.id.content);
        manager.setOnFragmentChangeListener((id, fragment) -> changes.add(id));
        manager.initializeIfNeeded();
        // This commits the manager's pending transactions so that the tests read settled state.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSameTabAgainOrAnUnknownIdChangesNothing() {
        final Fragment home = manager.getCurrentFragment();
        manager.initializeIfNeeded();
        manager.showFragment(R.id.nav_home);
        manager.showFragment(12345);
        idle();
        // A repeat initialize, showing the current tab again and the unknown id 12345 all add
        // nothing beyond setUp's single entry, and no second fragment is created.
        assertEquals(List.of(R.id.nav_home), changes);
        assertSame(home, manager.getCurrentFragment());
        assertEquals(1, fragmentManager.getFragments().size());
    }

    @Test
    public void cleanupDropsADetachedCurrentTabAndRestoreFallsBackToHome() {
        final Fragment home = manager.getCurrentFragment();
        manager.showFragment(R.id.nav_store);
        idle();
        final Fragment store = manager.getCurrentFragment();
        // The store tab is detached behind the manager's back, so its current tab becomes invalid.
        fragmentManager.beginTransaction().detach(store).commitNow();

        manager.cleanupInvalidFragments();
        // -1 means that cleanup left no current tab.
        assertEquals(-1, manager.getCurrentMenuItemId());
        manager.restoreCurrentFragmentVisibility();
        idle();
        // With no current tab, restoring falls back to the home fragment and unhides it.
        assertSame(home, manager.getCurrentFragment());
        assertFalse(home.isHidden());

        manager.showFragment(R.id.nav_store);
        idle();
        // Because cleanup dropped the detached store fragment, showing the tab again builds a new
        // one.
        assertNotSame(store, manager.getCurrentFragment());
        assertTrue(manager.getCurrentFragment().isAdded());
    }
}
