package org.schabi.newpipe;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vidcombo.video.downloader.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    @Test
    public void opensWithAds() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertEquals("VidCombo Store", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.advertisement_recycler_view);
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
