/*
 * Lets the web layer set one color for the status bar, navigation bar and window background, and
 * choose dark or light bar icons. apply validates and stores the request, then paints on the UI
 * thread. The stored values are painted again whenever the configuration changes.
 */
package com.norrero.app;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

@CapacitorPlugin(name = "SystemAppearance")
public class SystemAppearancePlugin extends Plugin {
  /**
   * Null until the first successful apply, so configuration changes do nothing before that.
   */
  private Integer lastColor;
  private boolean lastDarkIcons;

  @PluginMethod
  public void apply(PluginCall call) {
    String background = call.getString("background");
    Boolean darkIcons = call.getBoolean("darkIcons", false);
    if (background == null) {
      call.reject("background is required");
      return;
    }
    int color;
    try {
      // parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and named colors; anything else
      // rejects without changing the stored state.
      color = Color.parseColor(background);
    } catch (IllegalArgumentException exc) {
      call.reject("invalid background color: " + background);
      return;
    }
    lastColor = color;
    lastDarkIcons = darkIcons != null && darkIcons;
    // The call resolves right away, before the posted paint has run.
    getActivity().runOnUiThread(() -> applyNow(color, lastDarkIcons));
    call.resolve();
  }

  @Override
  protected void handleOnConfigurationChanged(Configuration newConfig) {
    super.handleOnConfigurationChanged(newConfig);
    Integer color = lastColor;
    if (color == null) return;
    boolean darkIcons = lastDarkIcons;
    // 配置变化后重新应用上次设置的颜色与图标深浅。
    getBridge().executeOnMainThread(() -> applyNow(color, darkIcons));
  }

  private void applyNow(int color, boolean darkIcons) {
    Window window = getActivity().getWindow();
    View decorView = window.getDecorView();
    // System bar colors only take effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
    // translucent flags cleared.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    window.setStatusBarColor(color);
    window.setNavigationBarColor(color);
    window.setBackgroundDrawable(new ColorDrawable(color));
    decorView.setBackgroundColor(color);
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
    // A light appearance means dark icons, so darkIcons true draws dark status and navigation bar
    // icons.
    controller.setAppearanceLightStatusBars(darkIcons);
    controller.setAppearanceLightNavigationBars(darkIcons);
  }
}
