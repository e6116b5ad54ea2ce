package org.schabi.newpipe.util;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.schabi.newpipe.fragments.AdvertisementDetailBottomSheet;
import org.schabi.newpipe.fragments.list.search.SearchBottomSheet;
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

    public static void openSearch(final FragmentActivity activity, final int serviceId,
                                  final String searchString) {
        SearchBottomSheet.newInstance(serviceId, searchString)
                .show(activity.getSupportFragmentManager(), "search_bottom_sheet");
    }

    public static void openSettings(final Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }
}
