/*
 * Checks that the opened Store shows its title in the action bar with the up arrow turned on, and
 * that pressing the home item finishes the activity.
 */
package org.schabi.newpipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    @Test
    public void showsTitleAndUpCloses() throws Exception {
        final StoreActivity activity = StoreTests.openStore();
        final ActionBar bar = activity.getSupportActionBar();
        assertEquals("VidCombo Store", bar.getTitle().toString());
        // Only the DISPLAY_HOME_AS_UP bit is tested, so other display options may be set as well.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
