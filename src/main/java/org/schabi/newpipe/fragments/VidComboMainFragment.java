/*
 * Main input screen: a text field whose link-like text is routed to `RouterActivity` and whose
 * other text goes to search, plus a settings button, social channel links, a gradient title, a
 * particle animation and pull-to-refresh. A `TextWatcher` on the field logs multi-character
 * insertions as paste events and passes the trimmed text to `handleUrlInputChange`, which sends
 * link-like input straight to `processUrl`. `processUrl` sets `isProcessingUrl`, which blocks
 * further automatic routing until either a ten-second timer on `clearInputHandler` or the next
 * `onResume` clears the field and resets the flag. The download button pastes from the clipboard
 * when the field is empty and otherwise searches the field's text.
 */
package org.schabi.newpipe.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import org.schabi.newpipe.BaseFragment;
import org.schabi.newpipe.RouterActivity;
import org.schabi.newpipe.util.FirebaseAnalyticsHelper;
import org.schabi.newpipe.util.NavigationHelper;
import org.schabi.newpipe.util.ServiceHelper;
import org.schabi.newpipe.util.SocialChannelManager;
import org.schabi.newpipe.util.ToastUtil;
import org.schabi.newpipe.util.urlfinder.UrlFinder;
import org.schabi.newpipe.views.ParticleView;

import vidcombo.video.downloader.R;

public class VidComboMainFragment extends BaseFragment {

    private EditText urlInput;
    private Button downloadBtn;
    private ParticleView particleView;
    private TextView gradientTextView;
    private ImageView settingsBtn;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout socialIconsContainer;
    private View rootView;
    
    // Handle URL processing and clearing
    private boolean isProcessingUrl = false;
    private String lastProcessedUrl = "";
    /**
     * Bound to the main looper so the delayed clear runs on the UI thread and may touch
     * `urlInput`. Its callbacks are removed in `onResume` while a URL is pending, and in
     * `onDestroy`.
     */
    private Handler clearInputHandler = new Handler(Looper.getMainLooper());
    
