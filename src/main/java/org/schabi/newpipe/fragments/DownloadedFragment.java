/*
 * Shows the download missions held by a download service as a filterable list, with menu and swipe
 * actions to pause, start, sort, refresh and clear them. The service binder comes either at once
 * from ServiceLocator in initViews or later through serviceCallback, which is registered in
 * onStart and removed in onStop. Both paths end in setupAdapter, which builds the MissionAdapter
 * and attaches it as a mission event listener. onPause detaches the adapter and turns service
 * notifications back on, and onResume reattaches it and turns them off, forcing a full update if a
 * pause came in between. Tabs set a one-character filter for the adapter, and a mission picked for
 * recovery is held until the save-as picker returns.
 */
package org.schabi.newpipe.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.nononsenseapps.filepicker.Utils;

import java.io.IOException;

import org.schabi.newpipe.BaseFragment;
import org.schabi.newpipe.settings.NewPipeSettings;
import org.schabi.newpipe.settings.SettingsActivity;
import org.schabi.newpipe.streams.io.NoFileManagerSafeGuard;
import org.schabi.newpipe.streams.io.StoredFileHelper;
import org.schabi.newpipe.util.FilePickerActivityHelper;
import org.schabi.newpipe.util.ServiceLocator;
import org.schabi.newpipe.util.ToastUtil;

import us.shandian.giga.get.DownloadMission;
import us.shandian.giga.service.DownloadManager;
import us.shandian.giga.service.DownloadManagerService.DownloadManagerBinder;
import us.shandian.giga.ui.adapter.MissionAdapter;

import vidcombo.video.downloader.R;

public class DownloadedFragment extends BaseFragment {
    private SharedPreferences mPrefs;
    private Context mContext;
    /**
     * Set by initViews or serviceCallback and reset on disconnect or in onDestroy, so callers
     * check it for null before use.
     */
    private DownloadManagerBinder mBinder;
    /**
     * Stays null until setupAdapter finds a binder, a context and a view all present; onDestroy
     * resets it.
     */
    private MissionAdapter mAdapter;
    private LinearLayoutManager mLinearManager;

    private RecyclerView mList;
    private View mEmpty;
    /**
     * These three menu items are captured in onPrepareOptionsMenu and handed to the adapter;
     * setAdapterButtons does nothing until all three are set.
     */
    private MenuItem mClear = null;
    private MenuItem mStart = null;
    private MenuItem mPause = null;
    /**
     * Set in onPause when an adapter exists and consumed once in onResume, because the adapter
     * gets no mission events while it is detached.
     */
    private boolean mForceUpdate;
    private TabLayout mTabLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    
    // Toggle elements
    private View mDownloadsContainer;
    private View mPlaylistsContainer;
    /**
     * Tabs set '*' for all, 'v' for videos and 'a' for audio; the same value is passed to the
     * adapter and chooses the empty-state text.
     */
    private char mCurrentFilter = '*'; // Default to show all

