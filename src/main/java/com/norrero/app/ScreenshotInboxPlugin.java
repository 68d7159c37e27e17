/*
 * Lets JavaScript check and request photo-library permission and fetch the newest image whose name
 * marks it as a screenshot. Every plugin method resolves its call rather than rejecting it.
 * Permission checks map to a small set of status strings, and a failed or skipped lookup yields a
 * null item. getLatestScreenshot reads sinceMs and queries only when the status is granted. It
 * walks rows newest-first, filters them by name and MIME type, and copies the first usable row
 * into a private cache folder, which is emptied before each copy attempt.
 */
package com.norrero.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 系统截屏收件箱插件。
 *
 * <p>通过 MediaStore 查询（API 33+ 用 {@code READ_MEDIA_IMAGES}，更低版本用 {@code READ_EXTERNAL_STORAGE}），
 * 只在 JS 显式调用时做一次性查询。
 *
 * <p>查询条件固定：
 * <ul>
 *   <li>文件名包含 "screenshot" / "截屏" / "截圖"（英文大小写不敏感）；</li>
 *   <li>MIME 类型为 image/*；</li>
 *   <li>{@code date_added} 严格大于 sinceMs/1000。</li>
 * </ul>
 *
 * <p>命中后将文件复制到 {@code cacheDir/screenshot-inbox/} 下，以 file:// Uri 返回给 JS。
 */
@CapacitorPlugin(
    name = "ScreenshotInbox",
    permissions = {
        @Permission(
            alias = "images",
            strings = { Manifest.permission.READ_MEDIA_IMAGES }
        ),
        @Permission(
            alias = "legacyStorage",
            strings = { Manifest.permission.READ_EXTERNAL_STORAGE }
        )
    }
)
public class ScreenshotInboxPlugin extends Plugin {

    private static final String TAG = "ScreenshotInboxPlugin";
    // Alias names must match the permission aliases declared in the CapacitorPlugin annotation,
    // because getPermissionState and requestPermissionForAlias look permissions up by these
    // strings.
    private static final String ALIAS_IMAGES = "images";
    private static final String ALIAS_LEGACY_STORAGE = "legacyStorage";

    // These strings are the only values sent back to JS under the "status" key.
    private static final String STATUS_GRANTED = "granted";
    private static final String STATUS_DENIED = "denied";
    private static final String STATUS_PROMPT = "prompt";
    private static final String STATUS_UNAVAILABLE = "unavailable";
    /**
     * Android 14+：用户只授予了部分照片访问权限（仅选中的图片）。
     */
    private static final String STATUS_LIMITED = "limited";
    // With zero, the selection becomes date_added > 0, so effectively every row is eligible.
    private static final long DEFAULT_SINCE_MS = 0L;
    // Only the 100 newest rows are examined. If none of them is a screenshot with a usable image
    // MIME that copies successfully, the result is null even when an older screenshot exists.
    private static final int MAX_SCAN_ROWS = 100;
    private static final int COPY_BUFFER_BYTES = 64 * 1024;
    private static final String INBOX_DIR = "screenshot-inbox";

    @PluginMethod
    public void checkPermission(PluginCall call) {
        String status;
        try {
            status = resolvePermissionStatus();
        } catch (Exception exception) {
            Log.w(TAG, "checkPermission 异常，按 denied 处理", exception);
            status = STATUS_DENIED;
        }
        // The call always resolves, so JS never sees a rejection from this method.
        call.resolve(statusResult(status));
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        try {
            String preStatus = resolvePermissionStatus();
            // The system prompt is shown only for denied or prompt. Both DENIED and
            // PROMPT_WITH_RATIONALE report as denied, so those states still reach the request
            // below.
            if (STATUS_GRANTED.equals(preStatus) || STATUS_LIMITED.equals(preStatus)
                || STATUS_UNAVAILABLE.equals(preStatus)) {
                call.resolve(statusResult(preStatus));
                return;
            }
        } catch (Exception exception) {
            Log.w(TAG, "requestPermission 预检异常，按 denied 处理", exception);
            call.resolve(statusResult(STATUS_DENIED));
            return;
        }

        String alias = currentPermissionAlias();
        // The callback is looked up by this name string, so renaming permissionRequestCallback
        // without updating it would break the request flow.
        requestPermissionForAlias(alias, call, "permissionRequestCallback");
    }