    // Variable to track previous text for paste detection
    private String previousUrlText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_vidcombo, container, false);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        
        this.rootView = rootView;
        urlInput = rootView.findViewById(R.id.url_input);
        downloadBtn = rootView.findViewById(R.id.download_btn);
        particleView = rootView.findViewById(R.id.particle_view);
        gradientTextView = rootView.findViewById(R.id.gradientTextView);
        settingsBtn = rootView.findViewById(R.id.settings_btn);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        socialIconsContainer = rootView.findViewById(R.id.social_icons_container);

        // `setupVidComboViews` uses `urlInput`, `downloadBtn`, `settingsBtn` and
        // `socialIconsContainer`, so the lookups above must come first.
        setupVidComboViews();
        setupGradientText();
        setupSwipeRefresh();
    }

    private void setupVidComboViews() {
        // Add text watcher for paste detection and URL processing
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed for our purposes
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not needed for our purposes
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the `setText("")` calls elsewhere in this
                // class, which send empty text to `handleUrlInputChange` and restore the paste
                // label. Typing one character or deleting text is never reported as a paste.
                String text = s.toString();
                
                // Detect if a paste event occurred by checking for large increase in text length
                if (previousUrlText != null && text.length() > previousUrlText.length() + 1) {
                    // This is likely a paste event
                    int diff = text.length() - previousUrlText.length();
                    if (diff > 1) { // More than one character was added at once
                        // Track the paste event
                        String pastedText = text.substring(previousUrlText.length());
                        // The pasted text is everything from the old length onward, which matches
                        // the inserted text only when it was appended at the end. For example, old
                        // length 3 and new length 40 log the last 37 characters.
                        FirebaseAnalyticsHelper.trackPasteEvent(getContext(), "vidcombo_main_fragment", "url_input", pastedText);
                        Log.d("VidComboMainFragment", "Paste event detected. Length difference: " + diff);
                    }
                }
                
                // Update previous text for next comparison
                previousUrlText = text;
                
                // Handle normal URL input
                handleUrlInputChange(text.trim());
            }
        });

        downloadBtn.setOnClickListener(v -> {
            handleDownload();
        });

        settingsBtn.setOnClickListener(v -> {
            openSettings();
        });


        setupCommunitySection();
        setupTouchFeedback();

        // Ensure UI is in proper initial state
        downloadBtn.setEnabled(true);
        // This is the same label `handleUrlInputChange` shows for empty input.
        downloadBtn.setText("Paste YouTube Link");
    }

    /**
     * Each button scales to 96% on press and back to full size on release or cancel, over 150 ms.
     * Returning false leaves the event unconsumed, so the click listeners still fire.
     */
    private void setupTouchFeedback() {
        View[] buttons = {downloadBtn, settingsBtn};

        for (View button : buttons) {
            if (button != null) {
                button.setOnTouchListener((v, event) -> {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(150).start();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                            break;
                    }
                    return false;
                });
            }
        }
    }

    private void setupSwipeRefresh() {
        if (swipeRefreshLayout != null) {
            // Set refresh colors
            swipeRefreshLayout.setColorSchemeResources(
                R.color.vidcombo_electric_blue,
                R.color.vidcombo_neon_green,
                R.color.vidcombo_premium_gold
            );

            // Set refresh background color
            swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.vidcombo_bg_primary);

            // Set refresh listener
            swipeRefreshLayout.setOnRefreshListener(this::onSwipeRefresh);
        }
    }

    /**
     * `refreshHomeScreen` finishes immediately; the one-second delay only keeps the spinner
     * visible. The delayed task re-checks the field because it runs later.
     */
    private void onSwipeRefresh() {
        // Refresh the home screen
        refreshHomeScreen();

        // Set refreshing to false after a short delay
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.postDelayed(() -> {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        }
    }

    /**
     * The gradient spans the measured width of the text present at setup horizontally and the text
     * size vertically, so text set later keeps the old span. CLAMP repeats the edge colours beyond
     * that range.
     */
    private void setupGradientText() {
        if (gradientTextView != null) {
            // Create gradient from electric blue to purple
            float width = gradientTextView.getPaint().measureText(gradientTextView.getText().toString());
            LinearGradient gradient = new LinearGradient(
                0, 0, width, gradientTextView.getTextSize(),
                new int[]{
                    getResources().getColor(R.color.vidcombo_electric_blue, null),
                    getResources().getColor(R.color.vidcombo_purple, null)
                },
                null,
                Shader.TileMode.CLAMP
            );
            gradientTextView.getPaint().setShader(gradient);
        }
    }

    /**
     * Three outcomes: empty input shows the paste label, link-like input goes to `processUrl`
     * unless one is already pending, and any other text shows "Search". Link-like input leaves the
     * label unchanged.
     */
    private void handleUrlInputChange(String url) {
        if (TextUtils.isEmpty(url)) {
            downloadBtn.setText("Paste YouTube Link");
        } else if (isValidYouTubeUrl(url)) {
            if (!isProcessingUrl) {
                processUrl(url);
            }
        } else {
            downloadBtn.setText("Search");
        }
    }

    /**
     * True when either host substring appears or `UrlFinder` finds any URL in the text. Links to
     * other sites therefore pass, and "youtu.be" alone passes without a scheme.
     */
    private boolean isValidYouTubeUrl(String url) {
        return url.contains("youtube.com") || url.contains("youtu.be") ||
               UrlFinder.firstUrlFromInput(url) != null;
    }

    /**
     * Only emptiness decides the action, so a link still sitting in the field is sent to search
     * rather than routed.
     */
    private void handleDownload() {
        String input = urlInput.getText().toString().trim();

        if (TextUtils.isEmpty(input)) {
            // Paste from clipboard
            handlePasteAction();
        } else {
            // Search or process input
            startSearch(input);
        }
    }

    /**
     * Only the first clip item is read. Link-like text is routed without filling the field. Other
     * text is written into the field, which runs the `TextWatcher`: the label becomes "Search",
     * and text longer than one character is also logged as a paste.
     */
    private void handlePasteAction() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            // Clip items without text (e.g. URIs) yield null
            CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
            String clipboardText = clipText == null ? "" : clipText.toString().trim();
            if (!TextUtils.isEmpty(clipboardText)) {
                if (isValidYouTubeUrl(clipboardText)) {
                    processUrl(clipboardText);
                } else {
                    urlInput.setText(clipboardText);
                }
            } else {
                showFeedback("Clipboard is empty", "error");
            }
        } else {
            showFeedback("No content in clipboard", "error");
        }
    }

    /**
     * The flag is set before anything else so that edits during the hand-off don't route the text
     * again. Each call posts its own ten-second timer. When a timer fires while the flag is still
     * set and the fragment is attached, it clears the field and resets the state. The text itself
     * becomes the data `Uri` of an explicit `ACTION_VIEW` intent to `RouterActivity`.
     */
    private void processUrl(String url) {
        // Mark URL as being processed
        isProcessingUrl = true;
        lastProcessedUrl = url;

        // Handle URL processing delay
        clearInputHandler.postDelayed(() -> {
            // If URL is still being processed after 10 seconds, clear input
            if (isProcessingUrl && isAdded()) {
                urlInput.setText("");
                isProcessingUrl = false;
                lastProcessedUrl = "";
            }
        }, 10000); // 10 seconds delay
        
        // Navigate to RouterActivity
        Intent intent = new Intent(getContext(), RouterActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * On success the field is cleared. Any exception shows a toast and leaves the text in place
     * for another try.
     */
    private void startSearch(String query) {
        try {
            NavigationHelper.openSearch(activity, ServiceHelper.getSelectedServiceId(activity), query);
            urlInput.setText(""); // Clear input after search
        } catch (Exception e) {
            showFeedback("Error opening search", "error");
        }
    }

    /**
     * The type argument is ignored; every call shows the same short toast.
     */
    private void showFeedback(String message, String type) {
        // Just show a simple toast
        ToastUtil.showShort(getContext(),message);
    }

    private void openSettings() {
        try {
            NavigationHelper.openSettings(requireContext());
        } catch (Exception e) {
            ToastUtil.showShort(getContext(),"Error opening settings");
        }
    }

    /**
     * Clearing the field runs the `TextWatcher` as well. Neither `isProcessingUrl` nor a pending
     * clear timer is touched here.
     */
    private void refreshHomeScreen() {
        // Refresh the home screen - clear inputs and reset state
        if (urlInput != null) {
            urlInput.setText("");
        }
        if (downloadBtn != null) {
            downloadBtn.setText("Paste YouTube Link");
        }
        ToastUtil.showShort(getContext(),"VidCombo refreshed");
    }

    /**
     * Builds one inflated item per configured channel. `removeAllViews` runs first so a repeated
     * call doesn't duplicate icons. A channel without an icon URL keeps the layout's default icon.
     * Any exception is printed, and the icons added before it stay in place.
     */
    private void setupCommunitySection() {
        if (socialIconsContainer == null) return;

        try {
            SocialChannelManager socialChannelManager = new SocialChannelManager(getContext());
            SocialChannelManager.SocialChannelsConfig config = socialChannelManager.getSocialChannelsConfig();

            if (config != null && config.channels != null) {
                socialIconsContainer.removeAllViews();

                for (SocialChannelManager.SocialChannel channel : config.channels) {
                    View socialItemView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_social_icon, socialIconsContainer, false);

                    ImageView iconView = socialItemView.findViewById(R.id.social_icon);
                    TextView nameView = socialItemView.findViewById(R.id.social_name);

                    nameView.setText(channel.name);

                    // Load icon using Picasso
                    if (channel.iconUrl != null && !channel.iconUrl.isEmpty()) {
                        // The placeholder shows while the image loads, and the same icon replaces
                        // it if loading fails.
                        Picasso.get()
                            .load(channel.iconUrl)
                            .placeholder(R.drawable.ic_apps)
                            .error(R.drawable.ic_apps)
                            .into(iconView);
                    }

                    // Set click listener
                    socialItemView.setOnClickListener(v -> {
                        try {
                            // The catch covers failures such as no installed app handling the
                            // `Uri`, which makes `startActivity` throw
                            // `ActivityNotFoundException`.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(channel.url));
                            startActivity(intent);
                        } catch (Exception e) {
                            ToastUtil.showShort(getContext(),"Error opening " + channel.name);
                        }
                    });

                    socialIconsContainer.addView(socialItemView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up handler callbacks to prevent memory leaks
        if (clearInputHandler != null) {
            // A null token removes every pending runnable, including the ten-second clear.
            clearInputHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start particle animation when fragment becomes visible
        if (particleView != null) {
            // Started on each resume and stopped in `onPause`, so it runs only while the fragment
            // is in the foreground.
            particleView.startAnimation();
        }
        
        // If we have a processed URL and it's still being processed, reset the UI
        if (isProcessingUrl) {
            // Cancel any pending clear operations
            clearInputHandler.removeCallbacksAndMessages(null);
            
            // Clear the URL input to prepare for fresh processing
            urlInput.setText("");
            
            // Reset processing state
            isProcessingUrl = false;
            // Returning here with the flag still set means the routing activity was opened.
            // Clearing the field and the flag lets the same link be pasted and routed again, and
            // removing callbacks first stops the old timer from clearing a fresh input.
            lastProcessedUrl = "";
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause particle animation when fragment is not visible
        if (particleView != null) {
            particleView.stopAnimation();
        }
    }
}
