package org.schabi.newpipe.local.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import org.schabi.newpipe.BaseFragment;

import vidcombo.video.downloader.R;

/**
 * The subscriptions' new videos. The list needs the video site and a local database, which are not
 * part of this app, so the page stays empty.
 */
public class FeedFragment extends BaseFragment {
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty_page, container, false);
    }
}
