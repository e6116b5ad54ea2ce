/*
 * Animates quality-option rows in a RecyclerView. Added rows fade in while sliding from one row
 * width to the right, with a delay that grows with layout position so they arrive one after
 * another. A change where the old and new holder are the same object plays a short
 * shrink-and-restore pulse. Changes between two different holders fall back to
 * DefaultItemAnimator. Each custom animation reports completion through the matching dispatch call
 * when its set ends, and the duration getters return the same values the sets use.
 */
package org.schabi.newpipe.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom ItemAnimator for smooth quality option animations.
 */
public class QualityItemAnimator extends DefaultItemAnimator {

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        final View itemView = holder.itemView;

        // Initial state
        itemView.setAlpha(0f);
        // The row is moved off-screen and made transparent before the set starts, so it stays
        // hidden during the stagger delay instead of showing at its resting spot.
        itemView.setTranslationX(itemView.getWidth());

        // Create animators
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(itemView, "alpha", 0f, 1f);
        final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(itemView, "translationX",
                itemView.getWidth(), 0f);

        // Combine animations
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, translationAnimator);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        // Each row waits 50 ms per layout position, e.g. position 3 starts after 150 ms.
        animatorSet.setStartDelay(holder.getLayoutPosition() * 50L); // Stagger animation

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reports the add as finished only once the set ends, so the RecyclerView tracks
                // this holder as animating until then.
                dispatchAddFinished(holder);
            }
        });

        animatorSet.start();
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder,
                                 RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        // Only an in-place change on a single holder, such as a rebind after notifyItemChanged,
        // gets the pulse.
        if (oldHolder == newHolder) {
            // Selection change animation
            final View itemView = newHolder.itemView;

            // Keyframes 1, 0.98, 1 shrink the row by 2% and return it, so it ends at normal size.
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(itemView, "scaleX", 1f, 0.98f, 1f);
            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(itemView, "scaleY", 1f, 0.98f, 1f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new DecelerateInterpolator());

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dispatchChangeFinished(newHolder, true);
                }
            });

            animatorSet.start();
            return true;
        }

        return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
    }

    @Override
    public long getAddDuration() {
        // Kept equal to the 300 ms used by animateAdd so the reported and real durations agree.
        return 300;
    }

    @Override
    public long getChangeDuration() {
        return 200;
    }
}
