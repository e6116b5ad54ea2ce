package org.schabi.newpipe.fragments.convert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversion history kept in an SQLite database, so it outlives the process. ConversionService
 * adds an entry per file and moves it on; ConvertFragmentSimple lists and deletes entries. Each
 * call opens and closes the database, so no connection is left open by a screen that is gone.
 */
public class ConversionHistoryManager {
    private static final String DB_NAME = "conversion_history.db";
    private static final String TABLE = "history";
    private static final String ID = "_id";
    private static final String FILE_NAME = "file_name";
    private static final String OUTPUT_PATH = "output_path";
    private static final String FORMAT = "format";
    private static final String PROGRESS = "progress";
    private static final String STATE = "state";

    private static final int STATE_ACTIVE = 0;
    private static final int STATE_COMPLETED = 1;
    private static final int STATE_FAILED = 2;

    public static class ConversionHistoryEntry {
        public final long id;
        public final String fileName;
        /** A content Uri or a file path; null until the conversion has completed. */
        public final String outputPath;
        public final String format;
        public final int progress;
        private final int state;

        ConversionHistoryEntry(final long id, final String fileName, final String outputPath,
                               final String format, final int progress, final int state) {
            this.id = id;
            this.fileName = fileName;
            this.outputPath = outputPath;
            this.format = format;
            this.progress = progress;
            this.state = state;
        }

        public boolean isActive() {
            return state == STATE_ACTIVE;
        }

        public boolean isCompleted() {
            return state == STATE_COMPLETED;
        }

        public boolean isFailed() {
            return state == STATE_FAILED;
        }
    }

    private final SQLiteOpenHelper helper;

    public ConversionHistoryManager(@NonNull final Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FILE_NAME + " TEXT NOT NULL, "
                        + OUTPUT_PATH + " TEXT, " + FORMAT + " TEXT, " + PROGRESS
                        + " INTEGER NOT NULL DEFAULT 0, " + STATE + " INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                                  final int newVersion) {
            }
        };
    }

    /** Adds an active entry at 0 % and returns its id. */
    public long addEntry(final String fileName, final String format) {
        final ContentValues values = new ContentValues();
        values.put(FILE_NAME, fileName);
        values.put(FORMAT, format);
        values.put(STATE, STATE_ACTIVE);
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            return db.insert(TABLE, null, values);
        }
    }

    public void setProgress(final long id, final int progress) {
        final ContentValues values = new ContentValues();
        values.put(PROGRESS, progress);
        update(id, values);
    }

    public void markCompleted(final long id, final String outputPath) {
        final ContentValues values = new ContentValues();
        values.put(OUTPUT_PATH, outputPath);
        values.put(PROGRESS, 100);
        values.put(STATE, STATE_COMPLETED);
        update(id, values);
    }

    public void markFailed(final long id) {
        final ContentValues values = new ContentValues();
        values.put(STATE, STATE_FAILED);
        update(id, values);
    }

    /** All entries, newest first. */
    public List<ConversionHistoryEntry> getAllHistory() {
        final List<ConversionHistoryEntry> entries = new ArrayList<>();
        try (SQLiteDatabase db = helper.getReadableDatabase();
             Cursor c = db.query(TABLE,
                new String[]{ID, FILE_NAME, OUTPUT_PATH, FORMAT, PROGRESS, STATE},
                null, null, null, null, ID + " DESC")) {
            while (c.moveToNext()) {
                entries.add(new ConversionHistoryEntry(c.getLong(0), c.getString(1),
                        c.getString(2), c.getString(3), c.getInt(4), c.getInt(5)));
            }
        }
        return entries;
    }

    public void deleteHistoryEntry(final long id) {
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            db.delete(TABLE, ID + " = ?", new String[]{String.valueOf(id)});
        }
    }

    private void update(final long id, final ContentValues values) {
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            db.update(TABLE, values, ID + " = ?", new String[]{String.valueOf(id)});
        }
    }
}
