/*
 * Lets the web side pick a device folder through the system document-tree picker, then copies its
 * files into a per-session directory under the app cache and returns file URIs for them.
 * pickFolder launches the picker, and Capacitor hands the saved call to pickFolderResult when the
 * picker returns. pickFolderResult takes read permission and runs copyTreeToCache on a worker
 * thread, which goes through walkDirectory and copyOneFile, then settles the call on the UI
 * thread. The returned sessionId names the cache subdirectory, and clearFolder deletes that
 * subdirectory later. One shared counter caps the copy at MAX_FILES files, and MAX_DEPTH bounds
 * recursion.
 */
package com.norrero.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** 选择本机文件夹，把其中文件复制到缓存后交给 Web 端。 */
@CapacitorPlugin(name = "FolderPicker")
public class FolderPickerPlugin extends Plugin {
    private static final String TAG = "FolderPickerPlugin";
    // 单次最多复制的文件数，超出后结果标记为截断。
    private static final int MAX_FILES = 2000;
    /**
     * The picked folder is depth 1, and walkDirectory returns once depth exceeds 12. The contents
     * of deeper folders are skipped and do not affect the truncated flag.
     */
    private static final int MAX_DEPTH = 12;
    /**
     * Parent of every session folder under the cache dir; copyTreeToCache and clearFolder must
     * build the same path from it.
     */
    private static final String CACHE_DIR = "folder-picker";
    /**
     * Rejection text for a dismissed picker, kept as a plain token so JS can tell cancellation
     * apart from the other rejections.
     */
    private static final String MESSAGE_CANCELLED = "cancelled";

    /**
     * The worker thread in pickFolderResult calls this, so the reject is moved to the main thread;
     * with no activity it rejects directly on the calling thread.
     */
    private void rejectOnUiThread(PluginCall call, String message) {
        Activity activity = getBridge() != null ? getBridge().getActivity() : null;
        if (activity == null) {
            call.reject(message);
            return;
        }
        activity.runOnUiThread(() -> call.reject(message));
    }

    /**
     * Counterpart of rejectOnUiThread for the success path, with the same fallback when no
     * activity is available.
     */
    private void resolveOnUiThread(PluginCall call, JSObject result) {
        Activity activity = getBridge() != null ? getBridge().getActivity() : null;
        if (activity == null) {
            call.resolve(result);
            return;
        }
        activity.runOnUiThread(() -> call.resolve(result));
    }

