package org.schabi.newpipe.streams.io;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a download is written: a file (file:// Uri) or a document of the Storage Access Framework
 * (content:// Uri). The tag is the kind word, "audio" or "video", carried over when a mission is
 * moved to a new place.
 */
public class StoredFileHelper {
    private final Context context;
    private final Uri path;
    private final String tag;
    private final DocumentFile document;

    /**
     * @param parent the folder of a file Uri, created when missing; null for a picked document
     * @throws IOException when the folder can't be created or the Uri is neither file nor content
     */
    public StoredFileHelper(final Context context, final Uri parent, final Uri path,
                            final String tag) throws IOException {
        this.context = context.getApplicationContext();
        this.path = path;
        this.tag = tag;
        if (parent != null && ContentResolver.SCHEME_FILE.equals(parent.getScheme())) {
            final File dir = new File(parent.getPath());
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
        }
        if (ContentResolver.SCHEME_FILE.equals(path.getScheme())) {
            document = DocumentFile.fromFile(new File(path.getPath()));
        } else if (ContentResolver.SCHEME_CONTENT.equals(path.getScheme())) {
            document = DocumentFile.fromSingleUri(this.context, path);
        } else {
            throw new IOException("Not a file or document: " + path);
        }
    }

    public String getName() {
        final String name = document.getName();
        // a document id such as "primary:Download/a.mp4" when the provider gives no name
        return name != null ? name : new File(path.getLastPathSegment()).getName();
    }

    /** The kind word, "audio" or "video". */
    public String getType() {
        return tag;
    }

    public String getTag() {
        return tag;
    }

    /** Opens the storage for writing from its start, or after what it holds when appending. */
    public OutputStream openOutputStream(final boolean append) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(path.getScheme())) {
            return new FileOutputStream(path.getPath(), append);
        }
        final OutputStream out = context.getContentResolver()
                .openOutputStream(path, append ? "wa" : "wt");
        if (out == null) {
            throw new IOException("Cannot open " + path);
        }
        return out;
    }

    public boolean delete() {
        return document.delete();
    }

    /** A picker that creates a new document of that name; type is the kind word. */
    public static Intent getNewPicker(final Context context, final String name,
                                      final String type, final Uri initialDir) {
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type + "/*")
                .putExtra(Intent.EXTRA_TITLE, name);
        if (initialDir != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialDir);
        }
        return intent;
    }
}
