/*
 * Shows a bottom sheet where the user picks an output format, a quality and a destination folder,
 * then hands those three choices to the hosting activity or parent fragment. onAttach finds the
 * listener, onCreate reads the last saved output path from the default SharedPreferences, and
 * onViewCreated wires the format cards, the quality spinner, the folder row and the buttons. The
 * format cards share selectedFormatCard and selectedFormat, and each change of card rebuilds the
 * spinner's options. Tapping convert checks the folder; if it is missing or invalid the system
 * tree picker opens and a flag is set, so onActivityResult continues into proceedWithConversion
 * once a folder is stored, and that method saves the path, calls the listener and dismisses.
 */
package org.schabi.newpipe.fragments.convert;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import vidcombo.video.downloader.R;

public class ConversionBottomSheet extends BottomSheetDialogFragment {

    private static final String ARGS_FILES = "args_files";
    /**
     * Request code that onActivityResult matches to recognise the result of the folder picker
     * started by openFolderPicker.
     */
    private static final int PICK_TREE_REQUEST = 1;

    // UI Components
    private FrameLayout mp3FormatCard;
    private FrameLayout flacFormatCard;
    private FrameLayout wavFormatCard;
    private Spinner qualitySpinner;
    private TextView storageLocationTextView;
    private Button changeFolderButton;
    private Button convertButton;
    private Button cancelButton;

    // Data
    private List files;
    private String selectedFormat = "MP3";
    /**
     * Overwritten from the spinner on every convert tap, and proceedWithConversion is only reached
     * after such a tap, so this initial value never reaches the listener.
     */
    private String selectedQuality = "320 kbps";
    private String outputPath;
    private SharedPreferences sharedPreferences;

    /**
     * Compared by reference in each card's click listener so that tapping the card already
     * selected does nothing.
     */
    private FrameLayout selectedFormatCard;
    /**
     * Set only by the convert button when it has to open the picker; onActivityResult clears it
     * and proceeds with the conversion once a directory is stored.
     */
    private boolean isWaitingForFolderSelection = false;
    private ConversionSettingsListener listener;

    public interface ConversionSettingsListener {
        void onConversionSettingsConfirmed(String format, String quality, String outputPath);
    }

