package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Stand-in for the view binding runtime's interface (androidx.databinding:viewbinding is not
 * served here): a binding class exposes the root of the layout it binds.
 */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
