package org.schabi.newpipe.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.schabi.newpipe.fragments.DownloadedFragment;
import org.schabi.newpipe.fragments.StoreFragment;
import org.schabi.newpipe.fragments.VidComboMainFragment;

import vidcombo.video.downloader.R;

/**
 * Manages fragment caching and switching for bottom navigation
 * Keeps fragments in memory to avoid recreating them on each switch
 * Validates fragment state to prevent "Fragment already added" errors
 */
public class FragmentCacheManager {
    
    private final FragmentManager fragmentManager;
    private final int containerId;
    /**
     * One fragment per menu item id. Switched-away fragments stay cached and hidden, not removed,
     * so each tab keeps its views and state.
     */
    private final Map<Integer, Fragment> fragmentCache;
    
    private Fragment currentFragment;
    /**
     * -1 means nothing is shown. initializeIfNeeded, restoreCurrentFragmentVisibility and the
     * reset paths all test for this value.
     */
    private int currentMenuItemId = -1; // Track current menu item
    private OnFragmentChangeListener fragmentChangeListener;
    
    public interface OnFragmentChangeListener {
        void onFragmentChanged(int menuItemId, Fragment fragment);
    }
    
    public FragmentCacheManager(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.fragmentCache = new HashMap<>();
    }
    
    public void setOnFragmentChangeListener(OnFragmentChangeListener listener) {
        this.fragmentChangeListener = listener;
    }
    
    /**
     * Initialize with the home fragment
     */
    public void initialize() {
        // Always initialize with home fragment
        showFragment(R.id.nav_home);
    }
    
    /**
     * Initialize only if not already initialized
     * This prevents double initialization issues
     */
    public void initializeIfNeeded() {
        // Either field being unset counts as uninitialized, so a reset done by cleanup or by
        // corrupted-state handling lets initialization run again.
        if (currentFragment == null || currentMenuItemId == -1) {
            initialize();
        }
    }
    
    /**
     * Show fragment for the given menu item ID
     */
    public void showFragment(int menuItemId) {
        Log.d("FragmentCacheManager", "showFragment() menuItemId=" + menuItemId);
        
        // Don't switch if already current
        if (currentMenuItemId == menuItemId && currentFragment != null) {
            // Selecting the current tab again commits nothing and does not notify the listener a
            // second time.
            Log.d("FragmentCacheManager", "Already showing fragment for menuItemId=" + menuItemId + ", skipping");
            return;
        }
        
        Fragment targetFragment = getOrCreateFragment(menuItemId);
        // An unknown id leaves the current fragment shown and all state unchanged.
        if (targetFragment == null) {
            Log.e("FragmentCacheManager", "Cannot create fragment for menuItemId=" + menuItemId);
            return;
        }
        
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        // Hide current fragment if exists
        if (currentFragment != null && currentFragment != targetFragment) {
            Log.d("FragmentCacheManager", "Hiding current fragment: " + currentFragment.getClass().getSimpleName());
            // Hiding rather than removing keeps the old fragment attached for the next switch
            // back.
            transaction.hide(currentFragment);
        }
        
        // Show target fragment
        if (!targetFragment.isAdded()) {
            Log.d("FragmentCacheManager", "Adding new fragment: " + targetFragment.getClass().getSimpleName());
            try {
                // The first display adds the fragment to the container; later displays only
                // un-hide it.
                transaction.add(containerId, targetFragment);
            } catch (IllegalStateException e) {
                Log.e("FragmentCacheManager", "Fragment already added error - this should not happen with validation", e);
                // If we still get this error, handle it gracefully
                handleCorruptedFragmentState(menuItemId);
                return;
            }
        } else {
            Log.d("FragmentCacheManager", "Showing existing fragment: " + targetFragment.getClass().getSimpleName());
            transaction.show(targetFragment);
        }
        
        // The fields are set before the commit, which only schedules the transaction. The listener
        // is therefore told before the fragment is actually attached.
        currentFragment = targetFragment;
        currentMenuItemId = menuItemId;
        
        // Use commitAllowingStateLoss to avoid exceptions when state is already saved
        transaction.commitAllowingStateLoss();
        
        // Notify listener
        if (fragmentChangeListener != null) {
            fragmentChangeListener.onFragmentChanged(menuItemId, targetFragment);
        }
        
        Log.d("FragmentCacheManager", "Fragment switch completed. Current: " + currentFragment.getClass().getSimpleName());
    }
    
