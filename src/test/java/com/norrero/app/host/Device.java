/*
 * Sets up, per test host, the parts of a phone the app's file jobs reach, and runs the text lines
 * that change them. The constructor clears the image rows and the FileProvider root cache, then
 * registers two read-only providers: Documents maps document ids to paths under shared storage,
 * and MediaStore answers from the static image list that `media add` lines fill. `exec` dispatches
 * lines that write files, answer a pending folder pick, add images, serve a file over loopback
 * http or install a launcher app. `stop` must be called to shut the http server down.
 */
package com.norrero.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore.Images.Media;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device parts the file jobs reach, as a phone has them: shared storage with a documents
 * provider over it (its picker answers a folder pick), the media store's images, other installed
 * apps, and a loopback http server for one file.
 */
final class Device {
    /**
     * Authority the Documents provider is registered under; folder-pick results build their tree
     * uris with it.
     */
    static final String DOCUMENTS = "host.documents";
    /**
     * Static because the MediaStore provider is created by Robolectric and has no reference to a
     * Device; `media add` appends rows, and the provider reads them. A row's position plus one is
     * its _ID.
     */
    private static final List<Map<String, Object>> images = new ArrayList<>();

    private final AppHost host;
    /**
     * Null until a `serve` line; replaced by each later `serve` and cleared by `stop`.
     */
    private HttpServer server;

    /**
     * The image list is cleared before the providers are registered, so a new host starts with no
     * images.
     */
    Device(AppHost host) throws Exception {
        this.host = host;
        images.clear();
        // FileProvider keeps each authority's roots for the process's life; every host is a new
        // device with new app folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Registering under DOCUMENTS lets the tree uris built by `pick-folder` resolve to this
        // provider.
        Robolectric.buildContentProvider(Documents.class).create(DOCUMENTS);
        Robolectric.buildContentProvider(MediaStore.class).create(android.provider.MediaStore.AUTHORITY);
    }

    /** Shared storage, where other apps' files are. */
    static File storage() {
        // mkdirs makes sure the directory exists before files or folders are looked up under it;
        // its result is ignored when the directory is already there.
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        return root;
    }