    @PluginMethod
    public void getLatestScreenshot(PluginCall call) {
        JSObject result = null;
        try {
            String status = resolvePermissionStatus();
            // A limited status does not count here: partial photo access returns a null item
            // without querying.
            if (STATUS_GRANTED.equals(status)) {
                result = queryLatestScreenshot(readSinceMs(call));
            } else {
                Log.d(TAG, "getLatestScreenshot: 相册权限不可用，返回空结果");
            }
        } catch (Exception exception) {
            Log.w(TAG, "getLatestScreenshot 失败，返回空结果", exception);
        }
        JSObject resolved = new JSObject();
        // The key is always present. JS receives either the item object or JSON null, never a
        // missing field.
        resolved.put("item", result == null ? JSONObject.NULL : result);
        call.resolve(resolved);
    }

    /**
     * 权限请求回调：重新读取一次权限状态并返回给 JS。
     */
    @PermissionCallback
    private void permissionRequestCallback(PluginCall call) {
        String status;
        try {
            status = resolvePermissionStatus();
        } catch (Exception exception) {
            Log.w(TAG, "permissionRequestCallback 异常，按 denied 处理", exception);
            status = STATUS_DENIED;
        }
        call.resolve(statusResult(status));
    }

    // Accepts only a JSON number. A string such as "5" falls back to 0, negatives are clamped to
    // 0, and fractions are truncated by longValue, so 1.9 becomes 1.
    private long readSinceMs(PluginCall call) {
        try {
            JSONObject options = call.getData();
            Object raw = options.opt("sinceMs");
            if (raw instanceof Number) {
                long value = ((Number) raw).longValue();
                return Math.max(0L, value);
            }
        } catch (Exception exception) {
            Log.w(TAG, "读取 sinceMs 失败，按 0 处理", exception);
        }
        return DEFAULT_SINCE_MS;
    }

