package org.schabi.newpipe.fragments.list.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import vidcombo.video.downloader.R;

/**
 * The search page for one service: its field holds the query. Results need the stream extractor,
 * which is not part of this app.
 */
public class SearchFragment extends Fragment {
    private static final String KEY_SERVICE_ID = "key_service_id";
    private static final String KEY_SEARCH_STRING = "key_search_string";

    private EditText searchEditText;

    public static SearchFragment getInstance(final int serviceId, final String searchString) {
        final SearchFragment fragment = new SearchFragment();
        final Bundle args = new Bundle();
        args.putInt(KEY_SERVICE_ID, serviceId);
        args.putString(KEY_SEARCH_STRING, searchString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search, container, false);
        searchEditText = view.findViewById(R.id.search_edit_text);
        if (savedInstanceState == null) {
            searchEditText.setText(requireArguments().getString(KEY_SEARCH_STRING, ""));
        }
        return view;
    }

    @Nullable
    public EditText getSearchEditText() {
        return searchEditText;
    }
}