    /** Runs a device line; false if the line is not one. */
    boolean exec(String[] parts, String text) throws Exception {
        // parts[0] picks the command. Only `media` reads the raw text; every other command uses
        // the split parts.
        switch (parts[0]) {
            case "file":
                // The content is optional, so `file a.txt` writes an empty file.
                write(host.path(parts[1]), parts.length > 2 ? parts[2] : "");
                return true;
            case "files":
                for (int i = 1; i <= Integer.parseInt(parts[2]); i++) write(host.path(parts[1] + "/" + i + ".txt"), "f" + i);
                return true;
            case "pick-folder": {
                // Trailing slashes are dropped so the document id is a plain relative path, for
                // example `Download/` becomes `Download`. The folder must exist under storage, or
                // the line fails.
                String id = parts[1].replaceAll("/+$", "");
                if (!new File(storage(), id).isDirectory()) throw new IllegalArgumentException("no folder " + id);
                // The tree uri carries the folder's path as its document id, which Documents.file
                // resolves back under storage.
                pickResult(Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCUMENTS, id)));
                return true;
            }
            case "cancel-pick":
                pickResult(Activity.RESULT_CANCELED, null);
                return true;
            case "media": {
                // Splits the full text, for example `media add a.png 5` gives args of media, add,
                // a.png and 5. Any subcommand other than add makes the line unrecognised.
                String[] args = text.split("\\s+");
                if (!args[1].equals("add")) return false;
                File file = new File(storage(), "Pictures/Screenshots/" + args[2]);
                write(file, "image " + args[2]);
                Map<String, Object> row = new HashMap<>();
                // _ID is the list size plus one, so the first image gets 1. MediaStore.image
                // reverses this with id - 1.
                row.put(Media._ID, (long) images.size() + 1);
                row.put(Media.DISPLAY_NAME, args[2]);
                row.put(Media.MIME_TYPE, mimeType(args[2]));
                // DATE_ADDED is the number from the line; the provider's `column > ?` selection
                // and sort compare it as a long.
                row.put(Media.DATE_ADDED, Long.parseLong(args[3]));
                row.put(Media.DATA, file.getPath());
                images.add(row);
                return true;
            }
            case "serve":
                serve(host.path(parts[1]));
                return true;
            case "install-app": {
                // The component is the package name plus `.MainActivity`. The launcher filter
                // makes the app appear to queries for MAIN/LAUNCHER activities.
                ComponentName main = new ComponentName(parts[1], parts[1] + ".MainActivity");
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(main);
                shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
                return true;
            }
            default:
                return false;
        }
    }

    /** The system's picker answers the activity started for a folder; the copy may take a while. */
    private void pickResult(int code, Intent data) {
        // The request intent is ACTION_OPEN_DOCUMENT_TREE, so the shadow matches it to the
        // activity the app started for that action. Settling for up to 60 seconds lets the copy
        // that follows the pick finish before the next line runs.
        shadowOf(host.activity).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), code, data);
        host.settle(60_000);
    }

    /** Serves one file on the loopback address until the host finishes. */
    private void serve(File file) throws Exception {
        // Only one file is served at a time; an earlier server is shut down first.
        stop();
        // Port 0 lets the system pick a free port, and the backlog is 4. The real port is read
        // back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        server.createContext("/", exchange -> {
            // Only `/<name>` for an existing file is found. Any other path, or a file deleted
            // since, gets a 404; the length of -1 means no body is sent.
            boolean found = exchange.getRequestURI().getPath().equals("/" + file.getName()) && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base url is published as the `server` variable for later lines to use.
        host.vars.put("server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    void stop() {
        // A delay of 0 closes the server without waiting for exchanges still in progress.
        if (server != null) server.stop(0);
        server = null;
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders so nested paths can be written directly.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static String mimeType(String name) {
        // The type is guessed from the file extension only; unknown extensions fall back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static ParcelFileDescriptor open(File file) throws FileNotFoundException {
        // A missing path or a directory fails here with only the file name in the message, instead
        // of being passed to ParcelFileDescriptor.open.
        if (!file.isFile()) throw new FileNotFoundException(file.getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Read-only provider base: the stand-ins answer query, getType and openFile. */
    abstract static class ReadOnlyProvider extends ContentProvider {
        /**
         * Returning true reports a successful create; these providers need no setup.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    }

    /**
     * A documents provider over shared storage in the DocumentsContract shape (document ids are paths
     * under storage; tree, document and children uris), as the system's storage provider answers.
     */
    public static final class Documents extends ReadOnlyProvider {
        /**
         * Columns used when the caller passes no projection.
         */
        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

        /**
         * The document id is taken as a path relative to shared storage, for example
         * `Download/a.txt`.
         */
        private static File file(Uri uri) {
            return new File(storage(), DocumentsContract.getDocumentId(uri));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // MatrixCursor's RowBuilder.add by name skips columns missing from the projection, so
            // row() can always add all four.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            String id = DocumentsContract.getDocumentId(uri);
            File file = file(uri);
            // A missing document gives an empty cursor, not an error.
            if (!file.exists()) return cursor;
            // Children uris end in `children`. Each child's id is the parent id plus its name, for
            // example `Download` and a.txt give `Download/a.txt`. Sorting by path gives a stable
            // order.
            if (uri.getLastPathSegment().equals("children")) {
                File[] children = file.listFiles();
                if (children != null) {
                    java.util.Arrays.sort(children);
                    for (File child : children) row(cursor, id + "/" + child.getName(), child);
                }
            } else {
                row(cursor, id, file);
            }
            return cursor;
        }

        private static void row(MatrixCursor cursor, String id, File file) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, id);
            row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
            row.add(Document.COLUMN_MIME_TYPE, type(file));
            row.add(Document.COLUMN_SIZE, file.length());
        }

        private static String type(File file) {
            // Missing files have no type, directories report the directory MIME type, and files
            // are typed by extension.
            return !file.exists() ? null : file.isDirectory() ? Document.MIME_TYPE_DIR : mimeType(file.getName());
        }

        @Override
        public String getType(Uri uri) {
            return type(file(uri));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Files always open read-only, whatever mode is asked for.
            return open(file(uri));
        }
    }

    /**
     * The media store's images: rows added by `media add`, answered for a selection of the form
     * `column > ?` and a sort of the form `column [ASC|DESC]`, as the media provider does.
     */
    public static final class MediaStore extends ReadOnlyProvider {
        /**
         * Matches only a selection of one column, a greater-than sign and a placeholder, such as
         * `date_added > ?`.
         */
        private static final Pattern GREATER = Pattern.compile("(\\w+) > \\?");
        /**
         * Matches a column name with an optional ASC or DESC; a missing direction sorts ascending.
         */
        private static final Pattern ORDER = Pattern.compile("(\\w+)(?: (ASC|DESC))?");
        private static final String[] COLUMNS = {Media._ID, Media.DISPLAY_NAME, Media.MIME_TYPE, Media.DATE_ADDED, Media.DATA};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Filtering and sorting work on a copy, so the shared image list keeps its order and
            // indexes.
            List<Map<String, Object>> rows = new ArrayList<>(images);
            if (selection != null) {
                Matcher m = GREATER.matcher(selection);
                if (!m.matches()) throw new IllegalArgumentException("selection not served: " + selection);
                long bound = Long.parseLong(args[0]);
                // Keeps rows strictly above the bound: with args[0] equal to 5, a row at 5 is
                // dropped and a row at 6 is kept.
                rows.removeIf(row -> ((Number) row.get(m.group(1))).longValue() <= bound);
            }
            if (sort != null) {
                Matcher m = ORDER.matcher(sort);
                if (!m.matches()) throw new IllegalArgumentException("sort not served: " + sort);
                Comparator<Map<String, Object>> order = Comparator.comparingLong(row -> ((Number) row.get(m.group(1))).longValue());
                // List.sort is stable, so rows with equal keys keep the order they were added in,
                // in both directions.
                rows.sort("DESC".equals(m.group(2)) ? order.reversed() : order);
            }
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[cursor.getColumnCount()];
                // Values are looked up by projected column name; a projected name that is not a
                // key in the row gives null.
                for (int i = 0; i < values.length; i++) values[i] = row.get(cursor.getColumnName(i));
                cursor.addRow(values);
            }
            return cursor;
        }

        private static Map<String, Object> image(Uri uri) throws FileNotFoundException {
            // The id is the uri's last segment and must be between 1 and the image count; 0 or a
            // count past the end throws FileNotFoundException.
            int id = Integer.parseInt(uri.getLastPathSegment());
            if (id < 1 || id > images.size()) throw new FileNotFoundException(uri.toString());
            return images.get(id - 1);
        }

        @Override
        public String getType(Uri uri) {
            try {
                return (String) image(uri).get(Media.MIME_TYPE);
            } catch (Exception e) {
                return null; // the collection, or no such image
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file stored under DATA when the image was added.
            return open(new File((String) image(uri).get(Media.DATA)));
        }
    }
}
