/*
 * Lists conversion history and starts new conversions of audio or video files. The add button
 * leads through a permission check to a multi-select document picker, whose Uris are held in
 * pendingConversionFiles while ConversionBottomSheet is shown as a child fragment. The sheet calls
 * back onConversionSettingsConfirmed, which sends those Uris with the lowercased format, the
 * quality and the output folder to ConversionService as a start intent. The fragment binds to the
 * service in onResume, unbinds in onPause and registers itself as the service's listener once
 * connected. Service callbacks and deletions all end in loadConversions, which rebuilds the list
 * from ConversionHistoryManager.
 */
package org.schabi.newpipe.fragments.convert;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vidcombo.video.downloader.R;

/**
 * Acts as listener for three sources: the service's progress events, the adapter's play and delete
 * clicks, and the bottom sheet's confirmed settings.
 */
public class ConvertFragmentSimple extends Fragment implements ConversionService.ConversionListener,
        UnifiedConversionAdapter.ConversionListener, ConversionBottomSheet.ConversionSettingsListener {

    private RecyclerView conversionList;
    private FrameLayout fabAddFile;
    private View emptyState;

    private UnifiedConversionAdapter adapter;
    private ConversionService conversionService;
    private ConversionHistoryManager historyManager;
    /**
     * Becomes true only once the connection callback runs, so startConversionService can bind
     * again between bindService and the connection.
     */
    private boolean serviceBound = false;
    private ActivityResultLauncher<String> permissionLauncher;
    private ActivityResultLauncher<Intent> filePickerLauncher;
    /**
     * Held between file picking and the sheet's confirmation; a plain field, so it is not kept in
     * saved instance state.
     */
    private List<Uri> pendingConversionFiles;  // Store files waiting for settings

    /**
     * On connection this fragment becomes the service's listener and the list is reloaded to show
     * any progress recorded before binding completed.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConversionService.LocalBinder binder = (ConversionService.LocalBinder) service;
            conversionService = binder.getService();
            conversionService.setConversionListener(ConvertFragmentSimple.this);
            serviceBound = true;
            loadConversions();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both launchers are registered in onCreate because registerForActivityResult must be
        // called before the fragment is started.
        historyManager = new ConversionHistoryManager(requireContext());

        // Register permission launcher
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        openFilePicker();
                    } else {
                        showPermissionRationale();
                    }
                });

        // Register file picker launcher
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            List<Uri> selectedUris = new ArrayList<>();
                            // A multi-selection arrives as ClipData and a single pick as getData;
                            // if neither is present the list stays empty and no sheet is shown.
                            if (data.getClipData() != null) {
                                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                    selectedUris.add(data.getClipData().getItemAt(i).getUri());
                                }
                            } else if (data.getData() != null) {
                                selectedUris.add(data.getData());
                            }

                            if (!selectedUris.isEmpty()) {
                                // Show conversion settings dialog after selecting files
                                showConversionDialog(selectedUris);
                            }
                        }
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_convert_simple, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        setupRecyclerView();
        setupFab();
        // Loading here shows stored history right away, before the service connection triggers
        // another load.
        loadConversions();
    }

    private void initViews(View view) {
        conversionList = view.findViewById(R.id.conversionList);
        fabAddFile = view.findViewById(R.id.fabAddFile);
        emptyState = view.findViewById(R.id.emptyState);
    }

    private void setupRecyclerView() {
        adapter = new UnifiedConversionAdapter(getContext(), this);
        conversionList.setLayoutManager(new LinearLayoutManager(getContext()));
        conversionList.setAdapter(adapter);
    }

    private void setupFab() {
        fabAddFile.setOnClickListener(v -> checkPermissionsAndOpenPicker());
    }

    private void checkPermissionsAndOpenPicker() {
        // From API 33 the picker is opened without asking for READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // SAF OPEN_DOCUMENT doesn't require storage permissions for reading
            openFilePicker();
        } else {
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            } else {
                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type combined with EXTRA_MIME_TYPES restricts the picker to audio and video
        // documents.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // Allow only audio and video
        String[] mimeTypes = { "audio/*", "video/*" };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        filePickerLauncher.launch(intent);
    }

    private void showConversionDialog(List<Uri> selectedUris) {
        // Store the selected files
        this.pendingConversionFiles = selectedUris;

        // The bottom sheet only gets placeholders; the actual Uris stay in pendingConversionFiles
        List<File> dummyList = new ArrayList<>();
        for (Uri uri : selectedUris) {
            // One empty File per Uri, so the sheet receives a list whose size matches the
            // selection.
            dummyList.add(new File(""));
        }

        // Show Bottom Sheet
        ConversionBottomSheet bottomSheet = ConversionBottomSheet.newInstance(dummyList);
        // Showing through the child fragment manager makes this fragment the sheet's parent, which
        // lets the sheet's onAttach find it as listener when the activity does not implement the
        // interface.
        bottomSheet.show(getChildFragmentManager(), "conversion_bottom_sheet");
    }

    // Conversion settings listener implementation
    @Override
    public void onConversionSettingsConfirmed(String format, String quality, String outputPath) {
        // With no pending files nothing starts, for example when the fragment was recreated while
        // the sheet stayed open.
        if (pendingConversionFiles == null || pendingConversionFiles.isEmpty()) {
            return;
        }

        // outputPath may be a content Uri string or a file path
        Uri outputUri = null;
        if (outputPath != null) {
            outputUri = Uri.parse(outputPath);
        }

        startConversionService(pendingConversionFiles, format, quality, outputUri);
        // Cleared so one confirmation starts the batch only once.
        pendingConversionFiles = null;

        // Refresh list after a short delay to show the new conversion
        conversionList.postDelayed(this::loadConversions, 500);
    }

    /**
     * Binds first when not yet bound, then always sends the start intent, so the service runs even
     * before the binding connects.
     */
    private void startConversionService(List<Uri> uris, String format, String bitrate, Uri outputDir) {
        if (!serviceBound) {
            // Bind to service first
            Intent intent = new Intent(getContext(), ConversionService.class);
            requireContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        Intent serviceIntent = new Intent(getContext(), ConversionService.class);
        serviceIntent.setAction(ConversionService.ACTION_CONVERT);
        // The Uris are copied into an ArrayList because putParcelableArrayListExtra takes that
        // type.
        serviceIntent.putParcelableArrayListExtra("input_uris", new ArrayList<>(uris));
        // The sheet's labels are upper case, so "MP3" becomes "mp3".
        serviceIntent.putExtra("format", extractFormat(format));
        serviceIntent.putExtra("bitrate", bitrate);
        serviceIntent.putExtra("output_directory", outputDir != null ? outputDir.toString() : null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a started background service must be started this way and then call
            // startForeground shortly after.
            requireContext().startForegroundService(serviceIntent);
        } else {
            requireContext().startService(serviceIntent);
        }

        // Force refresh list to show new items quickly
        conversionList.postDelayed(this::loadConversions, 1000);
    }

    private String extractFormat(String formatText) {
        // The service expects a lowercase format such as "mp3"
        return formatText.toLowerCase().trim();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadConversions();

        // Bind to service
        Intent intent = new Intent(getContext(), ConversionService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so a resumed fragment always
        // gets a connection and a listener registration.
        requireContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The binding from onResume stands even before it connects or after a disconnect.
        requireContext().unbindService(serviceConnection);
        // Reset here because onServiceDisconnected is not called for a deliberate unbind.
        serviceBound = false;
    }

    private void loadConversions() {
        // Completed is checked before failed, and any other entry shows as active; a null output
        // path becomes "" and a null format "mp3". The entry id becomes a string key that
        // onDeleteClick parses back with Long.parseLong.
        List<ConversionHistoryManager.ConversionHistoryEntry> historyEntries = historyManager.getAllHistory();
        List<UnifiedConversionAdapter.ConversionItem> items = new ArrayList<>();

        for (ConversionHistoryManager.ConversionHistoryEntry entry : historyEntries) {
            UnifiedConversionAdapter.ConversionItem.Status status;
            if (entry.isCompleted()) {
                status = UnifiedConversionAdapter.ConversionItem.Status.COMPLETED;
            } else if (entry.isFailed()) {
                status = UnifiedConversionAdapter.ConversionItem.Status.FAILED;
            } else {
                status = UnifiedConversionAdapter.ConversionItem.Status.ACTIVE;
            }

            UnifiedConversionAdapter.ConversionItem item = new UnifiedConversionAdapter.ConversionItem(
                    String.valueOf(entry.id),
                    entry.fileName,
                    entry.outputPath != null ? entry.outputPath : "",
                    entry.format != null ? entry.format : "mp3",
                    status);
            item.progress = entry.progress;
            items.add(item);
        }

        adapter.setItems(items);
        updateEmptyState(items.isEmpty());
    }

    private void updateEmptyState(boolean isEmpty) {
        if (isEmpty) {
            emptyState.setVisibility(View.VISIBLE);
            conversionList.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            conversionList.setVisibility(View.VISIBLE);
        }
    }

    private void showPermissionRationale() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_read_storage_access)
                .setPositiveButton(R.string.settings, (d, w) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", requireContext().getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ConversionListener callbacks - update UI when service reports progress
    @Override
    public void onConversionStarted(String fileName) {
        // Posted to the UI thread because the callback touches views and the adapter.
        requireActivity().runOnUiThread(() -> {
            loadConversions();
            Snackbar.make(requireView(), getString(R.string.convert_converting) + ": " + fileName, Snackbar.LENGTH_SHORT)
                    .show();
        });
    }

    @Override
    public void onConversionProgress(String fileName, int progress) {
        requireActivity().runOnUiThread(() -> {
            // Find and update progress for this item
            List<ConversionHistoryManager.ConversionHistoryEntry> entries = historyManager.getAllHistory();
            for (ConversionHistoryManager.ConversionHistoryEntry entry : entries) {
                if (entry.fileName.equals(fileName) && entry.isActive()) {
                    adapter.updateProgress(String.valueOf(entry.id), progress);
                    break;
                }
            }
        });
    }

    @Override
    public void onConversionCompleted(String fileName, File outputFile) {
        requireActivity().runOnUiThread(() -> {
            loadConversions();
            Snackbar.make(requireView(), getString(R.string.convert_success) + ": " + fileName, Snackbar.LENGTH_SHORT)
                    .show();
        });
    }

    @Override
    public void onConversionFailed(String fileName, String error) {
        requireActivity().runOnUiThread(() -> {
            loadConversions();
            Snackbar.make(requireView(), getString(R.string.convert_failed) + ": " + fileName, Snackbar.LENGTH_LONG)
                    .show();
        });
    }

    /**
     * Left empty because each file's completion or failure already reloads the list.
     */
    @Override
    public void onQueueCompleted() {
        // All conversions done
    }

    // UnifiedConversionAdapter.ConversionListener callbacks
    @Override
    public void onPlayClick(UnifiedConversionAdapter.ConversionItem item) {
        Uri fileUri;
        // Content Uris are opened as they are; a plain path must exist and is wrapped with
        // FileProvider under the package name plus ".provider" so another app can read it.
        if (item.filePath.startsWith("content://")) {
            fileUri = Uri.parse(item.filePath);
        } else {
            // Legacy file path
            File file = new File(item.filePath);
            if (!file.exists()) {
                Toast.makeText(getContext(), "File not found", Toast.LENGTH_SHORT).show();
                return;
            }
            fileUri = FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().getPackageName() + ".provider",
                    file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type follows isAudioOnly, so the chooser offers audio players for audio-only
        // items and video players otherwise.
        intent.setDataAndType(fileUri, item.isAudioOnly ? "audio/*" : "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception e) {
            // Thrown when no installed app handles the view intent for that type.
            Toast.makeText(getContext(), R.string.no_player_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDeleteClick(UnifiedConversionAdapter.ConversionItem item) {
        // After confirmation the history entry, the file and the list are updated in that order,
        // so the row disappears even if the file delete does nothing.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.convert_delete_file)
                .setMessage(R.string.delete_item_search_history)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The history entry is removed first, then the file: a plain path or the
                    // document behind a content Uri.
                    historyManager.deleteHistoryEntry(Long.parseLong(item.id));
                    // Plain paths are deleted as files, content Uris through their document
                    if (!item.filePath.startsWith("content://")) {
                        File file = new File(item.filePath);
                        if (file.exists())
                            file.delete();
                    } else {
                        DocumentFile document = DocumentFile.fromSingleUri(requireContext(), Uri.parse(item.filePath));
                        if (document != null)
                            document.delete();
                    }
                    loadConversions();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
