/*
 * Asks the user for a license key, checks it locally, then activates it through PremiumHelper on
 * an IO thread and handles the answer on the main thread. A premium status shows a toast, notifies
 * the optional listener and dismisses; any other status or an error shows an error text, which
 * hides as soon as the key is edited. Subscriptions go into a CompositeDisposable that is cleared
 * in onDestroyView, so a pending activation is disposed with the views.
 */
package org.schabi.newpipe.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.schabi.newpipe.util.PremiumHelper;
import org.schabi.newpipe.util.ToastUtil;

import vidcombo.video.downloader.R;

public class LicenseKeyDialog extends DialogFragment {

    private EditText licenseKeyInput;
    private TextView errorText;
    private Button activateButton;
    private Button cancelButton;

    /**
     * Holds each activation subscription so onDestroyView can dispose all pending ones at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Optional; when it is null a successful activation only shows the toast and dismisses.
     */
    private OnLicenseActivatedListener listener;

    public interface OnLicenseActivatedListener {
        void onLicenseActivated(PremiumHelper.PremiumStatus status);
    }

    public static LicenseKeyDialog newInstance() {
        return new LicenseKeyDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_license_key, null);

        licenseKeyInput = dialogView.findViewById(R.id.license_key_input);
        errorText = dialogView.findViewById(R.id.error_text);
        activateButton = dialogView.findViewById(R.id.activate_button);
        cancelButton = dialogView.findViewById(R.id.cancel_button);

        // Not cancelable, so back and outside taps do not close it; only the cancel button or a
        // successful activation does.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        setupListeners(dialog);

        // Prefill with a previously saved key if available
        String savedKey = PremiumHelper.getInstance().getCurrentLicenseKey(context);
        // A saved key is prefilled with the cursor at its end; a null or empty key leaves the
        // field blank.
        if (savedKey != null && !savedKey.isEmpty()) {
            licenseKeyInput.setText(savedKey);
            licenseKeyInput.setSelection(savedKey.length());
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
    }

    private void setupListeners(AlertDialog dialog) {
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        activateButton.setOnClickListener(v -> activateLicense());

        // The keyboard's Done action runs the same activation as the button and returns true to
        // consume the event.
        licenseKeyInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                activateLicense();
                return true;
            }
            return false;
        });

        licenseKeyInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides a visible error, so a stale message never stays next to a changed
                // key.
                if (errorText.getVisibility() == View.VISIBLE) {
                    errorText.setVisibility(View.GONE);
                }
            }
        });
    }

    private void activateLicense() {
        // The key is trimmed first, so "  abc  " becomes "abc" and fails the 10-character check
        // below.
        String key = licenseKeyInput.getText() != null
                ? licenseKeyInput.getText().toString().trim()
                : "";

        if (key.isEmpty()) {
            showError("Please enter a license key");
            return;
        }

        if (key.length() < 10) {
            showError("Invalid license key format");
            return;
        }

        // Input and button are disabled during the request, so the key cannot be sent twice while
        // one is pending.
        setLoading(true);

        Disposable d = PremiumHelper.getInstance()
                .activateLicense(getContext(), key)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        status -> {
                            setLoading(false);
                            // A reply that is not premium keeps the dialog open with an error
                            // rather than dismissing.
                            if (status.isPremium()) {
                                ToastUtil.showLong(getContext(),
                                        "Premium activated successfully! Plan: " + status.getPlan());
                                if (listener != null) {
                                    listener.onLicenseActivated(status);
                                }
                                dismiss();
                            } else {
                                showError("License is not active or invalid");
                            }
                        },
                        throwable -> {
                            setLoading(false);
                            showError("Failed to activate license. Please check your internet connection.");
                        }
                );

        disposables.add(d);
    }

    /**
     * Toggles input and button together and changes the button label to show that a request is
     * running.
     */
    private void setLoading(boolean loading) {
        licenseKeyInput.setEnabled(!loading);
        activateButton.setEnabled(!loading);
        activateButton.setText(loading ? "Activating..." : "Activate");
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    public void setOnLicenseActivatedListener(OnLicenseActivatedListener listener) {
        this.listener = listener;
    }
}
