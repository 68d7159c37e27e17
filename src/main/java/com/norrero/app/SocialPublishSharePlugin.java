/*
 * Sends the user to another app for publishing. openApp only launches the app mapped from a
 * platform key, while shareMedia turns files already prepared under
 * cacheDir/publish-share/<session>/ into FileProvider URIs and sends them in a SEND or
 * SEND_MULTIPLE intent restricted to that app's package. Both end in launch, which resolves with
 * opened true or false; only invalid share input or unusable files reject.
 */
package com.norrero.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

@CapacitorPlugin(name = "SocialPublishShare")
public class SocialPublishSharePlugin extends Plugin {
  private static final String CACHE_DIR = "publish-share";
  private static final String PACKAGE_DOUYIN = "com.ss.android.ugc.aweme";
  private static final String PACKAGE_WECHAT = "com.tencent.mm";
  private static final String PACKAGE_XIAOHONGSHU = "com.xingin.xhs";

  @PluginMethod
  public void openApp(PluginCall call) {
    String packageName = publishPackage(call.getString("platform", ""));
    if (packageName == null) {
      call.resolve(new JSObject().put("opened", false));
      return;
    }
    // getLaunchIntentForPackage returns null when the app is not installed or has no launcher
    // entry, which launch reports as opened false.
    launch(call, getContext().getPackageManager().getLaunchIntentForPackage(packageName));
  }

  @PluginMethod
  public void shareMedia(PluginCall call) {
    String platform = call.getString("platform", "");
    String kind = call.getString("kind", "");
    String session = call.getString("session", "");
    JSArray names = call.getArray("names");
    String packageName = publishPackage(platform);
    boolean isVideo = "video".equals(kind);
    boolean imagesOk = "images".equals(kind) && names != null && names.length() <= 18;
    // Input is accepted only with a known platform, a 36-character session of hex digits and
    // hyphens, and either kind "video" with exactly one name or kind "images" with 1 to 18 names;
    // "images" with 19 names, or any other kind, is rejected.
    if (packageName == null || !session.matches("[0-9a-f-]{36}") || names == null || names.length() < 1 || !(isVideo ? names.length() == 1 : imagesOk)) {
      call.reject("分享素材参数无效");
      return;
    }
    try {
      launch(call, buildShareIntent(cachedUris(session, names, isVideo), isVideo, packageName));
    } catch (IOException | JSONException | IllegalArgumentException exc) {
      call.reject("无法打开已准备的分享素材");
    }
  }

  private String publishPackage(String platform) {
    // The null guard is needed because switching on a null String throws.
    if (platform == null) return null;
    return switch (platform) {
      case "channels" -> PACKAGE_WECHAT;
      case "xiaohongshu" -> PACKAGE_XIAOHONGSHU;
      case "douyin" -> PACKAGE_DOUYIN;
      default -> null;
    };
  }

  private ArrayList<Uri> cachedUris(String session, JSArray names, boolean video)
      throws IOException, JSONException {
    File root = new File(getContext().getCacheDir(), CACHE_DIR).getCanonicalFile();
    File dir = new File(root, session).getCanonicalFile();
    // Both paths are canonical, so the session folder must resolve to a direct child of the root
    // even after ".." or symlinks.
    if (!root.equals(dir.getParentFile())) throw new IOException("Invalid folder");
    String authority = getContext().getPackageName() + ".fileprovider";
    // Names must be two digits plus a lowercase extension, so "01.jpg" passes while "1.jpg" or
    // "01.JPG" fails.
    String pattern = video ? "\\d{2}\\.(mp4|mov)" : "\\d{2}\\.(jpg|png|webp)";
    ArrayList<Uri> uris = new ArrayList<>();
    for (int i = 0; i < names.length(); i++) {
      String name = names.getString(i);
      if (!name.matches(pattern)) throw new IOException("Invalid filename");
      File file = new File(dir, name).getCanonicalFile();
      // One bad or missing name aborts the whole share with an exception that shareMedia turns
      // into a rejection.
      if (!dir.equals(file.getParentFile()) || !file.isFile()) throw new IOException("Share cache missing");
      uris.add(FileProvider.getUriForFile(getContext(), authority, file));
    }
    return uris;
  }

  private Intent buildShareIntent(ArrayList<Uri> uris, boolean video, String packageName) {
    boolean multiple = uris.size() > 1;
    Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
      .setPackage(packageName)
      .setType(video ? "video/*" : "image/*")
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // ClipData carries every URI so FLAG_GRANT_READ_URI_PERMISSION reaches all of them; a first
    // item exists because shareMedia requires at least one name.
    ClipData clip = ClipData.newRawUri("星辰记素材", uris.get(0));
    for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
    intent.setClipData(clip);
    if (multiple) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    else intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    return intent;
  }

  private void launch(PluginCall call, Intent intent) {
    Activity activity = getActivity();
    if (activity == null || intent == null) {
      call.resolve(new JSObject().put("opened", false));
      return;
    }
    // startActivity runs on the UI thread and the call resolves there, after this method has
    // returned; a missing or refusing target resolves with opened false instead of rejecting.
    activity.runOnUiThread(() -> {
      try {
        activity.startActivity(intent);
        call.resolve(new JSObject().put("opened", true));
      } catch (ActivityNotFoundException | SecurityException exc) {
        call.resolve(new JSObject().put("opened", false));
      }
    });
  }
}
