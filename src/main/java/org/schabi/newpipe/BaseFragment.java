package org.schabi.newpipe;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens: keeps the hosting activity and hands the created view to initViews.
 */
public abstract class BaseFragment extends Fragment {
    protected AppCompatActivity activity;
    private String title;

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onViewCreated(@NonNull final View rootView,
                              @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        initViews(rootView, savedInstanceState);
    }

    protected void initViews(final View rootView, final Bundle savedInstanceState) {
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && title != null) {
            setTitle(title);
        }
    }

    /** Sets the action bar's title, and sets it again each time this hidden tab is shown. */
    public void setTitle(final String title) {
        this.title = title;
        final ActionBar actionBar = activity != null ? activity.getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
