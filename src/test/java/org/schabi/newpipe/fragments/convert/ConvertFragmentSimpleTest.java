/*
 * Runs the simple conversion screen against a real ConversionService and a documents provider
 * backed by a temporary folder. Picked inputs, the chosen output folder and written outputs are
 * therefore plain files the tests can read. setUp registers the provider and hands the service's
 * binder to Robolectric, so the fragment's bind reaches it. Started service intents are only
 * recorded, so runStartedService replays the last one into the service and awaitStop waits for the
 * queue to end. The tests cover format and quality choices, the folder picker and saved folder,
 * the read permission on older API levels, history rows and their deletion, and a failing input.
 */
package org.schabi.newpipe.fragments.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class ConvertFragmentSimpleTest {
    /**
     * Holds every input and output file, and is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private AppCompatActivity activity;
    private ShadowActivity shadow;
    private ServiceController<ConversionService> service;
    private ConvertFragmentSimple fragment;

    /** A document provider over a folder: document ids are paths under it. */
    public static class Docs extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; setUp assigns it before the
         * provider is built.
         */
        static File root;

        /**
         * Document ids are relative paths; for example, id "out/song.mp3" maps to
         * root/out/song.mp3.
         */
        private static File file(Uri uri) {
            return new File(root, DocumentsContract.getDocumentId(uri));
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // Directories report the directory type and every file reports a WAV type. The
                // size column gets the file length, and any other column, including the document
                // id, gets the file name.
                row[i] = projection[i].equals(Document.COLUMN_MIME_TYPE)
                        ? (f.isDirectory() ? Document.MIME_TYPE_DIR : "audio/x-wav")
                        : projection[i].equals(Document.COLUMN_SIZE) ? f.length() : f.getName();
            }
            // A missing file yields an empty cursor instead of a row.
            if (f.exists()) c.addRow(row);
            return c;
        }

        /** Deletes a document's file, or creates a document whose bytes go to its file through a registered stream (Robolectric's
         *  ParcelFileDescriptor needs --add-opens java.io on Java 17). */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            // For delete calls, the URI in the extras names the document whose file is removed.
            if (method.endsWith("deleteDocument")) {
                file(parent).delete();
                return null;
            }
            // Any other call is treated as a create, and the new id is the parent id plus the
            // display name; for example, parent "out" and "song.mp3" give "out/song.mp3".
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(parent,
                    DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME));
            // Writes that the resolver opens for the new document go to its file, which is how
            // converted bytes reach disk.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(doc, () -> {
                try {
                    return new FileOutputStream(file(doc));
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            });
            Bundle out = new Bundle();
            // The caller reads the new document's URI from this key.
            out.putParcelable(DocumentsContract.EXTRA_URI, doc);
            return out;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Must be set before the provider is created, so every query resolves under this test's
        // folder.
        Docs.root = tmp.getRoot();
        // Registers the provider under the authority "docs", which every document URI in these
        // tests uses.
        Robolectric.buildContentProvider(Docs.class).create("docs");
        service = Robolectric.buildService(ConversionService.class).create();
        // Binding to ConversionService now returns this controller's binder, so the fragment and
        // the tests use the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConversionService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadow = shadowOf(activity);
        addFragment();
    }

    @Test
    public void convertsPickedFilesIntoPickedFolder() throws Exception {
        // With no history, the empty state is shown.
        assertEquals(View.VISIBLE, view(R.id.emptyState).getVisibility());
        View sheet = openSheet(input("song.wav", "song bytes"), input("clip.mp4", "clip bytes"));
        Spinner quality = sheet.findViewById(R.id.quality_spinner);
        // MP3 offers three bitrates, with the highest preselected.
        assertEquals(List.of("128 kbps", "192 kbps", "320 kbps"), items(quality));
        assertEquals("320 kbps", quality.getSelectedItem());
        // FLAC and WAV each replace the choices with a single disabled Original entry, and MP3 is
        // selected again afterwards for the conversion.
        for (int card : new int[]{R.id.flac_format_card, R.id.wav_format_card}) {
            sheet.findViewById(card).performClick();
            assertEquals(List.of("Original"), items(quality));
            assertFalse(quality.isEnabled());
        }
        sheet.findViewById(R.id.mp3_format_card).performClick();

        sheet.findViewById(R.id.convert_button).performClick();
        // No folder is saved yet, so converting first asks for one through the tree picker.
        Intent folderPicker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPicker.getAction());
        File out = tmp.newFolder("out");
        // The picker's answer is the tree URI for the out folder, which the provider maps into the
        // temporary folder.
        shadow.receiveResult(folderPicker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "out")));
        idle();
        runStartedService();

        // The outputs hold the inputs' bytes under the new extension.
        assertEquals("song bytes", new String(Files.readAllBytes(new File(out, "song.mp3").toPath())));
        assertEquals("clip bytes", new String(Files.readAllBytes(new File(out, "clip.mp3").toPath())));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Rows come newest first: clip, picked second, is at row 0 and song at row 1.
        for (String name : new String[]{"clip", "song"}) {
            int row = name.equals("clip") ? 0 : 1;
            assertEquals(View.VISIBLE, row(row, R.id.playButton).getVisibility());
            row(row, R.id.playButton).performClick();
            Intent play = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals("audio/*", play.getType());
            // The play URI is the output's document under the chosen tree.
            assertEquals(DocumentsContract.buildDocumentUriUsingTree(
                    DocumentsContract.buildTreeDocumentUri("docs", "out"), "out/" + name + ".mp3"), play.getData());
        }

        // Deleting asks for confirmation, and the positive button removes the song's output while
        // the clip's output stays.
        row(1, R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(out, "song.mp3").exists());
        assertTrue(new File(out, "clip.mp3").exists());
        // A new fragment reloads history from storage, showing that the deleted entry is gone
        // there too.
        addFragment();
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void asksForReadPermissionBelowAndroid13() {
        // Sets the platform to API 32, where picking files needs READ_EXTERNAL_STORAGE. The
        // finally block sets 35 back, so other tests see that value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            view(R.id.fabAddFile).performClick();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
            // Robolectric records a permission request as a started activity with this action, so
            // it is consumed here before later checks.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
            // A denial leads to a dialog whose positive button opens the app's settings page.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());

            // Once the permission is granted, the same button goes straight to the document
            // picker.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            view(R.id.fabAddFile).performClick();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadow.getNextStartedActivity().getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void showsEachStatusAndDeletesEntryWithItsFile() throws Exception {
        // History is written before the fragment is added, so the fragment loads these three
        // entries when it starts.
        ConversionHistoryManager history = new ConversionHistoryManager(app);
        File video = tmp.newFile("clip.mp4");
        // There is one completed video, one failed audio and one audio at 40% progress. Rows come
        // newest first, so the in-progress entry is row 0 and the completed one is row 2.
        history.markCompleted(history.addEntry("clip.mov", "mp4"), video.getPath());
        history.markFailed(history.addEntry("bad.wav", "mp3"));
        history.setProgress(history.addEntry("song.wav", "flac"), 40);
        addFragment();

        assertEquals("Converting 40%", ((TextView) row(0, R.id.progressText)).getText().toString());
        // A failed entry shows neither progress nor a play button.
        assertEquals(View.GONE, row(1, R.id.progressText).getVisibility());
        assertEquals(View.GONE, row(1, R.id.playButton).getVisibility());
        row(2, R.id.playButton).performClick();
        // An mp4 output is opened as video rather than audio.
        assertEquals("video/*", shadow.getNextStartedActivity().getType());

        row(2, R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the completed entry also deletes its output file.
        assertFalse(video.exists());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(List.of("song.wav", "bad.wav"), names(new ConversionHistoryManager(app)));
    }

    @Test
    public void savedFolderIsUsedOnlyWhileItIsAFolder() throws Exception {
        File dir = tmp.newFolder("music");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the fragment sees these values at once, and the saved
        // path names a subfolder that does not exist.
        prefs.edit().putBoolean("storage_location_selected", true)
                .putString("conversion_output_path", dir + "/gone").commit();
        View sheet = openSheet(input("a.wav", "a"));
        sheet.findViewById(R.id.convert_button).performClick();
        // A saved path that is not a folder is rejected with a message, and the tree picker opens
        // instead.
        assertEquals(app.getString(R.string.storage_location_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadow.getNextStartedActivity().getAction());
        sheet.findViewById(R.id.cancel_button).performClick();
        idle();

        prefs.edit().putString("conversion_output_path", dir.getPath()).commit();
        sheet = openSheet(input("a.wav", "a"));
        // The saved folder's name is shown, and converting starts without a picker.
        assertEquals("music", ((TextView) sheet.findViewById(R.id.storage_location_text)).getText().toString());
        sheet.findViewById(R.id.convert_button).performClick();
        assertNull(shadow.getNextStartedActivity());
        runStartedService();
        // The newest history entry's output lies in the saved folder.
        assertEquals(new File(dir, "a.mp3").getPath(), new ConversionHistoryManager(app).getAllHistory().get(0).outputPath);
    }

    @Test
    public void unreadableInputFailsWithItsMessage() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.wav");
        List<String> events = new ArrayList<>();
        // Collects failures and the end of the queue in order, so the test can check that both
        // happened.
        service.get().setConversionListener(new ConversionService.ConversionListener() {
            @Override public void onConversionStarted(String fileName) { }
            @Override public void onConversionProgress(String fileName, int progress) { }
            @Override public void onConversionCompleted(String fileName, File outputFile) { }
            @Override public void onConversionFailed(String fileName, String error) {
                events.add(fileName + ": " + error);
            }
            @Override public void onQueueCompleted() {
                events.add("done");
            }
        });
        // The service is started directly with a file URI for a file that does not exist.
        service.withIntent(new Intent(ConversionService.ACTION_CONVERT)
                .putParcelableArrayListExtra("input_uris", new ArrayList<>(List.of(Uri.fromFile(missing))))
                .putExtra("format", "wav").putExtra("output_directory", tmp.getRoot().getPath()))
                .startCommand(0, 1);
        awaitStop();
        // The error text is the message of the FileNotFoundException raised when that file was
        // opened.
        assertEquals(List.of("missing.wav: " + missing + " (No such file or directory)", "done"), events);
        assertTrue(new ConversionHistoryManager(app).getAllHistory().get(0).isFailed());
    }

    private void addFragment() {
        fragment = new ConvertFragmentSimple();
        // commitNow followed by idle makes the fragment's view and any posted loads ready before a
        // test reads them.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitNow();
        idle();
    }

    /** Picks the files through +, as the document picker returns them, and gives the sheet's view. */
    private View openSheet(Uri... uris) {
        view(R.id.fabAddFile).performClick();
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(List.of("audio/*", "video/*"), List.of(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        // Multiple picks arrive as ClipData items, the first passed to newRawUri and the rest
        // added, so at least one URI is required.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadow.receiveResult(picker, Activity.RESULT_OK, picked);
        idle();
        // The bottom sheet is a child fragment found by its tag.
        return ((ConversionBottomSheet) fragment.getChildFragmentManager()
                .findFragmentByTag("conversion_bottom_sheet")).requireView();
    }

    /** Android delivers the recorded start intent to the bound service. */
    private void runStartedService() throws InterruptedException {
        // Takes the most recent start request and fails if nothing has been started.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        service.withIntent(started.get(started.size() - 1)).startCommand(0, 1);
        awaitStop();
    }

    private void awaitStop() throws InterruptedException {
        // Polls for up to five seconds, every 20 ms, until the service stops itself. A timeout
        // does not fail here, so the following assertions report it. Afterwards the method runs
        // what was posted to the main looper.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !shadowOf(service.get()).isStoppedBySelf(); ) {
            Thread.sleep(20);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private RecyclerView list() {
        RecyclerView list = view(R.id.conversionList);
        // An explicit measure and layout makes the list create and bind its row views before they
        // are looked up by position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private View row(int position, int id) {
        // A position outside the laid-out rows has no view holder and throws here.
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private Uri input(String name, String content) throws Exception {
        File dir = new File(tmp.getRoot(), "in");
        dir.mkdirs();
        // The file lets the provider's query see the input and its size. The registered stream is
        // what the resolver returns when the input is opened, and it can be read only once.
        Files.write(new File(dir, name).toPath(), content.getBytes());
        Uri uri = DocumentsContract.buildDocumentUri("docs", "in/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
        return uri;
    }

    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i));
        }
        return items;
    }

    /**
     * Names come in the order history returns them, which the delete test shows to be newest
     * first.
     */
    private static List<String> names(ConversionHistoryManager history) {
        List<String> names = new ArrayList<>();
        for (ConversionHistoryManager.ConversionHistoryEntry e : history.getAllHistory()) {
            names.add(e.fileName);
        }
        return names;
    }
}
