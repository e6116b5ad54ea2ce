/*
 * Drives DownloadedFragment against a real DownloadManagerService bound through ServiceLocator,
 * with downloads served by a local HttpServer. setUp binds the Robolectric service instance so the
 * fragment and the tests share one DownloadManager, then attaches the fragment to a plain
 * activity. start queues a mission through DownloadManagerService.startMission and then runs the
 * service's start command by hand, while serve picks each response from the URL path. The go and
 * stop latches hold the slow response in mid-body so pausing and resuming can be observed. rows,
 * menu and the click helpers idle the main looper so the views show the latest state.
 */
package org.schabi.newpipe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.schabi.newpipe.util.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import us.shandian.giga.get.DownloadMission;
import us.shandian.giga.service.DownloadManager;
import us.shandian.giga.service.DownloadManagerService;
import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadedFragmentTest {
    /**
     * Releases the first 1000 bytes of a /slow response; tearDown counts it down too so no handler
     * stays blocked.
     */
    private final CountDownLatch go = new CountDownLatch(1);
    /**
     * Holds a /slow response open after its first 1000 bytes until tearDown.
     */
    private final CountDownLatch stop = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private DownloadManagerService service;
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private DownloadedFragment fragment;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a blocked /slow handler wait without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DownloadManagerService.class).create().get();
        // Binding to DownloadManagerService now returns this instance's binder, so ServiceLocator
        // talks to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadManagerService.class), service.onBind(null));
        ServiceLocator.getInstance().bindDownloadService(app);
        // Empties the started-service queue so each later getNextStartedService returns the intent
        // that start just sent.
        shadowOf(app).clearStartedServices();
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        fragment = new DownloadedFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        idle();
    }

    @After
    public void tearDown() {
        // The activity is torn down first, then both latches are released so any /slow handler can
        // finish before the server stops.
        controller.pause().stop().destroy();
        go.countDown();
        stop.countDown();
        server.stop(0);
    }

    /** /404 fails; /slow sends half of 2000 bytes once go is counted down; /N sends N bytes. */
    private void serve(HttpExchange exchange) throws IOException {
        // The path without its leading slash picks the response; a Range header marks a resumed
        // request.
        final String path = exchange.getRequestURI().getPath().substring(1);
        final String range = exchange.getRequestHeaders().getFirst("Range");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("404")) {
                // A length of -1 means no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("slow") && range != null) {
                // A resumed request gets the remaining 1000 bytes as partial content, so a paused
                // mission completes at 2000.
                exchange.sendResponseHeaders(206, 1000);
                out.write(new byte[1000]);
            } else if (path.equals("slow")) {
                exchange.sendResponseHeaders(200, 2000);
                // Flushing sends the headers at once, so the mission starts and shows 0% while the
                // body waits on go.
                out.flush();
                go.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
                out.flush();
                // The response stays short of its declared 2000 bytes until stop is released.
                stop.await(10, TimeUnit.SECONDS);
            } else {
                // Any other path is a byte count: for example, /3000 returns 3000 zero bytes.
                final int n = Integer.parseInt(path);
                exchange.sendResponseHeaders(200, n);
                out.write(new byte[n]);
            }
        } catch (InterruptedException | IOException e) {
            // Interruptions or write errors end the exchange without rethrowing.
            exchange.close();
        }
    }

    /**
     * The tests use 'v' for video and 'a' for audio, as the tab test shows.
     */
    private DownloadMission start(String path, String name, char kind) {
        DownloadManagerService.startMission(app,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path, name, kind);
        // The service's start command is run by hand with the intent that startMission sent.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Index 0 is the mission just added, since the manager keeps the newest first, as the row
        // order in listsTheServicesMissions shows.
        return manager().getMissions().get(0);
    }

    private DownloadManager manager() {
        return ServiceLocator.getInstance().getDownloadService().getDownloadManager();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles before every check so main-thread callbacks from download threads are applied;
        // fails after ten seconds.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** "name: status" of each row the list shows. */
    private List<String> rows() {
        idle();
        RecyclerView list = fragment.requireView().findViewById(R.id.mission_recycler);
        // An explicit 1080x1920 measure and layout makes the RecyclerView bind its visible rows
        // for the current data.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.item_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.item_status)).getText());
        }
        return rows;
    }

    private Menu menu() {
        idle();
        // Idling first lets a pending menu invalidation rebuild the options menu before it is
        // read.
        return shadowOf(activity).getOptionsMenu();
    }

    private boolean shown(int itemId) {
        return menu().findItem(itemId).isVisible();
    }

    private void click(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static File movie(String name) {
        // Video missions are checked in the public Movies folder.
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), name);
    }

    @Test
    public void listsTheServicesMissions() throws Exception {
        DownloadMission video = start("3000", "clip.mp4", 'v');
        DownloadMission audio = start("1500", "song.m4a", 'a');
        DownloadMission broken = start("404", "broken.mp4", 'v');
        waitFor(() -> video.isFinished() && audio.isFinished()
                && broken.state == DownloadMission.ERROR);
        // Rows run newest first. Sizes use 1000-byte kilobytes, so 1500 bytes show as 1.5 kB.
        assertEquals(Arrays.asList("broken.mp4: Failed: the link could not be downloaded",
                "song.m4a: Finished · 1.5 kB", "clip.mp4: Finished · 3.0 kB"), rows());
        assertEquals(3000, movie("clip.mp4").length());
    }

    @Test
    public void tabsFilterByKindAndShowTheirEmptyTexts() throws Exception {
        View empty = fragment.requireView().findViewById(R.id.list_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No downloads yet",
                ((TextView) empty.findViewById(R.id.empty_title)).getText().toString());
        DownloadMission video = start("3000", "clip.mp4", 'v');
        waitFor(video::isFinished);
        TabLayout tabs = fragment.requireView().findViewById(R.id.download_tabs);
        // Tab 2 shows audio only and tab 1 video only; each empty tab has its own empty text.
        tabs.getTabAt(2).select();
        assertEquals(0, rows().size());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No audio downloaded",
                ((TextView) empty.findViewById(R.id.empty_title)).getText().toString());
        tabs.getTabAt(1).select();
        assertEquals(Arrays.asList("clip.mp4: Finished · 3.0 kB"), rows());
        assertEquals(View.GONE, empty.getVisibility());
        DownloadMission audio = start("1500", "song.m4a", 'a');
        waitFor(audio::isFinished);
        // The new audio mission stays off the video tab.
        assertEquals(1, rows().size());
    }

    @Test
    public void clearForgetsFinishedOnlyAndDeletesFilesAfterConfirming() throws Exception {
        DownloadMission kept = start("1000", "kept.mp4", 'v');
        DownloadMission broken = start("404", "broken.mp4", 'v');
        waitFor(() -> kept.isFinished() && broken.state == DownloadMission.ERROR);
        assertTrue(shown(R.id.clear_list));
        click(R.id.clear_list);
        // Declining file deletion still clears finished missions from the list but keeps their
        // files. Failed ones remain, and the clear item hides once nothing finished is left.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("broken.mp4: Failed: the link could not be downloaded"),
                rows());
        assertTrue(movie("kept.mp4").exists());
        assertFalse(shown(R.id.clear_list));

        DownloadMission gone = start("1000", "gone.mp4", 'v');
        waitFor(gone::isFinished);
        click(R.id.clear_list);
        press(AlertDialog.BUTTON_POSITIVE);
        // The first positive answer opens a second confirmation. The row goes only after that, and
        // then the file is deleted too.
        assertEquals(2, rows().size());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rows().size());
        assertFalse(movie("gone.mp4").exists());
    }

    @Test
    public void pauseAllAndStartAllFollowTheRunningMission() throws Exception {
        DownloadMission slow = start("slow", "slow.mp4", 'v');
        assertEquals(Arrays.asList("slow.mp4: Downloading 0% · 0 B"), rows());
        assertTrue(shown(R.id.pause_downloads));
        assertFalse(shown(R.id.start_downloads) || shown(R.id.clear_list));
        go.countDown();
        // After go, 1000 of 2000 bytes are in, but the row keeps its old text until the refresh
        // item is pressed, which then shows 50% and 1.0 kB.
        waitFor(() -> slow.done == 1000);
        assertEquals(Arrays.asList("slow.mp4: Downloading 0% · 0 B"), rows());
        click(R.id.refresh_downloads);
        assertEquals(Arrays.asList("slow.mp4: Downloading 50% · 1.0 kB"), rows());

        click(R.id.pause_downloads);
        // Pausing the running mission swaps the pause item for start.
        assertEquals(DownloadMission.PAUSED, slow.state);
        assertTrue(shown(R.id.start_downloads));
        assertFalse(shown(R.id.pause_downloads));

        click(R.id.start_downloads);
        // Starting again resumes with a Range request, so the served remaining half completes the
        // 2000-byte file.
        waitFor(slow::isFinished);
        assertEquals(2000, movie("slow.mp4").length());
        assertTrue(shown(R.id.clear_list));
        assertFalse(shown(R.id.start_downloads) || shown(R.id.pause_downloads));
    }

    @Test
    public void sortOrdersTheMissions() throws Exception {
        DownloadMission b = start("3000", "b.mp4", 'v');
        DownloadMission a = start("1000", "a.mp4", 'v');
        DownloadMission c = start("2000", "c.mp4", 'v');
        waitFor(() -> a.isFinished() && b.isFinished() && c.isFinished());
        click(R.id.sort_by_name);
        // Name sorts ascending and size descending (3000, 2000, 1000). Date puts the newest first,
        // which reverses the start order b, a, c.
        assertEquals(Arrays.asList(a, b, c), manager().getMissions());
        assertTrue(rows().get(0).startsWith("a.mp4"));
        click(R.id.sort_by_size);
        assertEquals(Arrays.asList(b, c, a), manager().getMissions());
        click(R.id.sort_by_date);
        assertEquals(Arrays.asList(c, a, b), manager().getMissions());
    }

    @Test
    public void unwritableMissionIsDownloadedAgainToThePickedDocument() throws Exception {
        // A directory at the target path makes the write fail. The mission errors, and the
        // fragment asks for a new location through ACTION_CREATE_DOCUMENT with the file's name and
        // a video MIME pattern.
        assertTrue(movie("blocked.mp4").mkdirs());
        DownloadMission mission = start("1200", "blocked.mp4", 'v');
        waitFor(() -> mission.state == DownloadMission.ERROR);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("blocked.mp4", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("video/*", picker.getType());

        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/new.mp4");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow content resolver gives the download this buffer for the picked URI, so its
        // size shows how many bytes were written.
        shadowOf(app.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(document));
        waitFor(mission::isFinished);
        assertEquals(1200, written.size());
        assertEquals("video", mission.storage.getType());
        // The row now shows the document's name rather than the first file name.
        assertEquals(Arrays.asList("new.mp4: Finished · 1.2 kB"), rows());
    }

    @Test
    public void notificationsOnlyWhileTheScreenIsAway() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        DownloadMission seen = start("1000", "seen.mp4", 'v');
        waitFor(seen::isFinished);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // Pausing the activity takes the screen away; only then does a mission event, here a
        // failure, post a notification.
        controller.pause();
        DownloadMission away = start("404", "away.mp4", 'v');
        waitFor(() -> away.state == DownloadMission.ERROR);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
