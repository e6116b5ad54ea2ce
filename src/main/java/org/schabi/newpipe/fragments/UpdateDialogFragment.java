/*
 * Shows an update prompt built from a `VersionChecker.VersionInfo` passed in the fragment
 * arguments, with a force flag that hides the "later" button. Tapping update reads a download URL
 * from the remote config service. If that URL ends in ".apk", `ApkInstallService` downloads and
 * installs it in-app and reports back to this fragment through its callback methods; otherwise the
 * version info's own download URL is opened externally. Each callback posts its UI work to the
 * activity's UI thread and does nothing once the fragment has no activity. The views those
 * callbacks touch are bound in `onCreateDialog`, so that method must run before any download
 * starts.
 */
package org.schabi.newpipe.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.schabi.newpipe.services.ApkInstallService;
import org.schabi.newpipe.services.FirebaseRemoteConfigService;
import org.schabi.newpipe.util.ToastUtil;
import org.schabi.newpipe.util.VersionChecker;

import vidcombo.video.downloader.R;

public class UpdateDialogFragment extends DialogFragment implements ApkInstallService.ApkInstallCallback {

    /**
     * Restored from the arguments in `onCreate`. `onCreateDialog` dereferences it without a null
     * check, so the fragment must be created through `newInstance` with a non-null value.
     */
    private VersionChecker.VersionInfo versionInfo;
    private boolean isForceUpdate;
    private Button updateButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private ApkInstallService apkInstallService;

    /**
     * Stores both values in the arguments Bundle rather than in fields, so they survive the system
     * recreating the fragment. `putSerializable` requires `VersionInfo` to be Serializable.
     */
    public static UpdateDialogFragment newInstance(VersionChecker.VersionInfo versionInfo, boolean isForceUpdate) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("version_info", versionInfo);
        args.putBoolean("force_update", isForceUpdate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            versionInfo = (VersionChecker.VersionInfo) getArguments().getSerializable("version_info");
            // A missing key falls back to a non-forced update.
            isForceUpdate = getArguments().getBoolean("force_update", false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_update, null);

        TextView titleText = view.findViewById(R.id.update_title);
        TextView messageText = view.findViewById(R.id.update_message);
        TextView versionInfoText = view.findViewById(R.id.update_version);
        TextView changelogText = view.findViewById(R.id.update_changelog);
        updateButton = view.findViewById(R.id.btn_update);
        Button cancelButton = view.findViewById(R.id.btn_later);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);

        // Built once per dialog creation; `startInAppUpdate` hands it this fragment as the
        // callback.
        apkInstallService = new ApkInstallService(context);

        // Customize based on update type
        if (isForceUpdate) {
            titleText.setText(R.string.force_update_title);
            // With the later button gone and `setCancelable(false)`, a forced update leaves the
            // dialog with no way to close from its own controls.
            cancelButton.setVisibility(View.GONE);
            setCancelable(false);
        } else {
            titleText.setText(R.string.update_available_title);
            cancelButton.setVisibility(View.VISIBLE);
            setCancelable(false);
        }

        // Set message and version info
        messageText.setText(versionInfo.updateMessage);
        // The format string takes the current version name first and the latest second.
        versionInfoText.setText(getString(R.string.update_version_info, 
            versionInfo.currentVersionName, versionInfo.latestVersionName));

        // Set changelog if available
        if (versionInfo.changelog != null && !versionInfo.changelog.isEmpty()) {
            changelogText.setText(versionInfo.changelog);
            changelogText.setVisibility(View.VISIBLE);
        } else {
            changelogText.setVisibility(View.GONE);
        }

        // Update button click listener
        updateButton.setOnClickListener(v -> {
            // The URL comes from the remote config singleton at click time, not from
            // `versionInfo`. Only a value ending in ".apk" (case-sensitive, so ".APK" falls
            // through) starts the in-app download; null or any other value opens
            // `versionInfo.downloadUrl` instead.
            String downloadUrl = FirebaseRemoteConfigService.getInstance().getDownloadUrl();
            if (downloadUrl != null && downloadUrl.endsWith(".apk")) {
                startInAppUpdate(downloadUrl);
            } else {
                openDownloadUrl();
                // In force mode the dialog stays open after the external link is launched.
                if (!isForceUpdate) {
                    dismiss();
                }
            }
        });

        // Cancel button click listener
        cancelButton.setOnClickListener(v -> dismiss());

        return new AlertDialog.Builder(context)
                .setView(view)
                .create();
    }

    /**
     * Does nothing when the version info has no download URL, so in non-forced mode the tap then
     * only dismisses the dialog.
     */
    private void openDownloadUrl() {
        if (versionInfo.downloadUrl != null && !versionInfo.downloadUrl.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.downloadUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen are stripped from the app
     * name. For example, "My App!" with latest version "2.1" gives "MyApp_v2.1_update_" plus the
     * current day as yyyyMMdd plus ".apk".
     */
    private void startInAppUpdate(String downloadUrl) {
        // Generate proper filename for update
        String appName = getString(R.string.app_name).replaceAll("[^a-zA-Z0-9._-]", "");
        String dateStamp = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String fileName = appName + "_v" + versionInfo.latestVersionName + "_update_" + dateStamp + ".apk";

        // Disabling the button stops a second download from starting while one runs; `resetUI`
        // re-enables it after a failure.
        updateButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("Preparing download...");

        apkInstallService.downloadAndInstallApk(downloadUrl, fileName, this);
    }

    /**
     * Returns to the pre-download state so update can be tapped again; the old progress text stays
     * set but hidden.
     */
    private void resetUI() {
        updateButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    // ApkInstallCallback implementation
    @Override
    public void onDownloadProgress(int progress) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                progressBar.setProgress(progress);
                progressText.setText("Downloading... " + progress + "%");
            });
        }
    }

    @Override
    public void onDownloadComplete() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                progressText.setText("Download complete. Installing...");
            });
        }
    }

    @Override
    public void onDownloadFailed(String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                ToastUtil.showLong(getContext(),"Download failed: " + error);
                resetUI();
            });
        }
    }

    /**
     * Dismisses even a forced dialog once installation has been handed off.
     */
    @Override
    public void onInstallComplete() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                ToastUtil.showShort(getContext(),"Installation started");
                dismiss();
            });
        }
    }

    @Override
    public void onInstallFailed(String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                ToastUtil.showLong(getContext(),"Install failed: " + error);
                resetUI();
            });
        }
    }

    @Override
    public void onPermissionRequired() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                ToastUtil.showLong(getContext(),"Please grant install permission");
                // Resets the UI after requesting the permission, so the user taps update again
                // once it has been granted.
                ApkInstallService.requestInstallPermission(getActivity());
                resetUI();
            });
        }
    }
}
