package com.xwray.groupie.viewbinding;

import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Stand-in for Groupie's view-binding item (Groupie is not served here): an item names its layout,
 * makes a binding for an inflated view and fills it in bind.
 */
public abstract class BindableItem<T extends ViewBinding> {

    public abstract void bind(@NonNull T viewBinding, int position);

    @LayoutRes
    public abstract int getLayout();

    @NonNull
    protected abstract T initializeViewBinding(@NonNull View view);

    public long getId() {
        return hashCode();
    }

    /** Used by GroupieAdapter: binds the item to a row made from its layout. */
    public final void bindView(@NonNull final View view, final int position) {
        bind(initializeViewBinding(view), position);
    }
}
