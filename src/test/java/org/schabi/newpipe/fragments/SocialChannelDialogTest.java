/*
 * Checks the social-channel dialog: its list rows, the link a tapped row opens, the fallback
 * colour for a colour string that cannot be parsed, and the preferences written by its later and
 * never-show buttons. Each test shows a fresh dialog on a Robolectric activity and reads the views
 * and recorded intents afterwards.
 */
package org.schabi.newpipe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.schabi.newpipe.util.SocialChannelManager;

import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class SocialChannelDialogTest {
    private final AppCompatActivity activity = DialogTestSupport.activity();

    @Test
    public void listsChannelsAndATapOpensOne() {
        final SocialChannelDialog dialog = SocialChannelDialog.newInstance();
        final RecyclerView list = DialogTestSupport.show(activity, dialog)
                .findViewById(R.id.channels_recycler_view);
        // Three channels are expected, and the second row is checked for its name, its type label
        // and a shape-drawn icon background.
        assertEquals(3, list.getChildCount());
        final View row = list.getChildAt(1);
        assertEquals("Facebook", ((TextView) row.findViewById(R.id.channel_name)).getText());
        assertEquals("News and updates",
                ((TextView) row.findViewById(R.id.channel_type)).getText());
        assertTrue(row.findViewById(R.id.channel_icon).getBackground()
                instanceof GradientDrawable);

        row.performClick();
        // Runs pending main-looper work before reading the activity the click started.
        DialogTestSupport.idle();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://facebook.example/vidcombo", intent.getDataString());
        assertFalse(DialogTestSupport.isShowing(dialog));
    }

    @Test
    public void aColourThatCannotBeReadGivesTheDefaultBlue() {
        // The callback is registered before the dialog is shown, so it fires for it, and false
        // leaves out child fragments. onFragmentCreated runs after the fragment's own onCreate, so
        // its private config field is already filled and can be edited before the rows are bound.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentCreated(@NonNull FragmentManager fm,
                                                  @NonNull Fragment f, Bundle state) {
                        final SocialChannelManager.SocialChannelsConfig config =
                                ReflectionHelpers.getField(f, "config");
                        // Color.parseColor rejects a three-digit hex string because it takes only
                        // six or eight digits, so this entry must fall back.
                        config.channels.get(0).color = "#FFF";
                    }
                }, false);
        final RecyclerView list = DialogTestSupport.show(activity,
                SocialChannelDialog.newInstance()).findViewById(R.id.channels_recycler_view);
        // The edited first row gets the fallback while the second keeps its own colour, showing
        // that only the bad entry is replaced.
        assertEquals(Color.parseColor("#2196F3"), ((GradientDrawable) list.getChildAt(0)
                .findViewById(R.id.channel_icon).getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#1877F2"), ((GradientDrawable) list.getChildAt(1)
                .findViewById(R.id.channel_icon).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void laterAndNeverShowAgainAreKept() {
        // Both dialogs in this test share these preferences, so the never-show step starts from
        // the state the later step left.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SocialChannelDialog dialog = SocialChannelDialog.newInstance();
        DialogTestSupport.click(DialogTestSupport.show(activity, dialog), R.id.later_button);
        assertFalse(DialogTestSupport.isShowing(dialog));
        // Later stores a last-shown time above zero and leaves the never-show flag unset.
        assertTrue(prefs.getLong("social_channels_last_shown", 0) > 0);
        assertFalse(prefs.getBoolean("social_channels_never_show", false));

        dialog = SocialChannelDialog.newInstance();
        DialogTestSupport.click(DialogTestSupport.show(activity, dialog), R.id.never_show_button);
        assertFalse(DialogTestSupport.isShowing(dialog));
        assertTrue(prefs.getBoolean("social_channels_never_show", false));
    }
}
