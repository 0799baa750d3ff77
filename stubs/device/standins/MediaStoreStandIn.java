/*
 * Stand-in for Android's media store (the "media" content provider that MediaStore.Images.Media and
 * MediaStore.Video.Media address). Robolectric has none, so the gallery's queries would find nothing.
 * This keeps one table of rows per kind (images, video) in memory, answers the queries the app makes
 * ("_data like ?" / "_data = ?" selections, "<column> ASC|DESC" order, ".../<id>" rows), inserts and
 * deletes rows, and adds a row for a file as the phone's media scanner would (addFile), or drops the
 * row of a scanned file that no longer exists.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreStandIn extends ContentProvider {
    static final String[] COLUMNS = {"_id", "_data", "bucket_display_name", "datetaken", "mime_type", "width", "height"};
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(like|=)\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    /** Registers a new, empty media store with the app's content resolver and returns it. */
    public static MediaStoreStandIn install() {
        MediaStoreStandIn store = new MediaStoreStandIn();
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        store.attachInfo(org.robolectric.RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    /** What the media scanner does for a new file: one row with its path, folder, time, type and size. */
    public Uri addFile(Context context, File file) {
        String name = file.getName().toLowerCase();
        boolean video = name.endsWith(".mp4");
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put("datetaken", file.lastModified());
        row.put("mime_type", video ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg");
        if (!video) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            row.put("width", bounds.outWidth);
            row.put("height", bounds.outHeight);
        }
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return context.getContentResolver().insert(table, row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The media scanner's request for one file (MediaScannerConnection.scanFile): its row, and its uri back. */
    @Override
    public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
        if (!"scan_file".equals(method) || arg == null) {
            return null;
        }
        android.os.Bundle out = new android.os.Bundle();
        File file = new File(arg);
        if (!file.exists()) {
            // The scan of a file that is gone removes its row, and hands back no uri.
            for (Uri table : new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI})
                delete(table, "_data = ?", new String[] {file.getAbsolutePath()});
            return out;
        }
        out.putParcelable(android.content.Intent.EXTRA_STREAM,
                addFile(org.robolectric.RuntimeEnvironment.getApplication(), file));
        return out;
    }

    private List<ContentValues> table(Uri uri) {
        // content://media/external/<images|video>/media[/<id>]
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        return tables.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private synchronized List<ContentValues> select(Uri uri, String selection, String[] args) {
        List<ContentValues> found = new ArrayList<>();
        Long id = uri.getPathSegments().size() > 3 ? ContentUris.parseId(uri) : null;
        for (ContentValues row : table(uri)) {
            if (id != null && row.getAsLong("_id") != (long) id) continue;
            if (selection != null && !selection.trim().isEmpty()) {
                Matcher m = CONDITION.matcher(selection);
                if (!m.matches()) throw new IllegalArgumentException("selection not understood: " + selection);
                String value = String.valueOf(row.get(m.group(1)));
                boolean like = m.group(2).equalsIgnoreCase("like");
                if (like ? !likeMatches(args[0], value) : !value.equals(args[0])) continue;
            }
            found.add(row);
        }
        return found;
    }

    /** SQL LIKE: '%' any run of characters, '_' any one character, letters compared without case. */
    static boolean likeMatches(String pattern, String value) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> rows = select(uri, selection, args);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> byColumn = Comparator.comparingLong(r -> r.getAsLong(order[0]) == null ? 0 : r.getAsLong(order[0]));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = select(uri, selection, args);
        table(uri).removeAll(rows);
        return rows.size();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> rows = select(uri, selection, args);
        for (ContentValues row : rows) row.putAll(values);
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("video") ? "video/mp4" : "image/jpeg";
    }
}
