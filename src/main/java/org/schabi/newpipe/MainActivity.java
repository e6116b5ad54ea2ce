package org.schabi.newpipe;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.schabi.newpipe.util.FragmentCacheManager;
import org.schabi.newpipe.util.ServiceLocator;
import org.schabi.newpipe.util.ThemeHelper;

import vidcombo.video.downloader.R;

/**
 * The app's start: Home, Downloads and Store behind a bottom bar, each tab's fragment kept by
 * FragmentCacheManager.
 */
public class MainActivity extends AppCompatActivity {
    private FragmentCacheManager fragmentCacheManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ThemeHelper.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fragmentCacheManager = new FragmentCacheManager(getSupportFragmentManager(),
                R.id.fragment_container);
        fragmentCacheManager.initializeIfNeeded();

        final BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnItemSelectedListener(item -> {
            // A tab shows the app's name unless its fragment sets its own title when shown.
            getSupportActionBar().setTitle(R.string.app_name);
            fragmentCacheManager.showFragment(item.getItemId());
            return true;
        });

        // The Downloads tab gets the download service through ServiceLocator.
        ServiceLocator.getInstance().bindDownloadService(this);
    }

    /** Called when the search sheet closes: the current tab is shown again. */
    public void restoreVideoDetailOverlay() {
        fragmentCacheManager.restoreCurrentFragmentVisibility();
    }
}
