/*
 * Exposes one cached update APK to other apps through a content URI. getUpdateFile fixes where the
 * file lives in the cache directory, and getUpdateUri builds the matching content URI. openFile
 * and query ignore the URI they receive and always resolve that same file, so the stream and the
 * name and size row describe one file. Insert, delete and update change nothing.
 */
package ru.syvilor.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkUpdateProvider extends ContentProvider {
    public static final String AUTHORITY = "ru.syvilor.player.apkprovider";
    public static final String APK_FILENAME = "syvilor-update.apk";

    /**
     * Creates the updates directory on demand without checking the result; the returned file may
     * not exist yet, which openFile and query check for themselves.
     */
    public static File getUpdateFile(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "updates");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, APK_FILENAME);
    }

    public static Uri getUpdateUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + APK_FILENAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context ctx = getContext();
        // Before the provider is attached there is no context, and this is reported as a missing
        // file rather than by returning a null descriptor.
        if (ctx == null) throw new FileNotFoundException("No context");
        File file = getUpdateFile(ctx);
        if (!file.exists()) throw new FileNotFoundException("Update APK not found");
        // The requested mode is ignored, so the file is only ever opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection gets the two columns name and size; any other requested column is
        // filled with null.
        String[] cols = projection != null ? projection : new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Context ctx = getContext();
        // Without a context the cursor keeps its columns but has no row.
        if (ctx != null) {
            File file = getUpdateFile(ctx);
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) {
                    row[i] = APK_FILENAME;
                } else if (OpenableColumns.SIZE.equals(cols[i])) {
                    // A missing file reports size 0 instead of failing.
                    row[i] = file.exists() ? file.length() : 0L;
                } else {
                    row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
