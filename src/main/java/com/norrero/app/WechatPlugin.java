package com.norrero.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * 微信登录插件
 *
 * AppID 从 assets/wechat-config.json 读取。
 */
@CapacitorPlugin(name = "Wechat")
public class WechatPlugin extends Plugin {

    private static final String TAG = "WechatPlugin";
    private IWXAPI api;
    private String wechatAppId;
    /**
     * Only one pending login is tracked. It is cleared when WeChat answers its request, when a new
     * login replaces it (which rejects it) or when sendReq fails.
     */
    private PluginCall savedCall;
    /** The state sent with the pending login's request; only an answer carrying it completes it. */
    private String savedState;
    private BroadcastReceiver loginReceiver;

    private String loadWechatAppId() {
        try {
            InputStream is = getContext().getAssets().open("wechat-config.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(json);
            return obj.getString("appId");
        } catch (Exception e) {
            Log.e(TAG, "Failed to load wechat-config.json", e);
            return null;
        }
    }

    @Override
    public void load() {
        wechatAppId = loadWechatAppId();
        // A null or empty id, or the literal your_mobile_app_id, leaves api null. login then
        // reports not configured and isInstalled reports false.
        if (wechatAppId == null || wechatAppId.isEmpty() || wechatAppId.equals("your_mobile_app_id")) {
            Log.e(TAG, "WeChat AppID not configured. Please update assets/wechat-config.json");
            return;
        }
        api = WXAPIFactory.createWXAPI(getContext(), wechatAppId, true);
        api.registerApp(wechatAppId);

        // Completes savedCall from a broadcast answering its request's state: resolved with the
        // code, or rejected when WeChat gave none (the user cancelled or denied the login).
        // Broadcasts for another state, or with no pending call, are ignored.
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String code = intent.getStringExtra("code");
                if (savedCall != null && savedState.equals(intent.getStringExtra("state"))) {
                    if (code == null) {
                        savedCall.reject("微信登录未完成（错误码 " + intent.getIntExtra("errCode", 0) + "）");
                    } else {
                        JSObject ret = new JSObject();
                        ret.put("code", code);
                        savedCall.resolve(ret);
                    }
                    savedCall = null;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.norrero.app.WECHAT_LOGIN_RESULT");
        // The receiver is not exported, so only this app's broadcasts reach it: from API 33 by
        // the flag, below that by ContextCompat's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(getContext(), loginReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // loginReceiver stays null when the AppID check failed, so there is nothing to unregister.
        if (loginReceiver != null) {
            try {
                getContext().unregisterReceiver(loginReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Failed to unregister receiver", e);
            }
        }
    }

    @PluginMethod
    public void login(PluginCall call) {
        if (api == null) {
            call.reject("微信登录未配置，请先配置 AppID");
            return;
        }
        String scope = call.getString("scope", "snsapi_userinfo");

        if (!api.isWXAppInstalled()) {
            call.reject("微信未安装");
            return;
        }

        // An earlier login still waiting is rejected, not left hanging, when this one replaces it.
        if (savedCall != null) {
            savedCall.reject("微信登录已被新的登录请求取代");
        }
        savedCall = call;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        // The current millis make each request's state distinct.
        req.state = "wechat_login_" + System.currentTimeMillis();
        savedState = req.state;
        if (!api.sendReq(req)) {
            savedCall = null;
            call.reject("微信登录请求失败");
        }
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("installed", api != null && api.isWXAppInstalled());
        call.resolve(ret);
    }
}
