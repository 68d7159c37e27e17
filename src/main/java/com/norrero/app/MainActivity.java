/*
 * Hosts the Capacitor web app. It registers native plugins before the bridge starts, keeps the
 * WebView out of the system bars, and passes new intents for the player action or shared files to
 * the matching plugins. It also repairs the WebView layout after soft-keyboard use: on focus gain
 * it schedules checkKeyboardFocus at 150 and 500 ms. If the keyboard is hidden the check resets
 * the container; otherwise a JS probe decides whether focus is still on an editable element, and
 * if not it hides the keyboard and resets the container. Pending checks are cancelled on focus
 * loss and in onDestroy.
 */
package com.norrero.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.ArrayList;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

/** Main Capacitor application activity. */
public class MainActivity extends BridgeActivity {
    /**
     * This handler runs on the main looper, so layout checks run on the UI thread. Both delayed
     * posts share one Runnable, so a single removeCallbacks cancels both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable layoutCheckTask = () -> checkKeyboardFocus();
    /**
     * Delays in milliseconds; the check runs once at each, so a layout that has not yet changed at
     * 150 ms is checked again at 500 ms.
     */
    private static final long[] retryDelays = { 150, 500 };

    /** Registers native plugins before the Web view starts. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All of this happens before super.onCreate, because Capacitor builds the bridge there
        // from the plugins already registered.
        PrivacyScreenPlugin.resetForNewActivity();
        registerPlugin(PrivacyScreenPlugin.class);
        registerPlugin(WechatPlugin.class);
        registerPlugin(AlipayPlugin.class);
        registerPlugin(AudioSessionPlugin.class);
        registerPlugin(CalendarPlugin.class);
        registerPlugin(KeepAwakePlugin.class);
        registerPlugin(UniPushPlugin.class);
        registerPlugin(BackgroundPlaybackPlugin.class);
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(ScreenOrientationPlugin.class);
        registerPlugin(ShareInboxPlugin.class);
        registerPlugin(ScreenshotInboxPlugin.class);
        registerPlugin(BiometricPlugin.class);
        registerPlugin(AdminApprovalPlugin.class);
        registerPlugin(MediaSaverPlugin.class);
        registerPlugin(SocialPublishSharePlugin.class);
        registerPlugin(CountdownNotificationPlugin.class);
        registerPlugin(ClipboardPlugin.class);
        registerPlugin(FolderPickerPlugin.class);
        registerPlugin(SystemAppearancePlugin.class);

        // WebView remote debugging is enabled only when the installed build is marked debuggable.
        final boolean isDebug = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(isDebug);

        super.onCreate(savedInstanceState);

        /* 保留系统安全区, 避免 WebView 画进状态栏。 */
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // This runs after super.onCreate because the bridge and its WebView exist only from that
        // point.
        configureWebView();