    /**
     * Get cached fragment or create new one if not exists or invalid
     */
    private Fragment getOrCreateFragment(int menuItemId) {
        Fragment fragment = fragmentCache.get(menuItemId);
        
        // A null result for an unknown id is never cached, so every later call tries creation
        // again.
        if (fragment == null) {
            fragment = createFragmentByMenuId(menuItemId);
            if (fragment != null) {
                fragmentCache.put(menuItemId, fragment);
                Log.d("FragmentCacheManager", "Created and cached new fragment for menuItemId=" + menuItemId);
            }
        } else {
            // Validate cached fragment state
            if (!isFragmentValid(fragment)) {
                Log.w("FragmentCacheManager", "Cached fragment is in invalid state, recreating for menuItemId=" + menuItemId);
                // The stale instance is dropped from the cache only; it is not removed from the
                // FragmentManager here.
                fragmentCache.remove(menuItemId);
                fragment = createFragmentByMenuId(menuItemId);
                if (fragment != null) {
                    fragmentCache.put(menuItemId, fragment);
                    Log.d("FragmentCacheManager", "Recreated and cached fragment for menuItemId=" + menuItemId);
                }
            } else {
                Log.d("FragmentCacheManager", "Using cached fragment for menuItemId=" + menuItemId);
            }
        }
        
        return fragment;
    }
    
    /**
     * Check if a fragment is in a valid state for reuse
     */
    private boolean isFragmentValid(Fragment fragment) {
        if (fragment == null) {
            return false;
        }
        
        // Check if fragment is in removing state
        if (fragment.isRemoving() || fragment.isDetached()) {
            Log.d("FragmentCacheManager", "Fragment is removing or detached: " + fragment.getClass().getSimpleName());
            return false;
        }
        
        // Check if fragment is added but not in the expected container
        if (fragment.isAdded()) {
            // Check if it's in our container
            if (fragment.getId() != containerId) {
                Log.d("FragmentCacheManager", "Fragment is added but not in expected container: " + fragment.getClass().getSimpleName());
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Handle corrupted fragment state by cleaning up and recreating
     */
    private void handleCorruptedFragmentState(int menuItemId) {
        Log.w("FragmentCacheManager", "Handling corrupted fragment state for menuItemId=" + menuItemId);
        
        // Remove from cache
        fragmentCache.remove(menuItemId);
        
        // Reset current state if needed
        if (currentMenuItemId == menuItemId) {
            // The state is reset only if the failing id was the current one, so a failed switch
            // leaves the previous tab recorded as current.
            currentFragment = null;
            currentMenuItemId = -1;
        }
        
        // Try again with a fresh fragment - use a handler to delay the retry
        new Handler(Looper.getMainLooper()).post(() -> {
            // Posted so the retry runs after the current call returns. Because the cache entry is
            // gone, it builds a fresh instance.
            Log.d("FragmentCacheManager", "Retrying fragment navigation after state cleanup");
            showFragment(menuItemId);
        });
    }
    
    /**
     * Create fragment by menu item ID
     */
    private Fragment createFragmentByMenuId(int menuItemId) {
        // Each id maps to one fragment class. Any other id yields null, which showFragment treats
        // as "do nothing".
        switch (menuItemId) {
            case R.id.nav_home:
                return new VidComboMainFragment();
            
            case R.id.nav_downloads:
                return new DownloadedFragment();
                
            case R.id.nav_store:
                return new StoreFragment();
                
            default:
                Log.e("FragmentCacheManager", "Unknown menuItemId: " + menuItemId);
                return null;
        }
    }
    
    /**
     * Get current fragment
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }
    
    /**
     * Get current menu item ID
     */
    public int getCurrentMenuItemId() {
        return currentMenuItemId;
    }
    
    /**
     * Remove invalid fragments from the cache
     */
    public void cleanupInvalidFragments() {
        Log.d("FragmentCacheManager", "Cleaning up invalid fragments from cache");
        
        // Entries must be removed through the iterator; removing them through the map during
        // iteration throws ConcurrentModificationException.
        Iterator<Map.Entry<Integer, Fragment>> iterator = fragmentCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Fragment> entry = iterator.next();
            Fragment fragment = entry.getValue();
            
            if (!isFragmentValid(fragment)) {
                Log.d("FragmentCacheManager", "Removing invalid fragment from cache: " + fragment.getClass().getSimpleName());
                iterator.remove();
                
                // If this is the current fragment, reset state
                if (currentFragment == fragment) {
                    // Resetting to -1 lets initializeIfNeeded or restoreCurrentFragmentVisibility
                    // show home again.
                    currentFragment = null;
                    currentMenuItemId = -1;
                }
            }
        }
    }
    
    /**
     * Restore current fragment visibility
     */
    public void restoreCurrentFragmentVisibility() {
        // show() is only issued for a fragment that is already added.
        if (currentFragment != null && currentFragment.isAdded()) {
            Log.d("FragmentCacheManager", "Restoring visibility for current fragment: " + currentFragment.getClass().getSimpleName());
            
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            
            // Show the current fragment
            transaction.show(currentFragment);
            
            transaction.commitAllowingStateLoss();
        } else {
            Log.d("FragmentCacheManager", "No current fragment to restore or fragment not added");
            // If no current fragment, try to initialize with home
            if (currentMenuItemId == -1) {
                // This falls back to home only when nothing is current. A current fragment that is
                // not yet added is left alone.
                showFragment(R.id.nav_home);
            }
        }
    }
}
