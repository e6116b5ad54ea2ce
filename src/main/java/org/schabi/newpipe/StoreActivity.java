/*
 * Hosts a single StoreFragment under an action bar titled "VidCombo Store", whose Up arrow closes
 * the screen; the fragment is added only on first creation.
 */
package org.schabi.newpipe;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.schabi.newpipe.fragments.StoreFragment;
import org.schabi.newpipe.util.ThemeHelper;

import vidcombo.video.downloader.R;

/**
 * 商店Activity，用于处理商店Fragment的显示
 */
public class StoreActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        ThemeHelper.setTheme(this);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_store);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("VidCombo Store");
        }

        // 如果是首次创建，添加商店Fragment
        if (savedInstanceState == null) {
            // On recreation the FragmentManager restores the earlier StoreFragment itself, so
            // replacing it again would throw that restored instance away for a fresh one.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_holder, new StoreFragment())
                .commit();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Up arrow arrives as android.R.id.home and simply finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
