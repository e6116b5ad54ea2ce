/*
 * Lists advertisements from a shared repository in a RecyclerView, as a two-column grid or a
 * single-column list according to a saved preference. Three Rx streams from the repository (the
 * item list, a loading flag and error messages) are observed on the main thread. They decide which
 * of four areas is visible: the list, a progress bar, an empty layout or an error layout.
 * Subscriptions are made before the first fetch is requested, so the results of that fetch reach
 * this fragment. Tapping an item reports a click and opens its detail through NavigationHelper.
 */
package org.schabi.newpipe.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.xwray.groupie.GroupieAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.List;

import org.schabi.newpipe.databinding.FragmentStoreBinding;
import org.schabi.newpipe.models.AdvertisementModel;
import org.schabi.newpipe.repository.AdvertisementRepository;
import org.schabi.newpipe.services.AdvertisementTrackingService;
import org.schabi.newpipe.util.NavigationHelper;
import org.schabi.newpipe.util.ToastUtil;
import org.schabi.newpipe.views.AdvertisementGridItemHolder;
import org.schabi.newpipe.views.AdvertisementItemHolder;

import vidcombo.video.downloader.R;

public class StoreFragment extends Fragment implements AdvertisementItemHolder.OnAdvertisementClickListener {

    private FragmentStoreBinding binding;
    private AdvertisementRepository repository;
    private AdvertisementTrackingService trackingService;
    /**
     * Holds the three repository subscriptions; clear rather than dispose is used in
     * onDestroyView, so a re-created view can add new ones to the same container.
     */
    private CompositeDisposable disposables;
    /**
     * Created once in onCreate, so it outlives view re-creation and is reattached in setupViews.
     */
    private GroupieAdapter adapter;
    /**
     * Loaded from the "store_grid_mode" preference, where the default false means list mode.
     */
    private boolean isGridMode = false;
    private SharedPreferences preferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = AdvertisementRepository.getInstance();
        trackingService = AdvertisementTrackingService.getInstance();
        // Initialize with context
        trackingService.initialize(requireContext());
        disposables = new CompositeDisposable();
        adapter = new GroupieAdapter();
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        isGridMode = preferences.getBoolean("store_grid_mode", false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container, 
                           @Nullable Bundle savedInstanceState) {
        binding = FragmentStoreBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
        // Views and subscriptions are set up first so that the loading, list and error emissions
        // caused by the fetch below land on a ready adapter.
        observeData();
        
        // Track screen view
        trackingService.trackScreenView();
        
        // Load advertisements
        repository.fetchAdvertisements(false);
    }

    private void setupViews() {
        // Set up RecyclerView with grid or linear layout
        updateLayoutManager();
        binding.advertisementRecyclerView.setAdapter(adapter);
        
        // Setup SwipeRefreshLayout
        setupSwipeRefresh();
        
        // Setup retry button
        binding.retryButton.setOnClickListener(v -> {
            repository.fetchAdvertisements(true);
        });
        
        // Setup toolbar view mode button
        setupToolbar();
    }

    private void setupToolbar() {
        // The button is looked up by id in the root view; if the layout lacks it, the mode stays
        // as loaded from preferences.
        ImageButton viewModeButton = binding.getRoot().findViewById(R.id.view_mode_button);
        if (viewModeButton != null) {
            updateViewModeIcon(viewModeButton);
            viewModeButton.setOnClickListener(v -> toggleViewMode());
        }
    }

