/*
 * Shows one advertisement, passed in as a serialized argument, in a fully expanded bottom sheet
 * with its image, icon, title, summary and Markdown description. It offers either a browser link
 * or an APK download, depending on whether the item is an APK. The creation time is kept so that
 * each action click can report to the tracking service how long the sheet was viewed. APK
 * downloads run through ApkInstallService, which calls back into this sheet. While the activity
 * and binding still exist, each callback posts to the UI thread to update the progress card, reset
 * it on failure, or close the sheet once installation starts.
 */
package org.schabi.newpipe.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;

import io.noties.markwon.Markwon;

import org.schabi.newpipe.databinding.BottomSheetAdvertisementDetailBinding;
import org.schabi.newpipe.models.AdvertisementModel;
import org.schabi.newpipe.services.AdvertisementTrackingService;
import org.schabi.newpipe.services.ApkInstallService;
import org.schabi.newpipe.util.ToastUtil;

import vidcombo.video.downloader.R;

public class AdvertisementDetailBottomSheet extends BottomSheetDialogFragment 
    implements ApkInstallService.ApkInstallCallback {
    
    /**
     * Set in onCreateView and cleared in onDestroyView; the download callbacks test it for null
     * because they can arrive after the view is gone.
     */
    private BottomSheetAdvertisementDetailBinding binding;
    private AdvertisementModel advertisement;
    private AdvertisementTrackingService trackingService;
    /**
     * Wall-clock milliseconds taken in onCreate and subtracted at click time, e.g. created at 10
     * 000 and clicked at 14 500 reports 4 500 ms.
     */
    private long viewStartTime;
    /**
     * Stays null if no context was available in onCreate, in which case startApkDownload shows a
     * toast instead of downloading.
     */
    private ApkInstallService apkInstallService;
    
    /**
     * Stores the model in the arguments bundle under "advertisement" so it survives fragment
     * re-creation; onCreate reads it back with the same key.
     */
    public static AdvertisementDetailBottomSheet newInstance(AdvertisementModel advertisement) {
        AdvertisementDetailBottomSheet fragment = new AdvertisementDetailBottomSheet();
        Bundle args = new Bundle();
        args.putSerializable("advertisement", advertisement);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.VidComboBottomSheetDialogTheme);
        
        if (getArguments() != null) {
            // Without arguments the field stays null, and onViewCreated then dismisses the sheet
            // before any view setup.
            advertisement = (AdvertisementModel) getArguments().getSerializable("advertisement");
        }
        
        trackingService = AdvertisementTrackingService.getInstance();
        viewStartTime = System.currentTimeMillis();
        
        if (getContext() != null) {
            apkInstallService = new ApkInstallService(getContext());
        }
    }
    
    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        
        // Configure dialog theme
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // Set up behavior
        dialog.setOnShowListener(dialogInterface -> {
            final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            // The Material sheet container can only be looked up once the dialog is shown, which
            // is why this runs in the show listener.
            final View bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            
            if (bottomSheet != null) {
                // Clearing the container background leaves only the inflated layout's own
                // background drawn.
                bottomSheet.setBackgroundResource(android.R.color.transparent);
                
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                // A zero peek height plus skipCollapsed means dragging down goes straight to
                // hidden instead of stopping half-open.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);
                behavior.setSkipCollapsed(true);
                
                behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Dragging the sheet to hidden dismisses the fragment as well, so fragment
                        // and dialog state stay in step.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
                });
            }
        });
        
        return dialog;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container, 
                           @Nullable Bundle savedInstanceState) {
        binding = BottomSheetAdvertisementDetailBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        if (advertisement == null) {
            ToastUtil.showShort(getContext(), "Advertisement not found");
            dismiss();
            return;
        }
        
        setupViews();
    }
    
    private void setupViews() {
        // Load advertisement image
        if (advertisement.getImageUrl() != null && !advertisement.getImageUrl().isEmpty()) {
            // When the URL is null or empty the view keeps its layout image; otherwise the
            // placeholder shows while loading and again on error.
            Picasso.get()
                .load(advertisement.getImageUrl())
                .placeholder(R.drawable.placeholder_thumbnail_video)
                .error(R.drawable.placeholder_thumbnail_video)
                .into(binding.advertisementImage);
        }
        
        // Load app icon
        if (advertisement.getIconUrl() != null && !advertisement.getIconUrl().isEmpty()) {
            Picasso.get()
                .load(advertisement.getIconUrl())
                .placeholder(R.drawable.ic_apps)
                .error(R.drawable.ic_apps)
                .into(binding.advertisementIcon);
        }
        
        // Set text content
        binding.advertisementTitle.setText(advertisement.getTitle());
        binding.advertisementSummary.setText(advertisement.getSummary());
        
        // Render description with Markdown
        if (advertisement.getDescription() != null) {
            // A new Markwon instance is built on each call; a null description leaves the text
            // view as inflated.
            final Markwon markwon = Markwon.create(requireContext());
            markwon.setMarkdown(binding.advertisementDescription, advertisement.getDescription());
        }
        
        // Setup action buttons
        setupActionButtons();
    }
    
    private void setupActionButtons() {
        // Both listeners are always attached, and the visibility below decides which button the
        // user can reach.
        binding.openStoreButton.setOnClickListener(v -> handleOpenStoreClick());
        binding.downloadApkButton.setOnClickListener(v -> handleDownloadApkClick());
        
        // Show APK button if the product is an APK file
        if (advertisement.isApkFile()) {
            binding.openStoreButton.setVisibility(View.GONE);
            binding.downloadApkButton.setVisibility(View.VISIBLE);
        } else {
            binding.openStoreButton.setVisibility(View.VISIBLE);
            binding.downloadApkButton.setVisibility(View.GONE);
        }
    }
    
    private void handleOpenStoreClick() {
        // Elapsed time since onCreate, sent with the product id as a navigate event before the
        // link opens.
        long timeSpent = System.currentTimeMillis() - viewStartTime;
        trackingService.trackNavigateClick(advertisement.getIdProduct(), timeSpent);
        openInBrowser();
    }
    
    private void handleDownloadApkClick() {
        long timeSpent = System.currentTimeMillis() - viewStartTime;
        // The same navigate event as the store button is reported, and it is sent before the APK
        // check.
        trackingService.trackNavigateClick(advertisement.getIdProduct(), timeSpent);
        
        // The download button is shown only for APK items, so the toast branch is reached only if
        // that flag changes after setup.
        if (advertisement.isApkFile()) {
            startApkDownload();
        } else {
            ToastUtil.showShort(getContext(), "APK download not available for this item");
        }
    }
    
    private void startApkDownload() {
        if (apkInstallService == null) {
            ToastUtil.showShort(getContext(), "Download service not available");
            return;
        }
        
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "My App 2!" gives "My_App_2__store.apk".
        String fileName = advertisement.getTitle().replaceAll("[^a-zA-Z0-9._-]", "_") + "_store.apk";
        String downloadUrl = advertisement.getProductUrl();
        
        // Disable buttons and show progress
        binding.downloadApkButton.setEnabled(false);
        // The button stays disabled while a download is under way, so repeated taps cannot start a
        // second one; only resetDownloadUI enables it again.
        binding.downloadProgressCard.setVisibility(View.VISIBLE);
        
        // Start download and install
        apkInstallService.downloadAndInstallApk(downloadUrl, fileName, this);
    }
    
    private void openInBrowser() {
        try {
            // If no activity can handle the link, the exception is caught and the sheet stays open
            // with a toast; it is dismissed only after the activity starts.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(advertisement.getProductUrl()));
            startActivity(intent);
            dismiss();
        } catch (Exception e) {
            Log.e("AdDetailBottomSheet", "Failed to open URL", e);
            ToastUtil.showShort(getContext(), "Failed to open link");
        }
    }
    
    // ApkInstallCallback implementation
    @Override
    public void onDownloadProgress(int progress) {
        // The service may call from a background thread, so UI work is posted to the main thread,
        // and binding is checked again inside because the view can be destroyed before the
        // runnable runs.
        if (getActivity() != null && binding != null) {
            getActivity().runOnUiThread(() -> {
                if (binding == null) {
                    return; // the sheet was closed after the check above
                }
                binding.downloadProgressBar.setProgress(progress);
                // The raw value is shown with a percent sign, e.g. 42 becomes "42%".
                binding.downloadProgressText.setText(progress + "%");
            });
        }
    }
    
    @Override
    public void onDownloadComplete() {
        if (getActivity() != null && binding != null) {
            getActivity().runOnUiThread(() -> {
                if (binding == null) {
                    return; // the sheet was closed after the check above
                }
                // The card stays visible and the button stays disabled while the file is handed to
                // the installer.
                binding.downloadProgressText.setText("Installing...");
            });
        }
    }
    
    @Override
    public void onDownloadFailed(String error) {
        if (getActivity() != null && binding != null) {
            getActivity().runOnUiThread(() -> {
                // Failure restores the button and hides the card so the user can try again.
                ToastUtil.showLong(getContext(), "Download failed: " + error);
                resetDownloadUI();
            });
        }
    }
    
    @Override
    public void onInstallComplete() {
        if (getActivity() != null && binding != null) {
            getActivity().runOnUiThread(() -> {
                ToastUtil.showShort(getContext(), "Installation started");
                // Once installation has started the sheet closes, because nothing is left for it
                // to show.
                dismiss();
            });
        }
    }
    
    @Override
    public void onInstallFailed(String error) {
        if (getActivity() != null && binding != null) {
            getActivity().runOnUiThread(() -> {
                ToastUtil.showLong(getContext(), "Install failed: " + error);
                resetDownloadUI();
            });
        }
    }
    
    @Override
    public void onPermissionRequired() {
        if (getActivity() != null && binding != null) {
            getActivity().runOnUiThread(() -> {
                if (binding == null) {
                    return; // the sheet was closed after the check above
                }
                ToastUtil.showLong(getContext(), "Please grant install permission");
                // The UI is reset so that after granting the permission the user can tap download
                // again.
                ApkInstallService.requestInstallPermission(getActivity());
                resetDownloadUI();
            });
        }
    }
    
    /**
     * Returns the download controls to their starting state; it does nothing once the view has
     * been destroyed.
     */
    private void resetDownloadUI() {
        if (binding != null) {
            binding.downloadApkButton.setEnabled(true);
            binding.downloadProgressCard.setVisibility(View.GONE);
            binding.downloadProgressBar.setProgress(0);
            binding.downloadProgressText.setText("0%");
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding releases the view hierarchy and tells any late download callback
        // that there are no views left to update.
        binding = null;
    }
}
