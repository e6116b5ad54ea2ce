package org.schabi.newpipe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class SocialChannelDialogTest {
    private final AppCompatActivity activity = DialogTestSupport.activity();

    @Test
    public void listsChannelsAndATapOpensOne() {
        final SocialChannelDialog dialog = SocialChannelDialog.newInstance();
        final RecyclerView list = DialogTestSupport.show(activity, dialog)
                .findViewById(R.id.channels_recycler_view);
        assertEquals(3, list.getChildCount());
        final View row = list.getChildAt(1);
        assertEquals("Facebook", ((TextView) row.findViewById(R.id.channel_name)).getText());
        assertEquals("News and updates",
                ((TextView) row.findViewById(R.id.channel_type)).getText());
        assertTrue(row.findViewById(R.id.channel_icon).getBackground()
                instanceof GradientDrawable);

        row.performClick();
        DialogTestSupport.idle();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://facebook.example/vidcombo", intent.getDataString());
        assertFalse(DialogTestSupport.isShowing(dialog));
    }

    @Test
    public void laterAndNeverShowAgainAreKept() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SocialChannelDialog dialog = SocialChannelDialog.newInstance();
        DialogTestSupport.click(DialogTestSupport.show(activity, dialog), R.id.later_button);
        assertFalse(DialogTestSupport.isShowing(dialog));
        assertTrue(prefs.getLong("social_channels_last_shown", 0) > 0);
        assertFalse(prefs.getBoolean("social_channels_never_show", false));

        dialog = SocialChannelDialog.newInstance();
        DialogTestSupport.click(DialogTestSupport.show(activity, dialog), R.id.never_show_button);
        assertFalse(DialogTestSupport.isShowing(dialog));
        assertTrue(prefs.getBoolean("social_channels_never_show", false));
    }
}