    /**
     * The list is cast to Serializable, so the caller must pass a list implementation that is
     * Serializable, such as ArrayList, or the cast throws ClassCastException.
     */
    public static ConversionBottomSheet newInstance(List files) {
        ConversionBottomSheet fragment = new ConversionBottomSheet();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_FILES, (Serializable) files);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is checked before the parent fragment, so if both implement the interface
        // the activity receives the callback; a host that implements neither makes attaching
        // throw.
        if (context instanceof ConversionSettingsListener) {
            listener = (ConversionSettingsListener) context;
        } else if (getParentFragment() instanceof ConversionSettingsListener) {
            listener = (ConversionSettingsListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString() + " must implement ConversionSettingsListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, which is why it sits in onCreate rather
        // than in the view callbacks.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.VidComboBottomSheetDialogTheme);

        if (getArguments() != null) {
            files = (List) getArguments().getSerializable(ARGS_FILES);
        }

        // Setup SharedPreferences for storage location
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Null when nothing was ever saved; proceedWithConversion and onActivityResult both write
        // this same key.
        outputPath = sharedPreferences.getString("conversion_output_path", null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_conversion, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize UI components
        mp3FormatCard = view.findViewById(R.id.mp3_format_card);
        flacFormatCard = view.findViewById(R.id.flac_format_card);
        wavFormatCard = view.findViewById(R.id.wav_format_card);
        qualitySpinner = view.findViewById(R.id.quality_spinner);
        storageLocationTextView = view.findViewById(R.id.storage_location_text);
        changeFolderButton = view.findViewById(R.id.change_folder_button);
        convertButton = view.findViewById(R.id.convert_button);
        cancelButton = view.findViewById(R.id.cancel_button);

        // setupFormatCards needs the spinner found above, and setupStorageLocation writes the
        // folder text before the check below, which may replace it with the prompt.
        setupFormatCards();
        setupStorageLocation();
        setupButtons();

        // If no folder selected yet, prompt user to select one
        boolean hasStorageLocationSelected = sharedPreferences.getBoolean("storage_location_selected", false);
        // The prompt replaces the folder name when the flag is missing even if a path was loaded;
        // outputPath itself is not changed, so convert would still use it.
        if (!hasStorageLocationSelected || outputPath == null || outputPath.isEmpty()) {
            storageLocationTextView.setText(getString(R.string.select_storage_location));
            // Set focus to the change folder button
            changeFolderButton.requestFocus();
        }
    }

    /**
     * Selects MP3 without calling clearCardSelection, since no other card has a glow yet when the
     * view is first set up.
     */
    private void setupFormatCards() {
        // MP3 is default selection
        selectedFormatCard = mp3FormatCard;
        updateCardSelection(selectedFormatCard);
        selectedFormat = "MP3";
        updateQualityOptionsForFormat(selectedFormat);

        mp3FormatCard.setOnClickListener(v -> {
            if (selectedFormatCard != mp3FormatCard) {
                // Clearing every card before highlighting the new one keeps exactly one card
                // glowing, because updateCardSelection never removes the glow from others.
                clearCardSelection();
                selectedFormatCard = mp3FormatCard;
                updateCardSelection(selectedFormatCard);
                selectedFormat = "MP3";
                updateQualityOptionsForFormat(selectedFormat);
            }
        });

        flacFormatCard.setOnClickListener(v -> {
            if (selectedFormatCard != flacFormatCard) {
                clearCardSelection();
                selectedFormatCard = flacFormatCard;
                updateCardSelection(selectedFormatCard);
                selectedFormat = "FLAC";
                updateQualityOptionsForFormat(selectedFormat);
            }
        });

        wavFormatCard.setOnClickListener(v -> {
            if (selectedFormatCard != wavFormatCard) {
                clearCardSelection();
                selectedFormatCard = wavFormatCard;
                updateCardSelection(selectedFormatCard);
                selectedFormat = "WAV";
                updateQualityOptionsForFormat(selectedFormat);
            }
        });
    }

    /**
     * Gives the card the glow background and scales it from 95% to 100% over 200 ms with a
     * decelerating curve; callers must clear the previous card themselves.
     */
    private void updateCardSelection(FrameLayout selectedCard) {
        // Apply selected state to the chosen card
        selectedCard.setBackgroundResource(R.drawable.quality_option_selected_glow);

        // Add subtle animation to the selected card
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(selectedCard, "scaleX", 0.95f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(selectedCard, "scaleY", 0.95f, 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    private void clearCardSelection() {
        // Reset all cards to unselected state
        mp3FormatCard.setBackgroundResource(R.drawable.download_card_gentle_glass);
        flacFormatCard.setBackgroundResource(R.drawable.download_card_gentle_glass);
        wavFormatCard.setBackgroundResource(R.drawable.download_card_gentle_glass);
    }

    /**
     * A new adapter is built on each call, so the quality choice resets: picking 192 kbps,
     * switching to FLAC and back to MP3 gives 320 kbps again.
     */
    private void updateQualityOptionsForFormat(String format) {
        String[] qualityOptions;

        // Any format other than WAV or FLAC falls into the bitrate branch below.
        if ("WAV".equals(format) || "FLAC".equals(format)) {
            // Lossless formats: Only maintain original quality (No bitrate selection)
            qualityOptions = new String[]{"Original"};

            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                    R.layout.spinner_item_conversion, qualityOptions);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_conversion);
            qualitySpinner.setAdapter(adapter);
            qualitySpinner.setSelection(0);
            // The disabled spinner still returns "Original" from getSelectedItem, which is the
            // quality the convert button sends for lossless formats.
            qualitySpinner.setEnabled(false); // Disable spinner
        } else {
            // Lossy formats (MP3): Support bitrate selection
            qualityOptions = new String[]{"128 kbps", "192 kbps", "320 kbps"};

            // Create enabled adapter
            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                    R.layout.spinner_item_conversion, qualityOptions);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_conversion);
            qualitySpinner.setAdapter(adapter);
            // Index 2 of the three options is "320 kbps".
            qualitySpinner.setSelection(2); // Default to 320 kbps
            qualitySpinner.setEnabled(true); // Enable spinner
        }
    }

    private void setupStorageLocation() {
        updateStorageLocationDisplay();

        changeFolderButton.setOnClickListener(v -> openFolderPicker());
    }

    private void openFolderPicker() {
        // The persistable grant flag is requested here so onActivityResult can call
        // takePersistableUriPermission on the returned tree Uri.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, PICK_TREE_REQUEST);
    }

    private void updateStorageLocationDisplay() {
        if (outputPath == null || outputPath.isEmpty()) {
            storageLocationTextView.setText(getString(R.string.select_storage_location));
        } else {
            // Shown when a content Uri yields no usable name and the decoded string holds no
            // "primary:" part, or when resolving it throws.
            String displayName = "Selected Folder";

            // Handle different path formats
            if (outputPath.startsWith("content://")) {
                // SAF Uri - extract folder name
                try {
                    Uri uri = Uri.parse(outputPath);
                    DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), uri);
                    if (documentFile != null && documentFile.getName() != null) {
                        displayName = documentFile.getName();
                    } else {
                        // Fallback: try to extract folder name from Uri
                        String decodedUri = Uri.decode(outputPath);
                        if (decodedUri.contains("primary:")) {
                            String afterPrimary = decodedUri.substring(decodedUri.indexOf("primary:") + 8);
                            displayName = afterPrimary.isEmpty() ? "Internal Storage" : afterPrimary;
                        }
                    }
                } catch (Exception e) {
                    // Keep default "Selected Folder"
                }
            } else {
                // Plain file path
                File file = new File(outputPath);
                // The last path segment is shown, so "/storage/emulated/0/Music" displays "Music";
                // for the root "/" the name is empty and the whole path is shown instead.
                displayName = file.getName();
                if (displayName.isEmpty() || displayName.equals("/")) {
                    displayName = outputPath;
                }
            }

            storageLocationTextView.setText(displayName);
        }
    }

    private void setupButtons() {
        convertButton.setOnClickListener(v -> {
            // The quality is read at tap time so it reflects whatever format and spinner choice
            // are current.
            selectedQuality = (String) qualitySpinner.getSelectedItem();

            // Check if storage location is set
            if (outputPath == null || outputPath.isEmpty()) {
                Toast.makeText(getContext(),
                        getString(R.string.select_storage_location),
                        Toast.LENGTH_LONG).show();
                // Open folder picker immediately
                isWaitingForFolderSelection = true;
                openFolderPicker();
                return;
            }

            // Check if storage location is still valid
            if (!isStorageLocationValid()) {
                Toast.makeText(getContext(),
                        getString(R.string.storage_location_invalid),
                        Toast.LENGTH_LONG).show();
                // Open folder picker
                isWaitingForFolderSelection = true;
                openFolderPicker();
                return;
            }

            proceedWithConversion();
        });

        cancelButton.setOnClickListener(v -> dismiss());
    }

    /**
     * Saving the path here means the next sheet opens with this folder already chosen; the
     * listener is set by onAttach, and the null check only guards the call.
     */
    private void proceedWithConversion() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("conversion_output_path", outputPath);
        editor.apply();

        if (listener != null) {
            listener.onConversionSettingsConfirmed(selectedFormat, selectedQuality, outputPath);
        }

        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled picker or an empty result leaves outputPath and the waiting flag unchanged.
        if (requestCode == PICK_TREE_REQUEST && resultCode == android.app.Activity.RESULT_OK
                && resultData != null) {
            Uri treeUri = resultData.getData();
            if (treeUri != null) {
                // Take persistent permissions to access the folder later
                getContext().getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), treeUri);
                // Anything that does not resolve to a directory is ignored: nothing is stored and
                // the conversion does not proceed.
                if (documentFile != null && documentFile.isDirectory()) {
                    // Store the Uri string instead of manual path conversion
                    outputPath = treeUri.toString();

                    // Store in SharedPreferences
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // This flag, together with a non-empty path, is what onViewCreated needs to
                    // show the folder name instead of the prompt.
                    editor.putBoolean("storage_location_selected", true);
                    editor.putString("conversion_output_path", outputPath);
                    editor.apply();

                    updateStorageLocationDisplay();

                    // If we were waiting for folder selection during convert, proceed now
                    if (isWaitingForFolderSelection) {
                        isWaitingForFolderSelection = false;
                        proceedWithConversion();
                    }
                }
            }
        }
    }

    /**
     * Content Uris are checked through their tree document and plain paths through File; in both
     * cases the target must exist and be a directory, and any exception counts as invalid.
     */
    private boolean isStorageLocationValid() {
        if (outputPath == null || outputPath.isEmpty()) {
            return false;
        }

        if (outputPath.startsWith("content://")) {
            try {
                Uri uri = Uri.parse(outputPath);
                DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), uri);
                return documentFile != null && documentFile.exists() && documentFile.isDirectory();
            } catch (Exception e) {
                return false;
            }
        } else {
            // Plain file path
            File file = new File(outputPath);
            return file.exists() && file.isDirectory();
        }
    }
}
