/*
 * Turns a picked Uri into a filesystem path. A file uri gives its own path; a content uri is
 * queried for the media data column. Any other scheme, a null uri or a failed query gives null.
 */
package com.dranoto.sdk.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** File helpers for picked content. */
public final class FileUtil {

    private FileUtil() { }

    /**
     * Returns the file path of a picked item: the path of a "file" uri, or the data column of a
     * "content" uri. Null when the path can't be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;

        // Only the data column is requested. A null cursor means the provider could not answer the
        // query.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor == null) return null;
        try {
            // An empty result gives null. getColumnIndexOrThrow throws IllegalArgumentException
            // when the column is absent, and the finally block closes the cursor in every case.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
