/*
 * Exposes local files as content URIs by putting the file's canonical absolute path after a "root"
 * segment. getFileForUri reverses that mapping, and openFile, getType, query and delete all
 * resolve files through it. A URI whose path does not start with /root/ throws
 * IllegalArgumentException. Insert and update always throw.
 */
package com.pelravo.js_view_app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 以 content://<authority>/root/<文件绝对路径> 的形式对外提供本地文件（如待安装的 apk）
 */
public class FileProvider extends ContentProvider {
    public static final String TAG = "FileProvider";
    public static final String ROOT = "root";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            // The canonical path resolves symbolic links and ".." steps, so one file always gets
            // the same URI.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(ROOT).appendEncodedPath(Uri.encode(path.substring(1), "/")).build();
    }

    public static File getFileForUri(Uri uri) {
        String path = uri.getPath();
        if (path == null || !path.startsWith("/" + ROOT + "/")) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // getPath returns the decoded path, so /root/data/x/a b.apk becomes /data/x/a b.apk after
        // the first five characters are cut off.
        return new File(path.substring(ROOT.length() + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFileForUri(uri);
        Log.d(TAG, "openFile " + file + " " + mode);
        // parseMode accepts mode strings such as "r", "w" and "rw". A missing file raises
        // FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = getFileForUri(uri).getName();
        int dot = name.lastIndexOf('.');
        // The extension is lowercased before lookup. A name with no dot skips the lookup.
        String mime = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        // This fallback is case-sensitive, so "A.APK" reaches it only through the lowercase lookup
        // above.
        if (mime == null && name.endsWith(".apk")) {
            mime = "application/vnd.android.package-archive";
        }
        return mime == null ? "application/octet-stream" : mime;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(uri);
        // With no projection, the name and size columns are returned.
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        // Any other requested column stays null in the single row.
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(cols[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 1 when the file was deleted and 0 otherwise.
        return getFileForUri(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
