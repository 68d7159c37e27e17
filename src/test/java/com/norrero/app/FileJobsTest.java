/*
 * Drives the app's file-related plugins end to end through AppHost script lines and compares every
 * printed line with an exact expected list. The scenarios are share intents landing in an inbox, a
 * folder pick copied into cache, screenshot lookup gated by media permissions, sharing prepared
 * files to another app, and downloading and installing an APK. Each test gets a fresh host from
 * start(). The private run helper feeds lines through exec and returns only what those lines
 * printed. It normalises the run's folder and 13-digit timestamps so the lines compare the same on
 * every machine.
 */
package com.norrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrero.app.host.AppHost;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Files, sharing and install jobs, driven through the host as `./run` drives them. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * Names the folder under cache/publish-share that shareMedia reads. The tests also send a
     * path-step session, which is rejected as a bad argument, and a well-shaped id with no folder,
     * which is rejected as missing.
     */
    private static final String SESSION = "0a1b2c3d-0000-4000-8000-000000000001";
    /**
     * A new host is made before each test. Its output list grows for the whole test, so run slices
     * from the size it finds.
     */
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    /** Runs lines and gives what they printed, with the run's folder as ROOT and timestamps as T. */
    private List<String> run(String... lines) throws Exception {
        // Remembers where output ended, so a test that calls run several times gets only the lines
        // printed by this batch.
        int from = host.output.size();
        // Every line is passed to exec at position 0, so an unknown-line error here names 0 rather
        // than the line's place in the arguments.
        for (String line : lines) host.exec(0, line);
        // The cache folder sits under the app's data folder, so going up two levels gives the
        // folder that holds both the data folder and external-files. Both kinds of path print
        // under ROOT.
        String root = host.activity.getCacheDir().getParentFile().getParent();
        // JSON prints slashes as \/, so they are unescaped before the root is replaced; otherwise
        // the root would never match inside a uri. Any run of 13 digits, such as a millisecond
        // clock reading in a copied file's name, then becomes T.
        return host.output.subList(from, host.output.size()).stream()
                .map(l -> l.replace("\\/", "/").replace(root, "ROOT").replaceAll("\\d{13}", "T"))
                .collect(Collectors.toList());
    }

    /**
     * Builds the JSON a share lists for one copied file, with keys in the order the app prints
     * them, so that whole lines compare as strings. The uri carries the T_ prefix left once the
     * copy's timestamp is normalised.
     */
    private static String item(String name, String mime, int size, String kind) {
        return "{\"uri\":\"file://ROOT/com.norrero.app-dataDir/cache/share-inbox/T_" + name + "\",\"name\":\"" + name
                + "\",\"mimeType\":\"" + mime + "\",\"size\":" + size + ",\"kind\":\"" + kind + "\",\"platform\":\"android\"}";
    }

    @Test
    public void shareIntentsAreCopiedToTheInboxEmittedAndPulledOnce() throws Exception {
        // The document uris handed in by the intents. Download%2Fa.jpg encodes the slash of the
        // file written under Download by the first script line.
        String docs = "content://host.documents/document/";
        // Only the two files that exist appear. gone.png has no file behind it and is skipped
        // without failing the rest of the share.
        String two = "{\"items\":[" + item("a.jpg", "image/jpeg", 5, "image") + "," + item("notes.txt", "text/plain", 2, "file") + "]}";
        // The SEND_MULTIPLE intent emits one event with the two readable files. The first
        // getPendingShares returns the same pair and the second returns an empty list, so pulling
        // clears them. A later SEND of notes.txt emits its own event. The inbox then holds three
        // copies: notes.txt twice, under different timestamps that both print as T_notes.txt.
        assertEquals(Arrays.asList(
                "event ShareInbox.share " + two,
                "ShareInbox.getPendingShares resolve " + two,
                "ShareInbox.getPendingShares resolve {\"items\":[]}",
                "event ShareInbox.share {\"items\":[" + item("notes.txt", "text/plain", 2, "file") + "]}",
                "file T_a.jpg 5", "file T_notes.txt 2", "file T_notes.txt 2"),
                run("file Download/a.jpg hello", "file notes.txt hi", "listen ShareInbox share",
                        "intent {\"action\":\"android.intent.action.SEND_MULTIPLE\",\"type\":\"*/*\",\"streams\":[\"" + docs
                                + "Download%2Fa.jpg\",\"" + docs + "gone.png\",\"" + docs + "notes.txt\"]}",
                        "call ShareInbox.getPendingShares {}", "call ShareInbox.getPendingShares {}",
                        "intent {\"action\":\"android.intent.action.SEND\",\"type\":\"text/plain\",\"streams\":[\"" + docs + "notes.txt\"]}",
                        "show files cache/share-inbox"));
    }

    @Test
    public void folderPickCopiesTheTreeTruncatesAndClears() throws Exception {
        // The session id of the copy prints as T, so it is a 13-digit number.
        String copy = "file://ROOT/com.norrero.app-dataDir/cache/folder-picker/T/Photos/";
        // The pickFolder call stays pending until pick-folder answers the picker with Photos. The
        // tree is copied with its relative paths kept. ${sessionId} then carries the id from the
        // resolve into clearFolder, which leaves the folder present but empty, so the second show
        // prints nothing. cancel-pick rejects the next pick, and a session id holding a path step
        // is refused.
        assertEquals(Arrays.asList(
                "FolderPicker.pickFolder resolve {\"name\":\"Photos\",\"sessionId\":\"T\",\"files\":[{\"uri\":\"" + copy
                        + "a.jpg\",\"name\":\"a.jpg\",\"relativePath\":\"Photos/a.jpg\",\"mimeType\":\"image/jpeg\",\"size\":5},{\"uri\":\""
                        + copy + "trip/b.png\",\"name\":\"b.png\",\"relativePath\":\"Photos/trip/b.png\",\"mimeType\":\"image/png\",\"size\":4}],\"truncated\":false}",
                "file T/Photos/a.jpg 5", "file T/Photos/trip/b.png 4",
                "FolderPicker.clearFolder resolve {}",
                "FolderPicker.pickFolder reject cancelled",
                "FolderPicker.clearFolder reject sessionId 非法"),
                run("file Photos/a.jpg hello", "file Photos/trip/b.png png!", "call FolderPicker.pickFolder {}", "pick-folder Photos",
                        "show files cache/folder-picker", "call FolderPicker.clearFolder {\"sessionId\":\"${sessionId}\"}",
                        "show files cache/folder-picker", "call FolderPicker.pickFolder {}", "cancel-pick",
                        "call FolderPicker.clearFolder {\"sessionId\":\"../x\"}"));

        // Big holds 2001 files, one more than the pick reports.
        String big = run("files Big 2001", "call FolderPicker.pickFolder {}", "pick-folder Big").get(0);
        assertTrue(big.endsWith("\"truncated\":true}"));
        // Splitting on the key gives one more piece than there are occurrences: one match gives 2
        // pieces, so 2001 pieces means exactly 2000 files were listed.
        assertEquals(2000, big.split("\"relativePath\"").length - 1);
    }

    @Test
    public void screenshotPermissionAndLatestScreenshot() throws Exception {
        // The three media entries are taken at 1000, 3000 and 2000; the resolved takenAtMs of
        // 2000000 shows the times are scaled by 1000. photo.jpg is the newest entry but is never
        // returned. Without permission the item is null. Denying READ_MEDIA_IMAGES answers the
        // waiting request with denied, and user-selected access alone gives limited and still
        // null. After full access, sinceMs 1500000 returns Screenshot_new copied into
        // cache/screenshot-inbox, while 2000999 lies after its 2000000 and gives null.
        assertEquals(Arrays.asList(
                "ScreenshotInbox.getLatestScreenshot resolve {\"item\":null}",
                "ScreenshotInbox.checkPermission resolve {\"status\":\"prompt\"}",
                "ScreenshotInbox.requestPermission resolve {\"status\":\"denied\"}",
                "ScreenshotInbox.requestPermission resolve {\"status\":\"limited\"}",
                "ScreenshotInbox.getLatestScreenshot resolve {\"item\":null}",
                "ScreenshotInbox.requestPermission resolve {\"status\":\"granted\"}",
                "ScreenshotInbox.getLatestScreenshot resolve {\"item\":{\"uri\":\"file://ROOT/com.norrero.app-dataDir/cache/screenshot-inbox/"
                        + "Screenshot_new.png\",\"name\":\"Screenshot_new.png\",\"mimeType\":\"image/png\",\"size\":24,\"takenAtMs\":2000000}}",
                "file Screenshot_new.png 24",
                "ScreenshotInbox.getLatestScreenshot resolve {\"item\":null}"),
                run("media add Screenshot_old.png 1000", "media add photo.jpg 3000", "media add Screenshot_new.png 2000",
                        "call ScreenshotInbox.getLatestScreenshot {}", "call ScreenshotInbox.checkPermission {}",
                        "call ScreenshotInbox.requestPermission {}", "deny READ_MEDIA_IMAGES",
                        "grant READ_MEDIA_VISUAL_USER_SELECTED", "call ScreenshotInbox.requestPermission {}",
                        "call ScreenshotInbox.getLatestScreenshot {}",
                        "grant READ_MEDIA_IMAGES", "call ScreenshotInbox.requestPermission {}",
                        "call ScreenshotInbox.getLatestScreenshot {\"sinceMs\":1500000}", "show files cache/screenshot-inbox",
                        "call ScreenshotInbox.getLatestScreenshot {\"sinceMs\":2000999}"));
    }

    @Test
    public void publishOpensTheAppAndSharesThroughTheFileProvider() throws Exception {
        String share = "call SocialPublishShare.shareMedia {\"platform\":\"douyin\",\"kind\":\"";
        // The provider uri prefix for files of the session. It starts with a space because
        // describe appends each uri and its size after the intent.
        String served = " content://com.norrero.app.fileprovider/publish_share/" + SESSION + "/";
        // The rejection for arguments that fail the checks: a session with path steps, or a name
        // given twice.
        String bad = "SocialPublishShare.shareMedia reject 分享素材参数无效";
        // The rejection when the named file or the session folder does not exist, as with 1.jpg or
        // the session with its 1s turned into 9s.
        String missing = "SocialPublishShare.shareMedia reject 无法打开已准备的分享素材";
        String opened = "SocialPublishShare.shareMedia resolve {\"opened\":true}";
        // openApp answers false until the target package is installed, then starts its launcher
        // intent. A video share sends one SEND with the 5-byte file. An images share sends
        // SEND_MULTIPLE with both files, read back through the provider at 3 and 4 bytes, so the
        // receiving side can open them.
        assertEquals(Arrays.asList(
                "SocialPublishShare.openApp resolve {\"opened\":false}",
                "SocialPublishShare.openApp resolve {\"opened\":true}",
                "started activity #Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;"
                        + "launchFlags=0x10000000;package=com.ss.android.ugc.aweme;component=com.ss.android.ugc.aweme/.MainActivity;end",
                opened,
                "started activity #Intent;action=android.intent.action.SEND;type=video/*;launchFlags=0x1;package=com.ss.android.ugc.aweme;end"
                        + served + "01.mp4 5",
                opened,
                "started activity #Intent;action=android.intent.action.SEND_MULTIPLE;type=image/*;launchFlags=0x1;"
                        + "package=com.ss.android.ugc.aweme;end" + served + "01.jpg 3" + served + "02.png 4",
                bad, bad, missing, missing),
                run("call SocialPublishShare.openApp {\"platform\":\"douyin\"}", "install-app com.ss.android.ugc.aweme",
                        "call SocialPublishShare.openApp {\"platform\":\"douyin\"}", "show started",
                        "file cache/publish-share/" + SESSION + "/01.mp4 video", "file cache/publish-share/" + SESSION + "/01.jpg one",
                        "file cache/publish-share/" + SESSION + "/02.png two!",
                        share + "video\",\"session\":\"" + SESSION + "\",\"names\":[\"01.mp4\"]}", "show started",
                        share + "images\",\"session\":\"" + SESSION + "\",\"names\":[\"01.jpg\",\"02.png\"]}", "show started",
                        share + "video\",\"session\":\"../../publish-share/x\",\"names\":[\"01.mp4\"]}",
                        share + "video\",\"session\":\"" + SESSION + "\",\"names\":[\"01.mp4\",\"01.mp4\"]}",
                        share + "images\",\"session\":\"" + SESSION + "\",\"names\":[\"1.jpg\"]}",
                        share + "images\",\"session\":\"" + SESSION.replace('1', '9') + "\",\"names\":[\"01.jpg\"]}"));
    }

    @Test
    public void apkIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // The provider uri the install intent carries for the downloaded file in the external
        // files folder.
        String apk = "content://com.norrero.app.fileprovider/external_files/startrace-update.apk";
        // Installing unknown apps is not allowed, so openInstallSettings starts that settings
        // screen for this package. A download with no url is rejected. expectedSize 99 against the
        // 10-byte APKDATA123 file is rejected as incomplete, and 10 resolves with a filePath.
        // ${filePath} then feeds installApk, whose intent points at the provider uri read back at
        // 10 bytes. A path that does not exist is rejected, and a 404 from the served folder fails
        // the download.
        assertEquals(Arrays.asList(
                "ApkInstaller.getNativeVersionInfo resolve {\"versionName\":\"1.0\",\"versionCode\":1,\"nativeCapability\":27}",
                "ApkInstaller.canInstallUnknownApps resolve {\"allowed\":false}",
                "ApkInstaller.openInstallSettings resolve {\"success\":true}",
                "started activity package:com.norrero.app#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;launchFlags=0x10000000;end",
                "ApkInstaller.downloadAndInstall reject 缺少下载地址",
                "ApkInstaller.downloadAndInstall reject 下载文件不完整，请重试",
                "ApkInstaller.downloadAndInstall resolve {\"filePath\":\"ROOT/external-files/Android/data/com.norrero.app/startrace-update.apk\",\"size\":10}",
                "ApkInstaller.installApk resolve {\"success\":true}",
                "started activity " + apk + "#Intent;type=application/vnd.android.package-archive;launchFlags=0x10000001;end " + apk + " 10",
                "ApkInstaller.installApk reject APK 文件不存在，请重新下载",
                "ApkInstaller.downloadAndInstall reject 下载失败: HTTP 404"),
                run("call ApkInstaller.getNativeVersionInfo {}", "call ApkInstaller.canInstallUnknownApps {}",
                        "call ApkInstaller.openInstallSettings {}", "show started", "call ApkInstaller.downloadAndInstall {}",
                        "file Download/update.apk APKDATA123", "serve Download/update.apk",
                        "call ApkInstaller.downloadAndInstall {\"url\":\"${server}/update.apk\",\"expectedSize\":99}",
                        "call ApkInstaller.downloadAndInstall {\"url\":\"${server}/update.apk\",\"expectedSize\":10}",
                        "call ApkInstaller.installApk {\"filePath\":\"${filePath}\"}", "show started",
                        "call ApkInstaller.installApk {\"filePath\":\"${filePath}.gone\"}",
                        "call ApkInstaller.downloadAndInstall {\"url\":\"${server}/nope.apk\"}"));
        // Only this test ends with finish, which lets late answers print and stops the device
        // server that the serve line started.
        host.finish();
    }
}
