/*
 * Robolectric tests of MainActivity started from the launcher intent. setUp starts a local HTTP
 * server that answers every path with 1200 zero bytes, creates the download service with its
 * binder registered for binding, and launches the activity. tab returns the single visible
 * fragment in the container, select switches tabs and drains the main looper, home finds views in
 * the Home tab, and nextActivity pops the next recorded activity start. The tests cover tab
 * switching, links typed or pasted that go through RouterActivity to a finished download, the
 * search sheet, the settings and channel buttons, refresh, paste reporting and the particle
 * animation.
 */
package org.schabi.newpipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.schabi.newpipe.StoreTests.waitFor;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.schabi.newpipe.fragments.DownloadedFragment;
import org.schabi.newpipe.fragments.StoreFragment;
import org.schabi.newpipe.fragments.VidComboMainFragment;
import org.schabi.newpipe.fragments.list.search.SearchBottomSheet;
import org.schabi.newpipe.fragments.list.search.SearchFragment;
import org.schabi.newpipe.settings.SettingsActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import us.shandian.giga.service.DownloadManagerService;
import vidcombo.video.downloader.R;

/** The app as started by its launcher intent: the bottom bar, Home and the search sheet. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    private Application app;
    private DownloadManagerService service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length of 1200 matches the bytes written, and the download test checks
            // the saved file against the same number.
            exchange.sendResponseHeaders(200, 1200);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1200]);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The service is built directly so that tests can feed it intents through onStartCommand
        // themselves.
        service = Robolectric.buildService(DownloadManagerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadManagerService.class), service.onBind(null));
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(
                app.getPackageName());
        // Fails early when the launcher intent does not name MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the work posted during setup, such as fragment transactions, so tab() finds the
        // Home fragment.
        idle();
        // Afterwards getNextStartedService returns only starts caused by a test.
        shadowOf(app).clearStartedServices(); // Robolectric records the binding as a start
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab fragment that is shown. */
    private Fragment tab() {
        Fragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments in the container that are not hidden count; a second such fragment
            // fails the assertion.
            if (f.getId() == R.id.fragment_container && !f.isHidden()) {
                assertNull("one tab at a time", shown);
                shown = f;
            }
        }
        return shown;
    }

    private void select(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(id);
        idle();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private <T extends View> T home(int id) {
        // The cast and requireView make this helper usable only while Home is the shown tab.
        return ((VidComboMainFragment) tab()).requireView().findViewById(id);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent nextActivity() {
        // Each call removes the intent it returns, so a second call gives the next start or null;
        // the tests use that to prove a single start.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bottomBarSwitchesTabsAndKeepsEachFragment() {
        final Fragment home = tab();
        assertTrue(home instanceof VidComboMainFragment);
        select(R.id.nav_downloads);
        final Fragment downloads = tab();
        assertTrue(downloads instanceof DownloadedFragment);
        // Switching hides the previous tab instead of removing it.
        assertTrue(home.isHidden());
        assertEquals("Downloaded", title());
        select(R.id.nav_store);
        assertTrue(tab() instanceof StoreFragment);
        assertEquals("VidCombo", title());
        select(R.id.nav_downloads);
        // assertSame shows that returning to a tab reuses its fragment rather than creating a new
        // one.
        assertSame(downloads, tab());
        assertEquals("Downloaded", title());
        select(R.id.nav_home);
        assertSame(home, tab());
        assertEquals("VidCombo", title());
        // After every tab has been visited, and two of them twice, there are exactly three
        // fragments.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void typedLinkIsDownloadedThroughRouterActivityAndShowsInDownloads() throws Exception {
        // Setting text that holds a link among other words starts the router without any click.
        this.<EditText>home(R.id.url_input).setText("look: " + url("/music/song.mp3?x=1"));
        final Intent router = nextActivity();
        assertEquals(RouterActivity.class.getName(), router.getComponent().getClassName());

        // The router must finish during setup, after its toast names the file taken from the
        // link's last path segment.
        assertTrue(Robolectric.buildActivity(RouterActivity.class, router).setup().get()
                .isFinishing());
        assertEquals("Downloading song.mp3", ShadowToast.getTextOfLatestToast());
        // Robolectric only records the router's service start, so the test hands the recorded
        // intent to the service itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        select(R.id.nav_downloads);
        final RecyclerView list = tab().requireView().findViewById(R.id.mission_recycler);
        // The download runs on a real thread against the local server, so waitFor polls until the
        // single row reads Finished.
        waitFor(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0)
                .findViewById(R.id.item_status)).getText().toString().startsWith("Finished"));
        final File music = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC);
        // The .mp3 link gives kind 'a', so the file lands in the public Music folder, named
        // without the query.
        assertEquals(1200, new File(music, "song.mp3").length());
    }

    @Test
    public void linkTypedKeyByKeyOpensTheRouterOnce() {
        final EditText input = home(R.id.url_input);
        // The link only becomes complete partway through the typing, and the router must still
        // open once rather than once per later key.
        for (char key : url("/clip.mp4").toCharArray()) {
            input.append(String.valueOf(key));
        }
        assertEquals(RouterActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertNull(nextActivity());
    }

    @Test
    public void routerPicksTheKindByTheLinksExtensionAndRefusesTextWithoutLink() {
        // The extension check ignores case and the query: b.MP3?q=1 gives 'a', while links without
        // an audio extension give 'v'.
        assertEquals('a', RouterActivity.kindOf("https://host/a/b.MP3?q=1"));
        assertEquals('v', RouterActivity.kindOf("https://host/clip.mp4"));
        assertEquals('v', RouterActivity.kindOf("https://www.youtube.com/watch?v=abc"));
        // The name is the last path segment; a link with no path falls back to download.
        assertEquals("watch", RouterActivity.fileNameOf("https://www.youtube.com/watch?v=abc"));
        assertEquals("download", RouterActivity.fileNameOf("https://host"));

        // A data string with no http link makes the router toast and finish without starting the
        // service.
        final Intent intent = new Intent(app, RouterActivity.class)
                .setData(android.net.Uri.parse("no link here"));
        assertTrue(Robolectric.buildActivity(RouterActivity.class, intent).setup().get()
                .isFinishing());
        assertEquals("No link found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void plainTextSearchesInTheSheetWhichGivesTheTabBackWhenClosed() {
        final EditText input = home(R.id.url_input);
        input.setText("cats");
        final TextView button = home(R.id.download_btn);
        // The button reads Search while the field holds plain text; after the click the field is
        // emptied and the label goes back.
        assertEquals("Search", button.getText().toString());
        final Fragment home = tab();
        button.performClick();
        idle();
        assertEquals("", input.getText().toString());
        assertEquals("Paste YouTube Link", button.getText().toString());

        final SearchBottomSheet sheet = (SearchBottomSheet) activity.getSupportFragmentManager()
                .findFragmentByTag("search_bottom_sheet");
        final SearchFragment search = (SearchFragment) sheet.getChildFragmentManager()
                .findFragmentById(R.id.search_fragment_container);
        assertEquals("cats", search.getSearchEditText().getText().toString());
        // The sheet's container fills the height and opens expanded.
        final View bottomSheet = ((BottomSheetDialog) sheet.requireDialog())
                .findViewById(com.google.android.material.R.id.design_bottom_sheet);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, bottomSheet.getLayoutParams().height);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(bottomSheet).getState());

        // closing the sheet shows the current tab again
        activity.getSupportFragmentManager().beginTransaction().hide(home).commitNow();
        // Home was hidden by hand just above, so finding it shown after the back click proves that
        // closing the sheet restored it.
        sheet.requireView().findViewById(R.id.back_button).performClick();
        idle();
        assertFalse(sheet.isAdded());
        assertSame(home, tab());
    }

    @Test
    public void emptyFieldPastesTheClipboard() {
        final ClipboardManager clipboard =
                (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        final View button = home(R.id.download_btn);

        // Three cases with an empty field: a link in the clipboard opens the router, plain text is
        // pasted into the field, and an empty clipboard gives a toast and starts nothing.
        clipboard.setPrimaryClip(ClipData.newPlainText("", url("/clip.mp4")));
        button.performClick();
        assertEquals(RouterActivity.class.getName(), nextActivity().getComponent().getClassName());

        // The field is emptied before each click, because the button pastes only into an empty
        // field.
        this.<EditText>home(R.id.url_input).setText("");
        clipboard.setPrimaryClip(ClipData.newPlainText("", "funny dogs"));
        button.performClick();
        assertEquals("funny dogs", this.<EditText>home(R.id.url_input).getText().toString());

        this.<EditText>home(R.id.url_input).setText("");
        clipboard.clearPrimaryClip();
        button.performClick();
        assertEquals("No content in clipboard", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
    }

    @Test
    public void settingsButtonAndCommunityChannelsOpenTheirTargets() {
        home(R.id.settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());

        final ViewGroup channels = home(R.id.social_icons_container);
        // The second of the three channel rows is checked by its label, then its click must send
        // an ACTION_VIEW intent for the page link below.
        assertEquals(3, channels.getChildCount());
        assertEquals("Facebook",
                ((TextView) channels.getChildAt(1).findViewById(R.id.social_name)).getText());
        channels.getChildAt(1).performClick();
        final Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://facebook.example/vidcombo", view.getDataString());
    }

    @Test
    public void refreshClearsPasteIsReportedAndParticlesMoveOnlyWhileResumed() {
        final EditText input = home(R.id.url_input);
        // The log is cleared so that earlier lines don't count. A one-character append logs
        // nothing; the three-character append counts as a paste, and its event carries
        // text_length=3, the inserted length rather than the field's four.
        ShadowLog.clear();
        input.append("a");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        input.append("bcd");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg
                .contains("text_length=3"));

        final SwipeRefreshLayout refresh = home(R.id.swipe_refresh_layout);
        // The refresh listener is read from the layout's private field and called directly, in
        // place of a swipe.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener")
                .onRefresh();
        assertEquals("", input.getText().toString());
        assertEquals("VidCombo refreshed", ShadowToast.getTextOfLatestToast());

        final View particles = home(R.id.particle_view);
        // getField returns the view's own array, so the same reference shows later positions
        // without being read again.
        final float[] x = ReflectionHelpers.getField(particles, "x");
        float[] before = x.clone();
        // 100 ms of looper time runs about six 16 ms frames, so at least one dot must move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(java.util.Arrays.equals(before, x));
        // Once the tab is paused, another 100 ms of looper time must leave every position
        // unchanged.
        tab().onPause();
        before = x.clone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(java.util.Arrays.equals(before, x));
    }
}
