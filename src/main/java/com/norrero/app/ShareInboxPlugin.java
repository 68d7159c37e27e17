package com.norrero.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * ShareInboxPlugin — 把外部 App 通过系统分享面板投递的媒体文件，
 * 统一搬进 App 私有 cacheDir 下的 {@code share-inbox/} 目录，然后通过 Plugin 事件
 * 广播给前端。
 *
 * 流程：
 *  - 收到分享的 content:// URI 列表和 mime 通过静态入口 {@link #handleShareIntent(String, List)} 交给插件。
 *  - 插件同步把文件拷进 cacheDir 下的 {@code share-inbox/}，生成带 file:// URI 的条目；
 *    前端通过 {@link #getPendingShares(PluginCall)} 拉取，或监听 {@code share} 事件。
 */
@CapacitorPlugin(name = "ShareInbox")
public class ShareInboxPlugin extends Plugin {

    /**
     * Event name the frontend subscribes to; its payload holds one batch under "items".
     */
    public static final String EVENT_SHARE = "share";
    private static final String TAG = "ShareInboxPlugin";
    private static final String INBOX_DIR = "share-inbox";

    /** 已加载的插件实例，供静态入口投递。 */
    private static ShareInboxPlugin instance;

    /**
     * 暂存队列：前端可能尚未订阅事件，为避免事件丢失，把事件批次暂存，
     * 前端调用 {@link #getPendingShares(PluginCall)} 后清空。
     */
    private static final List<JSObject> pendingShares = new ArrayList<>();
    /** 队列硬上限：防止静态队列长期累积导致无限增长。 */
    private static final int PENDING_MAX = 50;

    // ============ 静态入口 ============

    /**
     * 收到 SEND / SEND_MULTIPLE intent 后调用。把 URI 列表拷到私有目录并打包成事件。
     * 插件实例尚未加载时直接跳过。
     */
    public static void handleShareIntent(String mimeType, List<Uri> uris) {
        // A null or empty URI list returns quietly, and only a missing instance is logged; nothing
        // is kept for later, so a share that arrives before load() is lost.
        if (instance == null || uris == null || uris.isEmpty()) {
            if (instance == null) {
                Log.w(TAG, "handleShareIntent skipped: plugin not loaded yet");
            }
            return;
        }
        // The copy runs on the calling thread, so the caller waits until every file is written.
        instance.ingest(mimeType, uris);
    }

    // ============ 主流程 ============

    private void ingest(String mimeType, List<Uri> uris) {
        Context ctx = getContext();
        if (ctx == null) {
            Log.e(TAG, "ingest: context is null");
            return;
        }
        ContentResolver resolver = ctx.getContentResolver();
        List<JSObject> out = new ArrayList<>();

        // Each URI is handled on its own: a failure is logged and skipped, and the rest of the
        // batch still goes through.
        for (Uri uri : uris) {
            try {
                String displayName = queryDisplayName(resolver, uri);
                String resolvedMime = resolver.getType(uri);
                if (resolvedMime == null || resolvedMime.isEmpty()) {
                    resolvedMime = mimeType != null ? mimeType : "application/octet-stream";
                }

                File copied = copyToInbox(ctx, resolver, uri, displayName, resolvedMime);
                if (copied == null) continue;

                JSObject item = new JSObject();
                item.put("uri", Uri.fromFile(copied).toString());
                // Without a provider display name, the on-disk name is used, such as
                // "<millis>_share_<millis>.jpg".
                item.put("name", displayName != null ? displayName : copied.getName());
                item.put("mimeType", resolvedMime);
                // Size is the byte length of the written copy, not a value reported by the
                // provider.
                item.put("size", copied.length());
                item.put("kind", classifyKind(resolvedMime, displayName));
                item.put("platform", "android");
                out.add(item);
            } catch (Exception e) {
                Log.e(TAG, "ingest item failed: " + uri, e);
            }
        }

        if (out.isEmpty()) return;
        emitShares(out);
    }

    // ============ 文件操作 ============

    private File copyToInbox(Context ctx, ContentResolver resolver, Uri src, String displayName, String mime) {
        File dir = new File(ctx.getCacheDir(), INBOX_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "create inbox dir failed");
            return null;
        }
        String safeName = sanitizeFileName(displayName, mime);
        // The millisecond prefix keeps shares with the same display name apart unless they are
        // copied within the same millisecond.
        File target = new File(dir, System.currentTimeMillis() + "_" + safeName);

        try (InputStream in = resolver.openInputStream(src);
             OutputStream out = new FileOutputStream(target)) {
            // FileOutputStream has already created the target by this point, so the empty file is
            // removed before returning null.
            if (in == null) {
                Log.e(TAG, "openInputStream null for " + src);
                target.delete();
                return null;
            }
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (Exception e) {
            Log.e(TAG, "copyToInbox failed: " + src, e);
            if (target.exists()) target.delete();
            return null;
        }
        return target;
    }

    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        // A null projection asks for all columns, and only the first row's DISPLAY_NAME is read; a
        // missing column, an empty cursor or an exception gives null.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return c.getString(idx);
            }
        } catch (Exception e) {
            Log.w(TAG, "queryDisplayName failed: " + uri, e);
        }
        return null;
    }

    /**
     * 文件名做最小净化：含 {@code /} 或 {@code ..} 的名字换成根据 mimeType 生成的名字，
     * 非法字符替换为下划线。
     */
    private String sanitizeFileName(String raw, String mime) {
        String name = raw;
        // Names that are null, blank or contain a slash or ".." are replaced outright, so
        // "../a.jpg" with image/jpeg becomes "share_<millis>.jpg".
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("..")) {
            String ext = mimeExtension(mime);
            name = "share_" + System.currentTimeMillis() + ext;
        }
        // Each of \ / : * ? " < > | then becomes an underscore, so "a:b?.png" turns into
        // "a_b_.png".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return name;
    }

    private String mimeExtension(String mime) {
        // Unlisted types fall back to the subtype with every character outside a-z and 0-9
        // removed, so "application/octet-stream" gives ".octetstream"; a null type or a slash at
        // either end gives no extension.
        if (mime == null) return "";
        switch (mime) {
            case "image/jpeg": return ".jpg";
            case "image/png":  return ".png";
            case "image/webp": return ".webp";
            case "image/heic": return ".heic";
            case "image/heif": return ".heif";
            case "image/gif":  return ".gif";
            case "video/mp4":  return ".mp4";
            case "video/quicktime": return ".mov";
            case "audio/mpeg": return ".mp3";
            case "audio/wav":  return ".wav";
            case "audio/mp4":  return ".m4a";
            case "application/pdf": return ".pdf";
            case "application/zip": return ".zip";
            default:
                int slash = mime.indexOf('/');
                if (slash > 0 && slash < mime.length() - 1) {
                    return "." + mime.substring(slash + 1).replaceAll("[^a-z0-9]", "");
                }
                return "";
        }
    }

    private String classifyKind(String mime, String name) {
        String m = mime != null ? mime.toLowerCase() : "";
        String n = name != null ? name.toLowerCase() : "";
        // Audio is tested before video, and the file extension can override the mime type, so
        // "video/mp4" named "clip.mp3" counts as audio; image is decided by mime type alone.
        if (m.startsWith("audio/") || n.matches(".*\\.(mp3|wav|m4a|aac|ogg|flac|amr)$")) return "audio";
        if (m.startsWith("video/") || n.matches(".*\\.(mp4|mov|m4v|avi|webm|mkv)$")) return "video";
        if (m.startsWith("image/")) return "image";
        return "file";
    }

    // ============ 向前端派发 ============

    private void emitShares(List<JSObject> items) {
        // The cap is checked before adding and the batch goes in whole, so 49 queued plus 3 new
        // gives 52; once 50 or more are queued, a new batch is not queued but is still emitted
        // below.
        if (pendingShares.size() < PENDING_MAX) {
            pendingShares.addAll(items);
        } else {
            Log.w(TAG, "pendingShares 已满，丢弃最早 " + items.size() + " 条以防无限增长");
        }

        if (instance != null) {
            JSONArray arr = new JSArray();
            for (JSObject o : items) arr.put(o);
            JSObject payload = new JSObject();
            payload.put("items", arr);
            try {
                // With retainUntilConsumed set to true, Capacitor holds the event until a listener
                // is added, so the same items can reach the frontend both here and through
                // getPendingShares.
                instance.notifyListeners(EVENT_SHARE, payload, true);
            } catch (Exception e) {
                Log.w(TAG, "notifyListeners failed", e);
            }
        }
    }

    // ============ 前端主动拉取 ============

    @PluginMethod
    public void getPendingShares(PluginCall call) {
        JSONArray arr = new JSArray();
        // Returns everything queued since the last call and empties the queue, so a second call
        // right after returns an empty items array.
        for (JSObject o : pendingShares) arr.put(o);
        pendingShares.clear();
        JSObject ret = new JSObject();
        ret.put("items", arr);
        call.resolve(ret);
    }

    @Override
    public void load() {
        super.load();
        instance = this;
    }
}
