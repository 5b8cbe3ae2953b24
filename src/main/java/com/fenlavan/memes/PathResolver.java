package com.fenlavan.memes;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a Uri into a file-system path for a multipart upload.
 */
public class PathResolver {

    /**
     * A file Uri gives its own path. A content Uri gives the media store's file path when it has
     * one, otherwise a copy of its bytes in the cache. A null Uri throws.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();

        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return AppHelper.copyUriToCache(context, uri);
    }
}
