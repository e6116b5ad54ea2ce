package org.schabi.newpipe.util;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.schabi.newpipe.fragments.AdvertisementDetailBottomSheet;
import org.schabi.newpipe.models.AdvertisementModel;
import org.schabi.newpipe.settings.SettingsActivity;

public final class NavigationHelper {
    private NavigationHelper() {
    }

    public static void openAdvertisementDetail(final FragmentActivity activity,
                                               final AdvertisementModel advertisement) {
        AdvertisementDetailBottomSheet.newInstance(advertisement)
                .show(activity.getSupportFragmentManager(), "advertisement_detail");
    }

    public static void openSettings(final Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }
}
