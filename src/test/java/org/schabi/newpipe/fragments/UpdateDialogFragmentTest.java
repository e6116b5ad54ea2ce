/*
 * Shows the update dialog for a fixed version description, once optional and once forced, and
 * follows what its update button does. The download address comes from remote-config defaults.
 * When that address is empty, the button opens the description's link in a viewer. When it points
 * at a local HTTP server, the dialog downloads the file and asks for the install-unknown-apps
 * permission if it is missing. On a second press with the permission granted, it starts the
 * package installer.
 */
package org.schabi.newpipe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.schabi.newpipe.services.FirebaseRemoteConfigService;
import org.schabi.newpipe.util.VersionChecker;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogFragmentTest {
    private final AppCompatActivity activity = DialogTestSupport.activity();

    private UpdateDialogFragment dialog(final boolean forced) {
        // Every shown field comes from here, so the expected title, version lines and changelog in
        // the tests match these values.
        final VersionChecker.VersionInfo info = new VersionChecker.VersionInfo();
        info.updateMessage = "A new version is ready";
        info.currentVersionName = "1.0";
        info.latestVersionName = "1.2";
        info.changelog = "Faster downloads";
        info.downloadUrl = "https://downloads.example/app";
        return UpdateDialogFragment.newInstance(info, forced);
    }

    private static void remoteDownloadUrl(final String url) {
        // Defaults are what remote config returns for a key when no fetched value exists, so this
        // is how the tests choose the download address.
        FirebaseRemoteConfig.getInstance().setDefaults(
                Collections.singletonMap(FirebaseRemoteConfigService.KEY_DOWNLOAD_URL, url));
    }

    @Test
    public void optionalUpdateWithoutApkOpensTheDownloadLink() {
        // An empty address makes the update button fall back to the description's own link.
        remoteDownloadUrl("");
        final UpdateDialogFragment dialog = dialog(false);
        final View root = DialogTestSupport.show(activity, dialog);
        assertEquals("Update available",
                ((TextView) root.findViewById(R.id.update_title)).getText());
        // The version text puts the current and latest names on two lines.
        assertEquals("Current version: 1.0\nLatest version: 1.2",
                ((TextView) root.findViewById(R.id.update_version)).getText().toString());
        assertEquals("Faster downloads",
                ((TextView) root.findViewById(R.id.update_changelog)).getText());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_later).getVisibility());

        DialogTestSupport.click(root, R.id.btn_update);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://downloads.example/app", intent.getDataString());
        assertFalse(DialogTestSupport.isShowing(dialog));
    }

    @Test
    public void forcedUpdateDownloadsTheApkThenInstallsOrAsksForPermission() throws Exception {
        // The served body is 200,000 zero bytes with a matching length header, which lets the
        // dialog's progress reach 100.
        final byte[] apk = new byte[200_000];
        // Binding to port 0 picks a free port on the loopback address.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            remoteDownloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
            final UpdateDialogFragment dialog = dialog(true);
            final View root = DialogTestSupport.show(activity, dialog);
            assertEquals("Update required",
                    ((TextView) root.findViewById(R.id.update_title)).getText());
            // A forced update hides the later button, so the dialog cannot be put off.
            assertEquals(View.GONE, root.findViewById(R.id.btn_later).getVisibility());
            final ProgressBar bar = root.findViewById(R.id.progress_bar);
            final ShadowApplication app = shadowOf(activity.getApplication());
            // Not granted yet: the flag is static in Robolectric and other tests set it.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

            root.findViewById(R.id.btn_update).performClick();
            // The bar shows right after the click, before any idling.
            assertEquals(View.VISIBLE, bar.getVisibility());
            // Waits until the download finishes and the dialog starts an activity. Because
            // installs are not yet allowed, that activity is the settings screen for unknown
            // sources.
            DialogTestSupport.idleUntil(() -> app.peekNextStartedActivity() != null);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    shadowOf(activity).getNextStartedActivity().getAction());
            assertEquals(100, bar.getProgress());
            // The button is enabled again, so the user can press it once more after granting
            // permission.
            assertTrue(root.findViewById(R.id.btn_update).isEnabled());

            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            // With permission granted, a second press starts the installer for the downloaded file
            // and the dialog closes.
            DialogTestSupport.click(root, R.id.btn_update);
            DialogTestSupport.idleUntil(() -> !DialogTestSupport.isShowing(dialog));
            final Intent install = app.getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getDataString().endsWith(".apk"));
        } finally {
            server.stop(0);
        }
    }
}