    @PluginMethod
    public void pickFolder(PluginCall call) {
        // The persistable grant flag is what lets pickFolderResult later call
        // takePersistableUriPermission on the returned tree.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // Capacitor saves the call and passes it to the callback whose name matches this
            // string once the picker activity returns.
            startActivityForResult(call, intent, "pickFolderResult");
        } catch (Exception e) {
            Log.e(TAG, "open document tree failed", e);
            call.reject("当前设备不支持选择文件夹");
        }
    }

    @ActivityCallback
    private void pickFolderResult(PluginCall call, ActivityResult result) {
        // A null call means there is no saved call left to settle, so the result is dropped.
        if (call == null) return;
        Uri treeUri = result.getData() != null ? result.getData().getData() : null;
        // A non-OK result code and a missing URI are both reported as cancellation.
        if (result.getResultCode() != Activity.RESULT_OK || treeUri == null) {
            call.reject(MESSAGE_CANCELLED);
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("无法访问文件夹");
            return;
        }
        // 先保留读取授权，再在后台线程把文件复制到应用私有缓存后交给 JS。
        try {
            // A failure here is only logged, and copying still goes ahead with the temporary grant
            // from the picker.
            ctx.getContentResolver().takePersistableUriPermission(
                    treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
        } catch (Exception e) {
            Log.w(TAG, "takePersistableUriPermission failed", e);
        }
        new Thread(() -> {
            try {
                JSObject copied = copyTreeToCache(ctx, treeUri);
                resolveOnUiThread(call, copied);
            } catch (Exception e) {
                Log.e(TAG, "copy folder failed", e);
                rejectOnUiThread(call, "读取文件夹失败：" + safeMessage(e));
            }
        }).start();
    }

    @PluginMethod
    public void clearFolder(PluginCall call) {
        String sessionId = call.getString("sessionId");
        // Only 8 to 20 digits are accepted, which is the shape of the timestamp copyTreeToCache
        // issues. A value like "../x" therefore cannot point outside the cache folder.
        if (sessionId == null || !sessionId.matches("\\d{8,20}")) {
            call.reject("sessionId 非法");
            return;
        }
        Context ctx = getContext();
        if (ctx != null) {
            // Deleting a missing session does nothing, and the call resolves even when no context
            // is available.
            deleteRecursively(new File(ctx.getCacheDir(), CACHE_DIR + "/" + sessionId));
        }
        call.resolve();
    }

    /**
     * A fixed fallback text is used whenever the exception message is null or empty.
     */
    private String safeMessage(Exception e) {
        String msg = e.getMessage();
        return msg != null && !msg.isEmpty() ? msg : "未知错误";
    }

    private JSObject copyTreeToCache(Context ctx, Uri treeUri) throws IOException {
        DocumentFile tree = DocumentFile.fromTreeUri(ctx, treeUri);
        if (tree == null || !tree.isDirectory()) {
            throw new IOException("无法读取该文件夹");
        }
        String folderName = sanitizeName(tree.getName());
        // The millisecond timestamp is both the returned sessionId and the cache folder name, e.g.
        // 1700000000000 gives cache/folder-picker/1700000000000.
        String sessionId = String.valueOf(System.currentTimeMillis());
        File sessionRoot = new File(ctx.getCacheDir(), CACHE_DIR + "/" + sessionId);
        // An existing directory with this name is reused rather than treated as an error.
        if (!sessionRoot.exists() && !sessionRoot.mkdirs()) {
            throw new IOException("无法创建临时目录");
        }

        List<JSObject> files = new ArrayList<>();
        // This single-element array acts as a mutable counter shared by every recursion level, and
        // it drops by one for each successfully copied file.
        int[] remaining = { MAX_FILES };
        // The walk starts at depth 1 with the sanitized folder name as prefix, so every
        // relativePath begins with it. For example, "Photos/a.jpg" is copied to
        // sessionRoot/Photos/a.jpg.
        walkDirectory(ctx, tree, folderName, sessionRoot, files, remaining, 1);

        JSObject result = new JSObject();
        result.put("name", folderName);
        result.put("sessionId", sessionId);
        result.put("files", JSArray.from(files.toArray()));
        // The flag is true once the counter hits zero, which includes the case where exactly
        // MAX_FILES files were copied.
        result.put("truncated", remaining[0] <= 0);
        return result;
    }

    /**
     * Walks the tree depth-first in listFiles order. It recurses into subdirectories with depth +
     * 1, copies plain files, and stops early once the shared counter is used up.
     */
    private void walkDirectory(Context ctx, DocumentFile dir, String relativePrefix, File cacheRoot,
                               List<JSObject> files, int[] remaining, int depth) {
        if (remaining[0] <= 0 || depth > MAX_DEPTH) return;
        DocumentFile[] children = dir.listFiles();
        for (DocumentFile child : children) {
            if (remaining[0] <= 0) return;
            String name = child.getName();
            // Nameless children are skipped because the name is part of the cache path.
            if (name == null || name.isEmpty()) continue;
            String safeName = sanitizeName(name);
            String relativePath = relativePrefix + "/" + safeName;
            if (child.isDirectory()) {
                walkDirectory(ctx, child, relativePath, cacheRoot, files, remaining, depth + 1);
            } else if (child.isFile()) {
                JSObject entry = copyOneFile(ctx, child, relativePath, cacheRoot);
                // A failed copy returns null and does not use up any of the file quota.
                if (entry != null) {
                    files.add(entry);
                    remaining[0]--;
                }
            }
        }
    }

    /**
     * Copies one document to cacheRoot/relativePath and returns its JS entry, or null on any
     * failure. The size reported is the number of bytes actually written.
     */
    private JSObject copyOneFile(Context ctx, DocumentFile file, String relativePath, File cacheRoot) {
        File target = new File(cacheRoot, relativePath);
        File parent = target.getParentFile();
        // Parent folders are created only when a file is copied into them, so an empty source
        // folder leaves no cache folder behind.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return null;
        }
        try (InputStream in = ctx.getContentResolver().openInputStream(file.getUri());
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                // The output stream has already created an empty target, which is removed too.
                target.delete();
                return null;
            }
            byte[] buf = new byte[65536];
            int read;
            long written = 0;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                written += read;
            }

            JSObject entry = new JSObject();
            // The entry points at the cached copy through a file URI, not at the original content
            // URI.
            entry.put("uri", Uri.fromFile(target).toString());
            entry.put("name", target.getName());
            entry.put("relativePath", relativePath);
            String mime = file.getType();
            // The generic binary type is used when the provider reports no MIME type.
            entry.put("mimeType", mime != null ? mime : "application/octet-stream");
            entry.put("size", written);
            return entry;
        } catch (Exception e) {
            Log.w(TAG, "copy file failed: " + relativePath, e);
            // The partly written target is removed so no incomplete copy is left in the cache.
            target.delete();
            return null;
        }
    }

    /**
     * Children are deleted before the directory itself because File.delete removes only empty
     * directories.
     */
    private void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteRecursively(c);
        }
        f.delete();
    }

    private String sanitizeName(String name) {
        // A null name, for example from a tree that reports none, gets the same default as a blank
        // one.
        if (name == null) return "文件夹";
        // Characters not allowed in file names become "_", e.g. "a:b?.txt" becomes "a_b_.txt".
        // Because "/" is replaced and "." or ".." becomes underscores, one name can never add or
        // climb a path level. A name that is blank after trimming becomes "文件夹".
        String clean = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (clean.matches("\\.{1,2}")) clean = clean.replace('.', '_');
        return clean.isEmpty() ? "文件夹" : clean;
    }
}
