/*
 * Shows a full-height, expanded bottom sheet that hosts a SearchFragment for a given service id
 * and search string. newInstance stores both in the arguments, onCreate reads them back, and
 * onViewCreated wires the back button and drag handle to dismiss before placing the SearchFragment
 * in the child container. onCreateDialog styles the window and the sheet once the dialog is shown,
 * and dragging the sheet to hidden dismisses it. On dismissal a MainActivity host restores its
 * video detail overlay. With an empty search string, onResume focuses the search field and raises
 * the keyboard after short delays, and onDestroyView hides the keyboard again.
 */
package org.schabi.newpipe.fragments.list.search;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.schabi.newpipe.MainActivity;
import org.schabi.newpipe.databinding.BottomSheetSearchBinding;

import vidcombo.video.downloader.R;

public class SearchBottomSheet extends BottomSheetDialogFragment {

    /**
     * Argument keys, written by newInstance and read in onCreate.
     */
    private static final String KEY_SERVICE_ID = "key_service_id";
    private static final String KEY_SEARCH_STRING = "key_search_string";

    /**
     * Both fields come from the arguments in onCreate. The fallback defaults there are 0 and "".
     */
    private int serviceId;
    private String searchString;

    /**
     * Valid only between onCreateView and onDestroyView, which sets it back to null.
     */
    private BottomSheetSearchBinding binding;
    /**
     * Set by loadSearchFragment and read by the delayed task in onResume to reach the search
     * field.
     */
    private SearchFragment searchFragment;

    /**
     * The values travel in the arguments bundle rather than in fields, so a sheet that the system
     * recreates still gets them back in onCreate.
     */
    public static SearchBottomSheet newInstance(final int serviceId,
                                                @NonNull final String searchString) {
        final SearchBottomSheet instance = new SearchBottomSheet();
        final Bundle args = new Bundle();
        args.putInt(KEY_SERVICE_ID, serviceId);
        args.putString(KEY_SEARCH_STRING, searchString);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Uses the window token of this fragment's view, so it does nothing once getView returns null.
     */
    private void hideKeyboard() {
        final View view = getView();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager)
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Runs on each onViewCreated, and replace swaps out any fragment already in the container
     * instead of stacking a second one. The commit is asynchronous, so the new fragment's view may
     * not exist yet when this returns, which is why onResume checks searchFragment.getView().
     */
    private void loadSearchFragment() {
        searchFragment = SearchFragment.getInstance(serviceId, searchString);

        final FragmentManager childFragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.replace(R.id.search_fragment_container, searchFragment);
        transaction.commit();
    }

    private void setupViews() {
        // The back button and the drag handle both close the whole sheet.
        binding.backButton.setOnClickListener(v -> dismiss());
        binding.dragHandle.setOnClickListener(v -> dismiss());
    }

    private void showKeyboard(@Nullable final View view) {
        if (view == null) {
            return;
        }

        // The keyboard request runs 100 ms later through the view's message queue, after the focus
        // request made by the caller.
        view.postDelayed(() -> {
            // The view's context, as the sheet may have been closed in the meantime.
            final InputMethodManager imm = (InputMethodManager)
                    view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created, and onCreateDialog passes the same
        // theme to the dialog as well.
        setStyle(STYLE_NORMAL, R.style.VidComboBottomSheetDialogTheme);
        if (getArguments() != null) {
            // A missing key falls back to service 0 and an empty query, and an empty query makes
            // onResume open the keyboard.
            serviceId = getArguments().getInt(KEY_SERVICE_ID, 0);
            searchString = getArguments().getString(KEY_SEARCH_STRING, "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final BottomSheetDialog dialog = new BottomSheetDialog(requireContext(),
                R.style.VidComboBottomSheetDialogTheme);

        // The styling runs when the dialog is shown, because the window and the Material sheet
        // container are only looked up at that point.
        dialog.setOnShowListener(d -> {
            final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) d;

            if (bottomSheetDialog.getWindow() != null) {
                bottomSheetDialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent);
                // The window is see-through, and the content behind it is dimmed at 0.7 of the
                // maximum.
                bottomSheetDialog.getWindow().setDimAmount(0.7f);

                // With this set to false the sheet can draw behind the system bars, and swiping
                // brings the bars back temporarily.
                WindowCompat.setDecorFitsSystemWindows(
                        bottomSheetDialog.getWindow(), false);

                final WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(
                                bottomSheetDialog.getWindow(),
                                bottomSheetDialog.getWindow().getDecorView());
                if (controller != null) {
                    controller.setSystemBarsBehavior(
                            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }

            // The Material container that wraps this fragment's view. Clearing its background
            // leaves only the layout's own background visible.
            final FrameLayout bottomSheet = bottomSheetDialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackground(null);

                final BottomSheetBehavior<FrameLayout> behavior =
                        BottomSheetBehavior.from(bottomSheet);

                final ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                // MATCH_PARENT height makes the expanded state fill the screen instead of stopping
                // at the content height.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                bottomSheet.setLayoutParams(layoutParams);

                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                // Since collapsed is skipped and the peek height is 0, a downward drag goes
                // straight from expanded to hidden.
                behavior.setSkipCollapsed(true);
                behavior.setDraggable(true);
                behavior.setPeekHeight(0);

                behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull final View bottomSheet,
                                               final int newState) {
                        // A hidden sheet is dismissed so that the fragment does not stay attached
                        // with nothing visible.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onSlide(@NonNull final View bottomSheet,
                                        final float slideOffset) {
                    }
                });
            }
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        binding = BottomSheetSearchBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard when the view is torn down. The binding is cleared only after this
        // call.
        hideKeyboard();
        binding = null;
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only a MainActivity host knows how to restore the overlay, and any other host is left
        // alone.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).restoreVideoDetailOverlay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The search field gets focus 200 ms after resume, and showKeyboard adds another 100 ms,
        // so the keyboard request comes about 300 ms after resume. Both null checks cover a
        // fragment commit that has not produced a view yet.
        if (searchString.isEmpty()) {
            binding.getRoot().postDelayed(() -> {
                if (searchFragment != null && searchFragment.getView() != null) {
                    final View searchEditText = searchFragment.getSearchEditText();
                    if (searchEditText != null) {
                        searchEditText.requestFocus();
                        showKeyboard(searchEditText);
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The click handlers are wired first, and then the search fragment is loaded into the
        // child container.
        setupViews();
        loadSearchFragment();
    }
}