    // Mission waiting for a new storage location chosen by the user
    private DownloadMission unsafeMissionTarget = null;

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created; the picker result goes to requestDownloadSaveAsResult.
     */
    private final ActivityResultLauncher<Intent> requestDownloadSaveAsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> requestDownloadSaveAsResult(result)
            );


    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        
        setTitle("Downloaded");
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // May be null if the fragment is not attached, in which case setupAdapter refuses to build
        // the adapter.
        mContext = getContext();

        setupCustomHeader(rootView);

        mEmpty = rootView.findViewById(R.id.list_empty_view);
        mList = rootView.findViewById(R.id.mission_recycler);
        
        // Initialize SwipeRefreshLayout
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        
        // Toggle views
        mDownloadsContainer = rootView.findViewById(R.id.downloads_container);
        mPlaylistsContainer = rootView.findViewById(R.id.playlists_container);
        
        // Setup tabs
        setupTabs(rootView);
        
        mLinearManager = new LinearLayoutManager(getActivity());
        mList.setLayoutManager(mLinearManager);

        // Setup SwipeRefreshLayout
        setupSwipeRefresh();

        // Use ServiceLocator to get download service
        DownloadManagerBinder binder = ServiceLocator.getInstance().getDownloadService();
        // If ServiceLocator already holds a binder the adapter is built now; otherwise the empty
        // view stays visible and onServiceReady builds it later.
        if (binder != null) {
            Log.d("DownloadedFragment", "Service already available, setting up adapter immediately");
            this.mBinder = binder;
            setupAdapter();
        } else {
            mEmpty.setVisibility(View.VISIBLE);
            Log.d("DownloadedFragment", "Service not ready yet, registering callback");
        }
            }

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
            // fragment.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
                super.onCreateOptionsMenu(menu, inflater);

                inflater.inflate(R.menu.download_menu, menu);
       }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
                return inflater.inflate(R.layout.fragment_downloaded, container, false);
        }

        @Override
        public void onDestroy(){
                super.onDestroy();

                // The adapter is removed as a listener before it is destroyed, so the service
                // stops sending events to it; the nulls make a repeated call do nothing.
                if (mBinder != null && mAdapter != null) {
                    mBinder.removeMissionEventListener(mAdapter);
                    mAdapter.onDestroy();

                    // Binding is managed by ServiceLocator
                    mBinder = null;
                    mAdapter = null;
                }}

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Each handled item yields true to consume the click; any other id goes to the
            // superclass.
            return switch (item.getItemId()) {
                case R.id.clear_list -> {
                    showClearDownloadHistoryPrompt();
                    yield true;
                }
                // Pausing is followed by refreshMissionItems so the rows show the paused state;
                // starting relies on the adapter's listener instead.
                case R.id.pause_downloads -> {
                    if (mBinder != null) {
                        mBinder.getDownloadManager().pauseAllMissions(false);
                        mAdapter.refreshMissionItems();
                    }
                    yield true;
                }
                case R.id.start_downloads -> {
                    if (mBinder != null) {
                        mBinder.getDownloadManager().startAllMissions();
                    }
                    yield true;
                }
                case R.id.settings -> {
                    openDownloadSettings();
                    yield true;
                }
                case R.id.refresh_downloads -> {
                    refreshDownloads();
                    yield true;
                }
                // The three sort ids share one branch; sortDownloads maps the id to a
                // DownloadManager sort constant.
                case R.id.sort_by_date, R.id.sort_by_name, R.id.sort_by_size -> {
                    sortDownloads(item.getItemId());
                    yield true;
                }
                default -> super.onOptionsItemSelected(item);
            };
        }

        @Override
        public void onPause() {
                super.onPause();

                // While paused the adapter is not a listener, so mForceUpdate makes onResume catch
                // up on changes it missed.
                if (mAdapter != null) {
                    mForceUpdate = true;

                    if (mBinder != null) mBinder.removeMissionEventListener(mAdapter);
                    mAdapter.onPaused();
                }

                // Service notifications are on while this screen is not showing; onResume turns
                // them off again.
                if (mBinder != null) mBinder.enableNotifications(true);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            // The items are looked up on every prepare; if the adapter is not built yet,
            // setupAdapter hands them over later through setAdapterButtons.
            mClear = menu.findItem(R.id.clear_list);
            mStart = menu.findItem(R.id.start_downloads);
            mPause = menu.findItem(R.id.pause_downloads);

            if (mAdapter != null) setAdapterButtons();

            super.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onResume() {
                super.onResume();
                if (mAdapter != null) {
                    mAdapter.onResume();

                    // The flag is cleared before forceUpdate so one pause causes exactly one full
                    // update.
                    if (mForceUpdate) {
                        mForceUpdate = false;
                        mAdapter.forceUpdate();
                    }

                    // Reattaching after forceUpdate lets live events continue from the refreshed
                    // state.
                    if (mBinder != null) mBinder.addMissionEventListener(mAdapter);

                    mAdapter.checkMasterButtonsVisibility();
                }
                if (mBinder != null) mBinder.enableNotifications(false);
    }


       @Override
       public void onStart() {
               super.onStart();
               
               // Register for service availability
               ServiceLocator.getInstance().registerCallback(serviceCallback);
       }
       

       
       @Override
       public void onStop() {
               super.onStop();
               
               // Unregister from ServiceLocator
               ServiceLocator.getInstance().unregisterCallback(serviceCallback);
       }

    private void openDownloadSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * The mission is stored so requestDownloadSaveAsResult knows which one gets the new location.
     * Without the storage access framework the picker starts in the music folder for storage type
     * "audio" and in the movies folder for any other type.
     */
    private void recoverMission(final DownloadMission mission) {
        unsafeMissionTarget = mission;

        Uri initialSaveDir = null;
        if (!NewPipeSettings.useStorageAccessFramework(mContext)) {
            final var defaultDownloadDir = "audio".equals(mission.storage.getType())
                    ? NewPipeSettings.getDir(Environment.DIRECTORY_MUSIC)
                    : NewPipeSettings.getDir(Environment.DIRECTORY_MOVIES);
            initialSaveDir = Uri.parse(defaultDownloadDir.getAbsolutePath());
        }

        NoFileManagerSafeGuard.launchSafe(requestDownloadSaveAsLauncher,
                StoredFileHelper.getNewPicker(mContext, mission.storage.getName(),
                        mission.storage.getType(), initialSaveDir),
                "DownloadedFragment", mContext);
    }

    /**
     * Only a RESULT_OK result with data and a pending mission changes anything; a cancelled picker
     * leaves the mission as it was.
     */
    private void requestDownloadSaveAsResult(final ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK)
            return;

        if (unsafeMissionTarget != null && result.getData() != null) {
            try {
                Uri fileUri = result.getData().getData();
                // A URI with an authority from this app's own file picker is turned into a plain
                // file URI via Utils.getFileForUri before storage is built from it.
                if (fileUri.getAuthority() != null && FilePickerActivityHelper.isOwnFileUri(mContext, fileUri)) {
                    fileUri = Uri.fromFile(Utils.getFileForUri(fileUri));
                }

                // The old tag is carried into the new StoredFileHelper so only the location of the
                // mission changes.
                final String oldTag = unsafeMissionTarget.storage.getTag();
                unsafeMissionTarget.storage = new StoredFileHelper(mContext, null, fileUri, oldTag);
                mAdapter.recoverMission(unsafeMissionTarget);
            } catch (IOException e) {
                ToastUtil.showLong(mContext, R.string.general_error);
            }
        }
    }

        private void setAdapterButtons() {
            // The menu may not be prepared yet when the adapter is built, so this runs from both
            // places and acts only once both exist.
            if (mClear == null || mStart == null || mPause == null) return;
            if (mAdapter != null) {
                mAdapter.setClearButton(mClear);
                mAdapter.setMasterButtons(mStart, mPause);
            }
        }
    
        private void setupAdapter() {
                // Called from initViews and from onServiceReady; it returns early until binder,
                // context and view are all available.
                if (mBinder == null || mContext == null || getView() == null) {
                    Log.w("DownloadedFragment", "Cannot setup adapter - missing dependencies");
                    return;
                }
                
                mAdapter = new MissionAdapter(mContext, mBinder.getDownloadManager(), mEmpty, getView());
                
                // Set up the recover callback
                mAdapter.setRecover(this::recoverMission);
                
                // Set initial filter
                mAdapter.setFilter(mCurrentFilter);
                
                setAdapterButtons();
                mBinder.addMissionEventListener(mAdapter);
                
                // Update list
                updateList();
                updateTabBadges();
                
                // Update empty state
                if (mAdapter.getItemCount() > 0) {
                    mEmpty.setVisibility(View.GONE);
                }
    }

    /**
     * Removing and setting the adapter again makes the RecyclerView rebind every row instead of
     * reusing old views.
     */
    private void updateList() {
        if (mList == null || mAdapter == null) return;
        
        // Simple full refresh approach to fix clearing issues
        mList.setLayoutManager(mLinearManager);
        mList.setAdapter(null); // Clear adapter first
        mAdapter.notifyDataSetChanged(); // Force data refresh
        mAdapter.setLinear(true);
        mList.setAdapter(mAdapter); // Reset adapter
    }

    
    /**
     * Does nothing without a binder; an unmatched id leaves the order alone but still calls
     * applyChanges.
     */
    private void sortDownloads(int sortId) {
        if (mBinder == null) return;
        
        final DownloadManager manager = mBinder.getDownloadManager();
        switch (sortId) {
            case R.id.sort_by_date:
                manager.sortMissions(DownloadManager.SORT_BY_DATE);
                ToastUtil.showShort(mContext, "Sorted by date");
                break;
            case R.id.sort_by_name:
                manager.sortMissions(DownloadManager.SORT_BY_NAME);
                ToastUtil.showShort(mContext, "Sorted by name");
                break;
            case R.id.sort_by_size:
                manager.sortMissions(DownloadManager.SORT_BY_SIZE);
                ToastUtil.showShort(mContext, "Sorted by size");
                break;
        }
        if (mAdapter != null) {
            mAdapter.applyChanges();
        }
    }
    
    private void setupCustomHeader(View rootView) {
        // The title is already set in initViews via setTitle("Downloaded")
        
        // Hide the view mode toggle button since we don't need it
        View viewModeButton = rootView.findViewById(R.id.view_mode_button);
        // The view mode button is hidden only if the inflated layout has one.
        if (viewModeButton != null) {
            viewModeButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * A disconnect only drops the binder; the adapter stays, and a later onServiceReady builds a
     * new adapter through setupAdapter.
     */
    private final ServiceLocator.ServiceCallback serviceCallback = new ServiceLocator.ServiceCallback() {
        @Override
        public void onServiceReady(DownloadManagerBinder service) {
            Log.d("DownloadedFragment", "Service ready via ServiceLocator");
            DownloadedFragment.this.mBinder = service;
            setupAdapter();
        }
        
        @Override
        public void onServiceDisconnected() {
            Log.d("DownloadedFragment", "Service disconnected via ServiceLocator");
            DownloadedFragment.this.mBinder = null;
        }
    };
    
    /**
     * Set up tabs for categorizing downloads
     */
    private void setupTabs(View rootView) {
        // The order of addTab calls sets the positions 0, 1 and 2 that the listener maps to '*',
        // 'v' and 'a'.
        mTabLayout = rootView.findViewById(R.id.download_tabs);
        
        if (mTabLayout != null) {
            // Clear existing tabs
            mTabLayout.removeAllTabs();
            
            // Add new tabs
            mTabLayout.addTab(mTabLayout.newTab().setText("All"));
            mTabLayout.addTab(mTabLayout.newTab().setText("Videos"));
            mTabLayout.addTab(mTabLayout.newTab().setText("Audio"));
            
            // Make sure the tab layout is visible
            mTabLayout.setVisibility(View.VISIBLE);
            
            // Set default tab selection listener
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Update the filter based on selected tab
                    switch (tab.getPosition()) {
                        case 0: // All
                            mCurrentFilter = '*';
                            break;
                        case 1: // Videos
                            mCurrentFilter = 'v';
                            break;
                        case 2: // Audio
                            mCurrentFilter = 'a';
                            break;
                    }
                    
                    // Show downloads view (no more playlist toggle)
                    showDownloadsView();
                    
                    // Apply filter to the adapter
                    if (mAdapter != null) {
                        mAdapter.setFilter(mCurrentFilter);
                        // After the filter changes, the list and empty view are shown or hidden to
                        // match the new item count.
                        updateEmptyState(); // Update empty state when filter changes
                    }
                }

                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });
            
            updateTabBadges();
        }
    }

    /**
     * Show downloads view
     */
    private void showDownloadsView() {
        // Always ensure downloads view is visible and playlists view is hidden
        if (mDownloadsContainer != null && mPlaylistsContainer != null) {
            mDownloadsContainer.setVisibility(View.VISIBLE);
            mPlaylistsContainer.setVisibility(View.GONE);
        }
    }

    private void updateTabBadges() {
    }
    
    /**
     * Set up SwipeRefreshLayout for pull-to-refresh functionality
     */
    private void setupSwipeRefresh() {
        if (mSwipeRefreshLayout != null) {
            // Set refresh colors using VidCombo theme
            mSwipeRefreshLayout.setColorSchemeResources(
                R.color.vidcombo_electric_blue,
                R.color.vidcombo_neon_green,
                R.color.vidcombo_premium_gold
            );
            
            // Set background color
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.vidcombo_bg_primary);
            
            // Set refresh listener
            mSwipeRefreshLayout.setOnRefreshListener(() -> {
                // A pull on the list runs the same refresh as the menu item.
                onSwipeRefresh();
            });
        }
    }
    
    /**
     * Handle swipe refresh action
     */
    private void onSwipeRefresh() {
        // Perform refresh action
        refreshDownloads();
        
        // Stop the refresh animation after a delay
        if (mSwipeRefreshLayout != null) {
            // The spinner stops after a fixed 1000 ms rather than when the refresh ends; the inner
            // null check covers a view cleared in the meantime.
            mSwipeRefreshLayout.postDelayed(() -> {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 1000); // Show refresh for 1 second
        }
    }
    
    /**
     * Refresh the downloads list
     */
    public void refreshDownloads() {
        // Without an adapter the refresh does nothing; otherwise forceUpdate reloads mission state
        // and applyChanges redraws the list.
        if (mAdapter != null) {
            // Force the adapter to refresh all missions
            mAdapter.forceUpdate();
            
            // Update the download list display
            mAdapter.applyChanges();
        }
    }
    
    private void updateEmptyState() {
        if (mAdapter != null && mEmpty != null) {
            // Example: with filter 'a' and no audio missions the count is 0, so the empty view
            // shows and the list hides.
            boolean isEmpty = mAdapter.getItemCount() == 0;
            mEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            mList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            
            // Update empty state message and icon based on current filter
            if (isEmpty && getView() != null) {
                // The empty-state views are looked up in the fragment root each time, and the text
                // is changed only if all three exist.
                TextView emptyTitle = getView().findViewById(R.id.empty_title);
                TextView emptyMessage = getView().findViewById(R.id.empty_message);
                ImageView emptyIcon = getView().findViewById(R.id.empty_icon);
                
                if (emptyTitle != null && emptyMessage != null && emptyIcon != null) {
                    // Set appropriate message and icon based on filter
                    switch (mCurrentFilter) {
                        case 'v':
                            emptyTitle.setText("No videos downloaded");
                            emptyMessage.setText("Downloaded videos will appear here");
                            emptyIcon.setImageResource(R.drawable.ic_play_arrow);
                            break;
                        case 'a':
                            emptyTitle.setText("No audio downloaded");
                            emptyMessage.setText("Downloaded audio files will appear here");
                            emptyIcon.setImageResource(R.drawable.ic_headset);
                            break;
                        case 'p':
                            emptyTitle.setText("No playlists downloaded");
                            emptyMessage.setText("Downloaded playlists will appear here");
                            emptyIcon.setImageResource(R.drawable.ic_list);
                            break;
                        default:
                            emptyTitle.setText("No downloads yet");
                            emptyMessage.setText("Downloaded content will appear here");
                            emptyIcon.setImageResource(R.drawable.ic_cloud_download);
                            break;
                    }
                }
            }
        }
    }


    /**
     * Shows a dialog with options to clear download history.
     */
    public void showClearDownloadHistoryPrompt() {
        // Clear history calls clearFinishedDownloads(false), which keeps the files, while delete
        // files opens a second confirmation that passes true.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.clear_download_history)
                .setMessage(R.string.confirm_prompt)
                .setNegativeButton(R.string.clear_download_history,
                        (dialog, i) -> mAdapter.clearFinishedDownloads(false))
                .setNeutralButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete_downloaded_files,
                        (dialog, i) -> showDeleteDownloadedFilesConfirmationPrompt())
                .show();
    }

    /**
     * Shows a dialog to confirm the deletion of downloaded files.
     */
    public void showDeleteDownloadedFilesConfirmationPrompt() {
        // Only OK calls clearFinishedDownloads(true); cancel closes the dialog without changes.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.delete_downloaded_files_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok,
                        (dialog, i) -> mAdapter.clearFinishedDownloads(true))
                .show();
    }
}
