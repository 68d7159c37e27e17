/*
 * Exposes a Capacitor plugin for the app-update flow. It reports the installed version, checks and
 * opens the unknown-sources permission, downloads an APK to app-specific external storage and
 * launches the system installer. downloadAndInstall fetches the file on a background thread with
 * OkHttp and resolves with its path and byte count, after an optional size check. installApk takes
 * that path, wraps it in a FileProvider content URI and opens the package installer. The page
 * sequences these steps, and nothing is kept between calls except the shared HTTP client.
 */
package com.norrero.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
    private static final String TAG = "ApkInstallerPlugin";
    /**
     * Every download writes to this one fixed name, so a new download replaces the previous file.
     */
    private static final String APK_FILE_NAME = "startrace-update.apk";
    /**
     * Sent to the page unchanged as nativeCapability alongside the version fields.
     */
    private static final int NATIVE_CAPABILITY = 27;
    private static final long CONNECT_TIMEOUT_S = 30L;
    /**
     * In OkHttp the read timeout bounds the wait between received chunks, not the whole transfer,
     * so a slow but steady download can run far longer than 120 seconds.
     */
    private static final long READ_TIMEOUT_S = 120L;

    /**
     * One client is shared by every download of this plugin instance, so its connection pool and
     * dispatcher are reused.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
            .build();

    @PluginMethod
    public void getNativeVersionInfo(PluginCall call) {
        try {
            PackageInfo packageInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            JSObject data = new JSObject();
            data.put("versionName", packageInfo.versionName);
            // getLongVersionCode exists only on Android 9 and later; older versions fall back to
            // the int versionCode widened to long, so the page always gets a long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                data.put("versionCode", packageInfo.getLongVersionCode());
            } else {
                data.put("versionCode", (long) packageInfo.versionCode);
            }
            data.put("nativeCapability", NATIVE_CAPABILITY);
            call.resolve(data);
        } catch (Exception e) {
            Log.e(TAG, "getNativeVersionInfo failed", e);
            call.reject("读取版本信息失败: " + e.getMessage());
        }
    }

    @PluginMethod
    public void canInstallUnknownApps(PluginCall call) {
        boolean allowed;
        // Before Android 8 there is no per-app install permission to query, so true is reported
        // there without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            allowed = getContext().getPackageManager().canRequestPackageInstalls();
        } else {
            allowed = true;
        }
        JSObject data = new JSObject();
        data.put("allowed", allowed);
        call.resolve(data);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            // On older versions no settings screen is opened, yet success is still reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                // The new-task flag lets startActivity work whatever kind of context getContext
                // returns.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            JSObject data = new JSObject();
            data.put("success", true);
            call.resolve(data);
        } catch (Exception e) {
            Log.e(TAG, "openInstallSettings failed", e);
            call.reject("无法打开设置页: " + e.getMessage());
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("缺少下载地址");
            return;
        }
        // Read as a number: getLong answers only values that arrived as Long, and sizes under
        // 2 GB arrive from the page as Integer.
        Long expectedSize = call.getData().has("expectedSize") ? call.getData().optLong("expectedSize") : null;

        // The transfer blocks, so it runs on a fresh thread, and the call is resolved or rejected
        // from that thread when the download ends.
        Thread worker = new Thread(() -> {
            try {
                File apkFile = new File(getContext().getExternalFilesDir(null), APK_FILE_NAME);
                long downloaded = downloadTo(url, apkFile);
                Log.d(TAG, "APK downloaded: " + downloaded + " bytes -> " + apkFile.getAbsolutePath());

                // A zero-byte body counts as failure even though the HTTP status was successful.
                if (downloaded <= 0) {
                    call.reject("下载失败：文件为空");
                    return;
                }
                // The size check applies only when the page sent a positive expectedSize. For
                // example, expectedSize 5242880 with 5242000 bytes downloaded is rejected, while
                // an absent value or 0 skips the check. A rejected download stays on disk.
                if (expectedSize != null && expectedSize > 0 && downloaded != expectedSize) {
                    Log.w(TAG, "APK size mismatch, expected=" + expectedSize + " actual=" + downloaded);
                    call.reject("下载文件不完整，请重试");
                    return;
                }

                JSObject data = new JSObject();
                data.put("filePath", apkFile.getAbsolutePath());
                data.put("size", downloaded);
                call.resolve(data);
            } catch (Exception e) {
                Log.e(TAG, "downloadAndInstall failed", e);
                call.reject("下载失败: " + e.getMessage());
            }
        });
        worker.start();
    }

    @PluginMethod
    public void installApk(PluginCall call) {
        String filePath = call.getString("filePath");
        if (filePath == null || filePath.isEmpty()) {
            call.reject("缺少 APK 文件路径");
            return;
        }
        File apkFile = new File(filePath);
        if (!apkFile.exists()) {
            call.reject("APK 文件不存在，请重新下载");
            return;
        }

        try {
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider, and the file must lie under a path that provider exposes; otherwise
            // getUriForFile throws and the call is rejected.
            Uri apkUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apkFile);

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Gives the installer temporary read access to the content URI; without it the
            // installer could not open the file.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(installIntent);

            JSObject data = new JSObject();
            data.put("success", true);
            // Resolving means only that the installer activity was started, not that installation
            // finished.
            call.resolve(data);
        } catch (Exception e) {
            Log.e(TAG, "installApk failed", e);
            call.reject("启动安装失败: " + e.getMessage());
        }
    }

    /**
     * Streams the response body into the file in 8 KB chunks and returns the number of bytes
     * written. A non-2xx status or a missing body throws before the file is opened, and
     * try-with-resources closes the response and both streams.
     */
    private long downloadTo(String url, File file) throws Exception {
        Request request = new Request.Builder().url(url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new Exception("响应为空");
            }
            File parent = file.getParentFile();
            // The directory is created if needed; if mkdirs fails, opening the stream below throws
            // and the download is rejected.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            byte[] buffer = new byte[8192];
            long total = 0;
            try (InputStream input = body.byteStream();
                 FileOutputStream output = new FileOutputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    total += read;
                }
                output.flush();
            }
            return total;
        }
    }
}
