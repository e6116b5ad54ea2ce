/*
 * Animates COUNT dots. The constructor gives each dot a random velocity, and onSizeChanged
 * scatters the dots over the new size. While running is set, the frame runnable moves the dots
 * with step, redraws through invalidate and posts itself again after FRAME_MILLIS. startAnimation
 * and stopAnimation switch that loop on and off, and detaching from the window stops it so that no
 * frame stays posted.
 */
package org.schabi.newpipe.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Random;

import vidcombo.video.downloader.R;

/**
 * Background of small dots drifting across the view, one step a frame while started.
 */
public class ParticleView extends View {
    private static final int COUNT = 40;
    /**
     * A 16 ms frame gives about 62 frames a second (1000 / 16 = 62.5).
     */
    private static final long FRAME_MILLIS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Positions are set only in onSizeChanged, so before the first layout every dot sits at 0, 0.
     */
    private final float[] x = new float[COUNT];
    private final float[] y = new float[COUNT];
    private final float[] speedX = new float[COUNT];
    private final float[] speedY = new float[COUNT];
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            step();
            invalidate();
            // A frame that is already running when stopAnimation clears the flag does not post
            // again, so the loop ends there.
            if (running) {
                postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    public ParticleView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.vidcombo_electric_blue, null));
        paint.setAlpha(90);
        for (int i = 0; i < COUNT; i++) {
            // Each velocity component is in [-2, 2) pixels a frame: nextFloat in [0, 1), minus
            // 0.5, times 4.
            speedX[i] = (random.nextFloat() - 0.5f) * 4;
            speedY[i] = (random.nextFloat() - 0.5f) * 4;
        }
    }

    public void startAnimation() {
        // The guard stops a second call from posting a second loop, which would double the speed.
        if (!running) {
            running = true;
            postDelayed(frame, FRAME_MILLIS);
        }
    }

    public void stopAnimation() {
        running = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < COUNT; i++) {
            // Every size change scatters the dots anew rather than scaling their old positions.
            x[i] = random.nextFloat() * w;
            y[i] = random.nextFloat() * h;
        }
    }

    private void step() {
        // Math.max keeps the divisor at least 1, because a float remainder by 0 would give NaN.
        final int w = Math.max(getWidth(), 1);
        final int h = Math.max(getHeight(), 1);
        for (int i = 0; i < COUNT; i++) {
            // Dots leaving one edge come back at the opposite one.
            x[i] = (x[i] + speedX[i] + w) % w;
            // The view size is added before the remainder, because Java's % keeps the sign of a
            // negative operand: with h = 100, y = 1 and speed -2, (1 - 2 + 100) % 100 = 99.
            y[i] = (y[i] + speedY[i] + h) % h;
        }
    }

    @Override
    protected void onDraw(@NonNull final Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < COUNT; i++) {
            // Every dot is a circle of radius 4 px in the shared translucent paint.
            canvas.drawCircle(x[i], y[i], 4, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping first removes the posted frame before the view leaves its window.
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
