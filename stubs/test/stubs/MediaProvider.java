/*
 * Stand-in for the host's media provider (authority "media"), which these machines lack and
 * MediaScannerConnection calls on SDK 35. A scanned file that exists gets a row, numbered in scan
 * order, in the images, video or audio collection by its type (else in files only); a scanned
 * file that is gone loses its row. Rows are found by "_data = ?" and deleted by their URI.
 * TestGlobal registers it when the app starts.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    /** Each scanned path at its row id less one; null once the row is gone. */
    public final List<String> scanned = new ArrayList<>();

    private static String type(String path) {
        switch (path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            default: return null;
        }
    }

    /** The collection a path's row is in: content://media/external/{images,video,audio}/media or .../file. */
    private static String collection(String path) {
        String type = type(path);
        return type == null ? "/external/file" : "/external/" + (type.startsWith("image/") ? "images" : type.split("/")[0]) + "/media";
    }

    private String row(Uri uri) {
        int id = (int) ContentUris.parseId(uri);
        return id > 0 && id <= scanned.size() ? scanned.get(id - 1) : null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method))
            return null;
        Bundle result = new Bundle();
        int id = scanned.indexOf(arg) + 1;
        if (!new File(arg).exists()) {
            if (id > 0)
                scanned.set(id - 1, null);
            return result;
        }
        if (id == 0) {
            scanned.add(arg);
            id = scanned.size();
        }
        result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media" + collection(arg) + "/" + id));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String path = row(uri);
        return path == null ? null : type(path);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Projection, selection and sort order are ignored here: the cursor always has _id and
        // _data and matches args[0] against _data, where Android's media provider applies the
        // query as given.
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "_data"});
        for (int i = 0; i < scanned.size(); i++) {
            String path = scanned.get(i);
            if (path != null && path.equals(args[0])
                    && (uri.getPath().equals("/external/file") || uri.getPath().equals(collection(path))))
                rows.addRow(new Object[] {i + 1, path});
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (row(uri) == null)
            return 0;
        scanned.set((int) ContentUris.parseId(uri) - 1, null);
        return 1;
    }

    @Override public boolean onCreate() { return true; }
    /**
     * insert and update do nothing here, returning null and 0, unlike Android's media provider,
     * which adds or changes rows.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
