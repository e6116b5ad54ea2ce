/*
 * Shows one fixed remote image in an ImageView. The image is downloaded and decoded on a single
 * background thread, then the bitmap is cached statically so later calls set it directly without
 * network access.
 */
package org.schabi.newpipe.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TikVancedIconHelper {
    /**
     * A single thread, so queued downloads run one after another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written on the executor thread and read on the caller's thread.
     */
    private static Bitmap cachedIcon = null;
    @SuppressLint("CheckResult")
    public static void loadTikVancedIcon(@NonNull Context context, @NonNull ImageView target) {
        if (cachedIcon != null) {
            target.setImageBitmap(cachedIcon);
            return;
        }
        
        executor.execute(() -> {
            try {
                URL url = new URL("https://img.youtube.com/vi/qB80gQZcgVw/maxresdefault.jpg");
                @SuppressLint("UseKtx") HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    // decodeStream returns null for undecodable data, which leaves the cache empty
                    // so the next call tries again.
                    cachedIcon = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
                
                // Posted so that the view is updated on its UI thread instead of the executor
                // thread.
                target.post(() -> {
                    if (cachedIcon != null) {
                        target.setImageBitmap(cachedIcon);
                    }
                });
            } catch (Exception e) {
                // Failures are only printed; the target keeps whatever image it already had.
                e.printStackTrace();
            }
        });
    }
}
