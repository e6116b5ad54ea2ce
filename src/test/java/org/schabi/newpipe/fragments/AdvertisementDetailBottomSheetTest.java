/*
 * Exercises the advertisement detail bottom sheet inside a Robolectric StoreActivity: opening it
 * from the list, its open-store button, and the APK download path. setUp starts a local HttpServer
 * on a free port that serves a fixed zero-filled APK, so downloads run over real HTTP; tearDown
 * stops it. The download helper sets the install permission, presses download and waits until the
 * sheet is gone or its progress card is hidden. Each test then checks the toast, the started
 * intent or the saved file.
 */
package org.schabi.newpipe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.schabi.newpipe.StoreTests.waitFor;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.schabi.newpipe.StoreActivity;
import org.schabi.newpipe.StoreTests;
import org.schabi.newpipe.models.AdvertisementModel;
import org.schabi.newpipe.util.NavigationHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementDetailBottomSheetTest {
    /**
     * 300,000 zero bytes; the install test compares the saved file's length with this.
     */
    private static final byte[] APK = new byte[300_000];
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String apkUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building apkUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/melodia.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.start();
        apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/melodia.apk";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void tapShowsMarkdownAndOpenStoreViewsProductUrl() throws Exception {
        // Row index 1 is the second of the three ads loaded by openStore; its sheet is found by
        // the tag advertisement_detail.
        final StoreActivity activity = StoreTests.openStore();
        ((RecyclerView) activity.findViewById(R.id.advertisement_recycler_view)).getChildAt(1)
                .performClick();
        final FragmentManager fm = activity.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag("advertisement_detail") != null);
        final View sheet = fm.findFragmentByTag("advertisement_detail").requireView();
        assertEquals("Scribbly: AI Note Taker, Notebook",
                ((TextView) sheet.findViewById(R.id.advertisement_title)).getText().toString());
        final String description = ((TextView) sheet.findViewById(R.id.advertisement_description))
                .getText().toString();
        // The description is checked only in fragments: a leading sentence, and a heading that
        // ends up on a line of its own.
        assertTrue(description.startsWith("Meet Scribbly — your intelligent"));
        assertTrue(description.contains("\nWhy Scribbly Stands Out:\n"));

        // Opening the store starts an ACTION_VIEW for the ad's product URL and then removes the
        // sheet, which the final wait confirms.
        sheet.findViewById(R.id.open_store_button).performClick();
        final Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://scribbly.example/install", view.getDataString());
        waitFor(() -> fm.findFragmentByTag("advertisement_detail") == null);
    }

    /** Opens the sheet of the served .apk product. */
    private AdvertisementDetailBottomSheet openApkSheet() throws Exception {
        final StoreActivity activity = StoreTests.openStore();
        // A bare model with only a title and a product URL. The URL points at the local APK, and
        // the title names the saved file, as the install test shows.
        final AdvertisementModel ad = new AdvertisementModel();
        ad.setTitle("Melodia");
        ad.setProductUrl(apkUrl);
        NavigationHelper.openAdvertisementDetail(activity, ad);
        final FragmentManager fm = activity.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag("advertisement_detail") != null);
        return (AdvertisementDetailBottomSheet) fm.findFragmentByTag("advertisement_detail");
    }

    /** Opens the sheet of the served .apk product, presses download and waits for the outcome. */
    private View download(final boolean installAllowed) throws Exception {
        // Set before the sheet opens, so the value is in place whenever the download finishes.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(installAllowed);
        final Fragment sheet = openApkSheet();
        final View view = sheet.requireView();
        final View card = view.findViewById(R.id.download_progress_card);
        view.findViewById(R.id.download_apk_button).performClick();
        // The progress card must already be visible right after the click.
        assertEquals(View.VISIBLE, card.getVisibility());
        // Either outcome ends the wait: the sheet may be dismissed, or it may stay with the card
        // hidden again after a failure or a permission request.
        waitFor(() -> !sheet.isAdded() || card.getVisibility() == View.GONE);
        return view;
    }

    @Test
    public void apkIsDownloadedThenInstalled() throws Exception {
        final View sheet = download(true);
        // Progress ends at 100 and the install intent carries the APK MIME type. The file lands in
        // the app's external Downloads folder as the title plus _store.apk.
        assertEquals(100, ((ProgressBar) sheet.findViewById(R.id.download_progress_bar))
                .getProgress());
        final Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(APK.length, new File(app.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS), "Melodia_store.apk").length());
        assertEquals("Installation started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressReportedAsTheSheetClosesIsDropped() throws Exception {
        // Passes only if a progress report sent from another thread and handled after dismissal
        // throws nothing; no assertion reads the progress itself.
        final AdvertisementDetailBottomSheet sheet = openApkSheet();
        // The download's thread reports while the sheet is still open...
        final Thread download = new Thread(() -> sheet.onDownloadProgress(40));
        download.start();
        download.join();
        // ...and the user closes it before the report reaches the screen.
        sheet.dismiss();
        // Runs the dismissal now, so the sheet is detached before the looper delivers the queued
        // report.
        sheet.getParentFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isAdded());
    }

    @Test
    public void apkWithoutInstallPermissionAsksForIt() throws Exception {
        final View sheet = download(false);
        // Without permission, the sheet opens the settings screen for unknown-source installs for
        // this app's package, and the download button is enabled again.
        final Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:vidcombo.video.downloader", ask.getDataString());
        assertTrue(sheet.findViewById(R.id.download_apk_button).isEnabled());
    }

    @Test
    public void refusedDownloadIsReportedAndSheetReset() throws Exception {
        // Stopping the server before the download makes the connection fail; the toast carries the
        // exception message and the button is enabled again.
        server.stop(0);
        final View sheet = download(true);
        assertEquals("Download failed: Connection refused", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.findViewById(R.id.download_apk_button).isEnabled());
    }
}