        // Paired with KeyboardResizer.detach in onDestroy.
        KeyboardResizer.install(this);
        // The launch intent needs no forwarding here: BridgeActivity.load has already handed it to
        // onNewIntent.
    }

    @Override
    public void onDestroy() {
        // Pending layout checks are removed so none of them runs against a destroyed activity.
        cancelLayoutCheck();
        KeyboardResizer.detach();
        super.onDestroy();
    }

    /**
     * 新 Intent 到达时转发播放器跳转和分享进来的文件。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this newest intent. The two handlers each
        // check a different action, so at most one of them acts on a given intent.
        setIntent(intent);
        handleOpenPlayerIntent(intent);
        handleSharedStream(intent);
    }

    /** 其他应用通过 Android 分享面板把文件交给本应用。 */
    private void handleSharedStream(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        if (!intent.hasExtra(Intent.EXTRA_STREAM)) return;

        ArrayList<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // The multiple-send action carries a list of Uris while the single send carries one. A
            // missing or null extra leaves the list empty, and then nothing is forwarded.
            ArrayList<Uri> parcelable = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (parcelable != null) streams.addAll(parcelable);
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) streams.add(uri);
        }
        // The Uris are forwarded only when at least one is present, together with the intent's
        // MIME type, which may be null.
        if (!streams.isEmpty()) ShareInboxPlugin.handleShareIntent(intent.getType(), streams);
    }

    @Override
    public void onPause() {
        super.onPause();
        PrivacyScreenPlugin.onHostPaused(this);

        // 后台播放开启时让 WebView 保持运行，不暂停页面和定时器。
        if (BackgroundPlaybackPlugin.isEnabled() && getBridge() != null
                && getBridge().getWebView() != null) {
            getBridge().getWebView().onResume();
            getBridge().getWebView().resumeTimers();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus cancels any queued checks; gaining focus queues one check per entry in
        // retryDelays.
        if (!hasFocus) {
            cancelLayoutCheck();
            PrivacyScreenPlugin.onHostLostFocus(this);
            return;
        }
        for (long delay : retryDelays) {
            handler.postDelayed(layoutCheckTask, delay);
        }
    }

    /** 配置 WebView */
    private void configureWebView() {
        Bridge bridge = getBridge();
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
            }
        }
    }

    private void cancelLayoutCheck() {
        handler.removeCallbacks(layoutCheckTask);
    }

    /** 键盘可见时再用 JS 判断输入焦点是否仍在输入元素或编辑器 iframe 上，避免误判。 */
    private void checkKeyboardFocus() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView webView = bridge.getWebView();
        if (webView == null) return;

        View parent = null;
        // The WebView's direct parent is the container whose LayoutParams fixViewportHeight
        // resets; without one there is nothing to repair.
        if (webView.getParent() instanceof View) {
            parent = (View) webView.getParent();
        }
        if (parent == null) return;

        final View bridgeParent = parent;

        // 键盘已收起时也必须修复，否则旧键盘高度会留下空白。
        if (!isKeyboardVisible(parent)) {
            fixViewportHeight(webView, parent);
            return;
        }

        // 键盘仍可见, 再用 JS 判断当前焦点是否真的是文本输入或编辑器。
        final String focusCheckJs =
                "(function(){"
             +  "var el=document.activeElement;"
             +  "if(!el)return false;"
             +  "var tag=(el.tagName||'').toLowerCase();"
             +  "if(tag==='iframe')return true;"
             +  "if(tag==='input'||tag==='textarea')return true;"
             +  "if(el.isContentEditable===true)return true;"
             +  "return false;"
             +  "})()";
        // The callback runs on the main thread and receives the script's value as JSON text, for
        // example "true" or "false".
        webView.evaluateJavascript(focusCheckJs, result -> {
            onFocusCheckResult(webView, bridgeParent, result);
        });
    }

    /** 判断软键盘当前是否可见 */
    private boolean isKeyboardVisible(View view) {
        // Null insets, as for a detached view, count as keyboard hidden, which sends
        // checkKeyboardFocus down the repair path.
        WindowInsetsCompat insetsInfo = ViewCompat.getRootWindowInsets(view);
        return insetsInfo != null && insetsInfo.isVisible(WindowInsetsCompat.Type.ime());
    }

    /** JS 判定焦点不在输入框时，直接触发系统键盘收起与容器尺寸修复。 */
    private void onFocusCheckResult(WebView webView, View parent, String result) {
        // Only the exact JSON text "true" keeps the keyboard open; "false", "null" or a null
        // result all hide it.
        if ("true".equals(result)) {
            return;
        }
        hideKeyboard();
        fixViewportHeight(webView, parent);
    }

    /** 收起软键盘 */
    private void hideKeyboard() {
        Object svc = getSystemService(INPUT_METHOD_SERVICE);
        if (!(svc instanceof InputMethodManager)) return;
        Window w = getWindow();
        View decor = w != null ? w.getDecorView() : null;
        if (decor == null) return;
        ((InputMethodManager) svc).hideSoftInputFromWindow(decor.getWindowToken(), 0);
    }

    /** 重新请求应用安全区，并把父容器 LayoutParams 里残留的固定高度和底边距恢复。 */
    private void fixViewportHeight(WebView webView, View parent) {
        // Insets are re-requested on both the content root and the WebView's parent so the
        // system-bar padding is recomputed after the keyboard change.
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            ViewCompat.requestApplyInsets(contentView);
        }
        ViewCompat.requestApplyInsets(parent);

        // The LayoutParams edits are posted to a later main-thread message rather than made
        // inline.
        parent.post(() -> {
            ViewGroup.LayoutParams lp = parent.getLayoutParams();
            boolean changed = false;

            // A positive height is a fixed pixel value. MATCH_PARENT (-1) and WRAP_CONTENT (-2)
            // are negative and are left alone.
            if (lp.height > 0) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                changed = true;
            }

            // 集中处理 WebView 父容器遗留的下边距, 避免键盘收起后出现空白。
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                if (marginLp.bottomMargin != 0) {
                    marginLp.bottomMargin = 0;
                    changed = true;
                }
            }

            // setLayoutParams and the relayout requests run only when something was reset, so a
            // check that finds nothing to repair causes no layout pass.
            if (changed) {
                parent.setLayoutParams(lp);
                parent.requestLayout();
                webView.requestLayout();
            }
        });
    }

    /** 打开播放器的 Intent：带 playerRoute 时转发给前端。 */
    private void handleOpenPlayerIntent(Intent intent) {
        if (intent == null) return;
        // Only this app-specific action is handled, and a missing or empty playerRoute extra is
        // ignored.
        if (!"com.norrero.app.action.OPEN_PLAYER".equals(intent.getAction())) return;
        String route = intent.getStringExtra("playerRoute");
        if (route == null || route.isEmpty()) return;
        BackgroundPlaybackPlugin.sendPlayerRoute(route);
    }
}