    private void updateLayoutManager() {
        if (isGridMode) {
            // Two items per row in grid mode.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
            binding.advertisementRecyclerView.setLayoutManager(gridLayoutManager);
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            binding.advertisementRecyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    private void updateViewModeIcon(ImageButton button) {
        if (isGridMode) {
            // The icon shows the mode a tap switches to: the list icon while in grid mode, the
            // apps icon while in list mode.
            button.setImageResource(R.drawable.ic_list);
        } else {
            button.setImageResource(R.drawable.ic_apps);
        }
    }

    private void toggleViewMode() {
        isGridMode = !isGridMode;
        
        // Save preference
        preferences.edit().putBoolean("store_grid_mode", isGridMode).apply();
        
        // Update layout manager
        updateLayoutManager();
        
        // Update button icon
        ImageButton viewModeButton = binding.getRoot().findViewById(R.id.view_mode_button);
        if (viewModeButton != null) {
            updateViewModeIcon(viewModeButton);
        }
        
        // Refresh data to update item holders
        if (adapter.getItemCount() > 0) {
            // The current rows were built with the holder type for the old mode, so they are
            // rebuilt from the repository's cached list; nothing is rebuilt when the list is
            // empty.
            updateAdvertisements(repository.getCurrentAdvertisements());
        }
    }

    /**
     * Stream errors are only logged, and under Rx rules a stream that errors stops delivering to
     * that subscriber.
     */
    private void observeData() {
        // Observe advertisements
        disposables.add(
            repository.getAdvertisements()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::updateAdvertisements,
                    this::handleError
                )
        );

        // Observe loading state
        disposables.add(
            repository.isLoading()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::updateLoadingState,
                    this::handleError
                )
        );

        // Observe errors
        disposables.add(
            repository.getErrors()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::handleErrorMessage,
                    this::handleError
                )
        );
    }

    private void updateAdvertisements(List<AdvertisementModel> advertisements) {
        // Each emission fully rebuilds the adapter, and an empty list shows the empty layout
        // instead of rows.
        adapter.clear();
        
        if (advertisements.isEmpty()) {
            showEmptyState();
        } else {
            hideAllStates();
            for (AdvertisementModel ad : advertisements) {
                if (isGridMode) {
                    adapter.add(new AdvertisementGridItemHolder(ad, this));
                } else {
                    adapter.add(new AdvertisementItemHolder(ad, this));
                }
            }
        }
    }

    private void updateLoadingState(boolean isLoading) {
        binding.swipeRefreshLayout.setRefreshing(isLoading);
        
        // The full-screen spinner appears only when nothing is displayed yet; with rows already on
        // screen, only the swipe indicator shows loading.
        if (isLoading && adapter.getItemCount() == 0) {
            binding.loadingProgressBar.setVisibility(View.VISIBLE);
            binding.errorLayout.setVisibility(View.GONE);
            binding.emptyLayout.setVisibility(View.GONE);
        } else {
            binding.loadingProgressBar.setVisibility(View.GONE);
        }
    }

    private void handleErrorMessage(String errorMessage) {
        // Empty messages are ignored, and an error while rows exist keeps them visible; e.g. a
        // failed refresh after ten items loaded leaves those ten on screen.
        if (!errorMessage.isEmpty() && adapter.getItemCount() == 0) {
            showErrorState(errorMessage);
        }
    }

    /**
     * This helper, showErrorState and hideAllStates each set all four areas, so the screen ends in
     * one known state whatever it showed before.
     */
    private void showEmptyState() {
        binding.advertisementRecyclerView.setVisibility(View.GONE);
        binding.loadingProgressBar.setVisibility(View.GONE);
        binding.errorLayout.setVisibility(View.GONE);
        binding.emptyLayout.setVisibility(View.VISIBLE);
    }

    private void showErrorState(String errorMessage) {
        binding.advertisementRecyclerView.setVisibility(View.GONE);
        binding.loadingProgressBar.setVisibility(View.GONE);
        binding.emptyLayout.setVisibility(View.GONE);
        binding.errorMessage.setText(errorMessage);
        binding.errorLayout.setVisibility(View.VISIBLE);
    }

    private void hideAllStates() {
        binding.advertisementRecyclerView.setVisibility(View.VISIBLE);
        binding.loadingProgressBar.setVisibility(View.GONE);
        binding.errorLayout.setVisibility(View.GONE);
        binding.emptyLayout.setVisibility(View.GONE);
    }

    // SwipeRefreshLayout implementation
    private void setupSwipeRefresh() {
        binding.swipeRefreshLayout.setColorSchemeResources(
            R.color.vidcombo_electric_blue,
            R.color.vidcombo_neon_green,
            R.color.vidcombo_premium_gold
        );
        binding.swipeRefreshLayout.setProgressBackgroundColorSchemeResource(
            R.color.vidcombo_bg_primary
        );
        
        binding.swipeRefreshLayout.setOnRefreshListener(this::onSwipeRefresh);
    }

    /**
     * The indicator is forced off after 1000 ms whatever the loading stream reports; binding is
     * checked because the view may be destroyed within that second.
     */
    private void onSwipeRefresh() {
        refreshData();
        // Stop refreshing after a brief delay to show visual feedback
        binding.swipeRefreshLayout.postDelayed(() -> {
            if (binding != null && binding.swipeRefreshLayout != null) {
                binding.swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Uses refreshAdvertisements, unlike the retry button, and the toast appears right away rather
     * than when new data arrives.
     */
    private void refreshData() {
        // Refresh data from repository
        repository.refreshAdvertisements();
        
        // Show toast for user feedback
        if (getContext() != null) {
            ToastUtil.showShort(getContext(), "Store refreshed");
        }
    }

    /**
     * Shared error handler for all three streams; it only logs.
     */
    private void handleError(Throwable throwable) {
        Log.e("StoreFragment", "Error in StoreFragment", throwable);
    }

    /**
     * The click is tracked before navigation so that it is recorded even if opening the detail
     * fails.
     */
    @Override
    public void onAdvertisementClick(AdvertisementModel advertisement) {
        // Track click
        trackingService.trackAdClick(advertisement.getIdProduct());
        
        // Use NavigationHelper to open advertisement detail
        NavigationHelper.openAdvertisementDetail(requireActivity(), advertisement);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here stops emissions from reaching a null binding after the view is destroyed.
        disposables.clear();
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // By the time this runs, the subscriptions were already cleared in onDestroyView, so no
        // observer of this fragment is attached when the repository is disposed.
        repository.dispose();
    }
}
