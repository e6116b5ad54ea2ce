package org.schabi.newpipe.fragments.list.kiosk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import org.schabi.newpipe.BaseFragment;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

import vidcombo.video.downloader.R;

/**
 * A service's kiosk page (e.g. "Trending"). Its list needs the stream extractor, which is not part
 * of this app, so the page stays empty.
 */
public class KioskFragment extends BaseFragment {

    public static KioskFragment getInstance(final int serviceId, final String kioskId)
            throws ExtractionException {
        final KioskFragment fragment = new KioskFragment();
        final Bundle args = new Bundle();
        args.putInt("service_id", serviceId);
        args.putString("kiosk_id", kioskId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty_page, container, false);
    }
}