    private JSObject queryLatestScreenshot(long sinceMs) {
        Context context = getContext();
        if (context == null) {
            Log.w(TAG, "queryLatestScreenshot: context 为空");
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // date_added 是秒级；sinceMs 是毫秒级，这里转成秒进 cursor 比较。
        String[] projection = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
        };
        String selection = MediaStore.Images.Media.DATE_ADDED + " > ?";
        // Integer division floors the milliseconds. For example, sinceMs 12345 becomes "12", so a
        // row added at second 12 is excluded even though it could be as late as 12.999 s.
        String[] selectionArgs = new String[] { String.valueOf(sinceMs / 1000L) };
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        Cursor cursor = null;
        try {
            cursor = resolver.query(collection, projection, selection, selectionArgs, sortOrder);
            if (cursor == null) {
                Log.w(TAG, "queryLatestScreenshot: MediaStore query 返回 null");
                return null;
            }

            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int mimeColumn = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);

            // Only id, name and date are required. MIME, width and height are optional and get
            // fallbacks below.
            if (idColumn < 0 || nameColumn < 0 || dateColumn < 0) {
                Log.w(TAG, "queryLatestScreenshot: MediaStore 列缺失，放弃查询");
                return null;
            }

            int scanned = 0;
            // The scanned counter is checked before moveToNext, so the cursor is never advanced
            // past 100 rows.
            while (scanned < MAX_SCAN_ROWS && cursor.moveToNext()) {
                scanned += 1;
                String displayName = cursor.getString(nameColumn);
                if (!isScreenshotName(displayName)) {
                    continue;
                }
                // A missing MIME column still allows a match through the extension guess in
                // normalizeImageMimeType.
                String columnMimeType = mimeColumn >= 0 ? cursor.getString(mimeColumn) : null;
                String mimeType = normalizeImageMimeType(columnMimeType, displayName);
                if (mimeType == null) {
                    continue;
                }

                long rowId = cursor.getLong(idColumn);
                long dateAddedSeconds = cursor.getLong(dateColumn);
                int width = readOptionalInt(cursor, widthColumn);
                int height = readOptionalInt(cursor, heightColumn);

                Uri contentUri = ContentUris.withAppendedId(collection, rowId);
                // A copy failure moves on to the next, older row instead of ending the search, so
                // the result may be an earlier screenshot.
                File localFile = copyToInbox(resolver, contentUri, displayName, mimeType);
                if (localFile == null) {
                    continue;
                }

                JSObject item = new JSObject();
                item.put("uri", Uri.fromFile(localFile).toString());
                item.put("name", localFile.getName());
                item.put("mimeType", mimeType);
                item.put("size", localFile.length());
                // date_added has only second precision, so takenAtMs always ends in 000.
                item.put("takenAtMs", dateAddedSeconds * 1000L);
                // Width and height are omitted rather than sent as 0 when the column is absent,
                // null or non-positive.
                if (width > 0) {
                    item.put("width", width);
                }
                if (height > 0) {
                    item.put("height", height);
                }
                return item;
            }
        } catch (Exception exception) {
            // Exceptions from the query or the copy end the scan and return null, and the finally
            // block still closes the cursor.
            Log.w(TAG, "queryLatestScreenshot 查询异常", exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private int readOptionalInt(Cursor cursor, int columnIndex) {
        if (columnIndex < 0 || cursor.isNull(columnIndex)) {
            return 0;
        }
        return cursor.getInt(columnIndex);
    }

    private boolean isScreenshotName(String displayName) {
        // The English check lowercases with Locale.ROOT so that locale-specific case rules cannot
        // change the match. The Chinese terms are matched as written.
        if (displayName == null || displayName.isEmpty()) {
            return false;
        }
        String lower = displayName.toLowerCase(Locale.ROOT);
        if (lower.contains("screenshot")) {
            return true;
        }
        // 本地化的中文截屏文件名
        return displayName.contains("截屏") || displayName.contains("截圖");
    }

    /**
     * 规整图片 MIME：优先使用列中的值，否则按扩展名推断；
     * 得不到有效的 image/* 就返回 null 让上层跳过。
     */
    private String normalizeImageMimeType(String columnMimeType, String displayName) {
        if (columnMimeType != null) {
            // MIME values from the column are trimmed and lowercased first. " IMAGE/PNG " becomes
            // "image/png", which is what the item reports.
            String trimmed = columnMimeType.trim().toLowerCase(Locale.ROOT);
            if (trimmed.startsWith("image/")) {
                return trimmed;
            }
        }
        String extension = extensionOf(displayName);
        if (extension == null) {
            return null;
        }
        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (guessed == null) {
            return null;
        }
        String normalized = guessed.toLowerCase(Locale.ROOT);
        return normalized.startsWith("image/") ? normalized : null;
    }

    private String extensionOf(String displayName) {
        if (displayName == null) {
            return null;
        }
        int dot = displayName.lastIndexOf('.');
        // A leading dot, as in ".png", or a trailing dot, as in "shot.", yields no extension.
        if (dot <= 0 || dot == displayName.length() - 1) {
            return null;
        }
        String extension = displayName.substring(dot + 1).toLowerCase(Locale.ROOT);
        // Only 1 to 8 lowercase letters or digits are accepted. "Shot.PNG" gives "png", while
        // "shot.jp-g" gives null.
        return extension.matches("[a-z0-9]{1,8}") ? extension : null;
    }

    /**
     * 把 MediaStore 里的图片复制到 cacheDir/screenshot-inbox/ 下。
     * 命名使用 {@code <原名去扩展名><扩展名>}，扩展名优先按 MIME 推断；
     * 原名为空或不安全时用 "screenshot_<ts>"。复制前会清空该目录。
     */
    private File copyToInbox(ContentResolver resolver, Uri source, String displayName, String mimeType) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        // Each call rebuilds the folder path from the current cache directory, and mkdirs runs
        // only when the folder is missing.
        File inboxDir = new File(context.getCacheDir(), INBOX_DIR);
        if (!inboxDir.exists() && !inboxDir.mkdirs()) {
            Log.e(TAG, "创建截图缓存目录失败: " + inboxDir.getAbsolutePath());
            return null;
        }

        // 先清空收件箱，防止堆积多个旧截图
        clearInboxDir(inboxDir);

        String baseName = safeBaseName(displayName);
        String extension = extensionFromMimeType(mimeType, displayName);
        // The target name is stem plus extension. "Screen shot: 1.png" with image/png becomes
        // "Screen_shot_1" plus the extension mapped from the MIME.
        File target = new File(inboxDir, baseName + extension);

        try (InputStream in = resolver.openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            // FileOutputStream has already created the target by this point, so the empty file is
            // removed before returning.
            if (in == null) {
                // 无法打开内容 Uri
                Log.w(TAG, "打开截图输入流失败（content uri 不落日志）");
                deleteQuietly(target);
                return null;
            }
            byte[] buffer = new byte[COPY_BUFFER_BYTES];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception exception) {
            // 只记录异常类型，不记录 content uri
            Log.w(TAG, "拷贝截图到缓存失败: " + exception.getClass().getSimpleName());
            deleteQuietly(target);
            return null;
        }

        // A zero-length result is treated as a failure, so the caller skips to the next row.
        if (target.length() <= 0L) {
            Log.w(TAG, "截图拷贝结果为空文件（content uri 不落日志）");
            deleteQuietly(target);
            return null;
        }
        return target;
    }

    private void clearInboxDir(File inboxDir) {
        File[] files = inboxDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only plain files are deleted. Subfolders are left in place, and a failed delete is
            // logged while the loop continues.
            if (file.isFile() && !file.delete()) {
                Log.w(TAG, "删除旧截图缓存失败: " + file.getName());
            }
        }
    }

