// Stands in for the device's media provider (authority "media"): MediaStore rows of the files on external storage.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * Scans external storage on each query into an in-memory SQLite db (images, audio, video), so the
 * caller's selection and sort run for real. A folder holding .nomedia is skipped, as the device
 * scanner does. Ids never change for a path that stays.
 */
public class MediaProviderStub extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList("images", "audio", "video");
    private SQLiteDatabase db;

    public MediaProviderStub() {
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
                    + "title TEXT, _display_name TEXT, bucket_id TEXT, bucket_display_name TEXT, "
                    + "width INTEGER, height INTEGER, duration INTEGER DEFAULT 0)");
        }
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        scan();
        String id = id(uri);
        return db.query(table, projection, where(id, selection), whereArgs(id, selectionArgs), null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) {
            return 0;
        }
        String id = id(uri);
        // Only the rows go here. The device provider also deletes the file, and because the file
        // stays, the next query's scan adds it back under a new id.
        return db.delete(table, where(id, selection), whereArgs(id, selectionArgs));
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String table = table(uri);
        String id = id(uri);
        if (table == null || id == null) {
            throw new FileNotFoundException(uri.toString());
        }
        String path = null;
        Cursor c = db.query(table, new String[]{"_data"}, "_id = ?", new String[]{id}, null, null, null);
        if (c.moveToFirst()) {
            path = c.getString(0);
        }
        c.close();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode is ignored here and the file always opens read-only, whereas the device
        // provider also grants write access for "w" or "rw".
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the device provider returns the MIME type of the row or
        // directory the uri names.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Adds no row and returns null, unlike the device provider, which inserts the row and
        // returns the new item's uri.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** "content://media/external/images/media[/id]" gives "images". */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 && TABLES.contains(segments.get(1)) ? segments.get(1) : null;
    }

    private static String id(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 3 ? segments.get(3) : null;
    }

    private static String where(String id, String selection) {
        if (id == null) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(String id, String[] args) {
        if (id == null) {
            return args;
        }
        String[] all = new String[1 + (args == null ? 0 : args.length)];
        all[0] = id;
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    /** Drops rows whose file is gone, then adds the files not yet known. */
    private void scan() {
        for (String table : TABLES) {
            Cursor c = db.query(table, new String[]{"_data"}, null, null, null, null, null);
            while (c.moveToNext()) {
                if (!new File(c.getString(0)).exists()) {
                    db.delete(table, "_data = ?", new String[]{c.getString(0)});
                }
            }
            c.close();
        }
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                if (!name.startsWith(".")) {
                    scan(file);
                }
                continue;
            }
            String table = kind(name.toLowerCase());
            String path = file.getAbsolutePath();
            if (table == null || DatabaseUtils.queryNumEntries(db, table, "_data = ?", new String[]{path}) > 0) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("_data", path);
            values.put("_display_name", name);
            values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            // Duration always stays 0, and audio and video rows get no width or height, whereas
            // the device scanner reads these from the file.
            if (table.equals("images")) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                values.put("bucket_id", String.valueOf(dir.getAbsolutePath().hashCode()));
                values.put("bucket_display_name", dir.getName());
                values.put("width", bounds.outWidth);
                values.put("height", bounds.outHeight);
            }
            db.insert(table, null, values);
        }
    }

    private static String kind(String name) {
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
            return "images";
        }
        if (name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".aac") || name.endsWith(".wav")) {
            return "audio";
        }
        return name.endsWith(".mp4") ? "video" : null;
    }
}
