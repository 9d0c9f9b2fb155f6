/*
 * A single static helper that turns a picked image's URI into a filesystem path, reading the media
 * store through the content resolver when the URI is not already a file path.
 */
package ir.pellavo.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Text helpers for content the user picks.
 */
public class StringUtils {

    /**
     * The file path behind a picked image: a file URI's own path, or the file that the media
     * store holds for a content URI. Null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // A URI with any other scheme has no file to look up.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null; getColumnIndexOrThrow throws if the provider has no data
            // column, and the cursor is closed either way.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