    private String safeBaseName(String displayName) {
        if (displayName != null) {
            int dot = displayName.lastIndexOf('.');
            String stem = dot > 0 ? displayName.substring(0, dot) : displayName;
            // Runs of path separators, reserved characters and whitespace collapse into a single
            // underscore. "a  b/c" becomes "a_b_c".
            String sanitized = stem.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
            // Names that start with a dot or contain ".." fall back to a timestamp name, and so
            // does an empty result.
            if (!sanitized.isEmpty() && !sanitized.startsWith(".") && !sanitized.contains("..")) {
                return sanitized;
            }
        }
        return "screenshot_" + System.currentTimeMillis();
    }

    private String extensionFromMimeType(String mimeType, String displayName) {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        // The MIME-derived extension takes priority over the name's own extension. Falling back to
        // the name, and then to ".png", happens only when MimeTypeMap knows no extension.
        String fromMime = map.getExtensionFromMimeType(mimeType);
        if (fromMime != null && !fromMime.isEmpty()) {
            return "." + fromMime.toLowerCase(Locale.ROOT);
        }
        String fromName = extensionOf(displayName);
        if (fromName != null) {
            return "." + fromName;
        }
        return ".png";
    }

    private void deleteQuietly(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (!file.delete()) {
            Log.w(TAG, "删除临时文件失败: " + file.getAbsolutePath());
        }
    }

    private String resolvePermissionStatus() {
        // Partial access is checked first, so on API 34 and above it reports limited regardless of
        // the alias state.
        if (isPartialPhotoAccess()) {
            return STATUS_LIMITED;
        }
        String alias = currentPermissionAlias();
        PermissionState state = getPermissionState(alias);
        // A null state is reported as unavailable, and requestPermission then returns without
        // prompting.
        if (state == null) {
            return STATUS_UNAVAILABLE;
        }
        switch (state) {
            case GRANTED:
                return STATUS_GRANTED;
            case DENIED:
            case PROMPT_WITH_RATIONALE:
                return STATUS_DENIED;
            case PROMPT:
                return STATUS_PROMPT;
            default:
                return STATUS_UNAVAILABLE;
        }
    }

    /**
     * Android 14+（API 34+）：用户只授予了 {@code READ_MEDIA_VISUAL_USER_SELECTED}
     * 而没有 {@code READ_MEDIA_IMAGES} 时，视为部分照片访问。
     *
     * <p>API 34 以下直接返回 false。
     */
    private boolean isPartialPhotoAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }
        Context context = getContext();
        if (context == null) {
            return false;
        }
        // Both permissions are checked directly with ContextCompat. Limited means only the
        // user-selected permission is held and READ_MEDIA_IMAGES is not.
        boolean allGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
            == PackageManager.PERMISSION_GRANTED;
        boolean partialGranted = ContextCompat.checkSelfPermission(context, PERMISSION_VISUAL_USER_SELECTED)
            == PackageManager.PERMISSION_GRANTED;
        return !allGranted && partialGranted;
    }

    private String currentPermissionAlias() {
        // API 33 and above uses READ_MEDIA_IMAGES, while lower versions use READ_EXTERNAL_STORAGE.
        // Both checks and requests go through this alias.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ALIAS_IMAGES;
        }
        return ALIAS_LEGACY_STORAGE;
    }

    private JSObject statusResult(String status) {
        JSObject object = new JSObject();
        object.put("status", status);
        return object;
    }

    // It is kept as a literal string and is only checked after the API 34 guard in
    // isPartialPhotoAccess.
    private static final String PERMISSION_VISUAL_USER_SELECTED =
        "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";
}
