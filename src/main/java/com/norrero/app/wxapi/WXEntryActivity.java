/*
 * Handles each intent the WeChat SDK sends, whether it arrives at creation or as a new intent, and
 * finishes straight after. The SDK passes any response back to onResp. Only login responses are
 * forwarded, as a broadcast limited to this app's own package.
 */
package com.norrero.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat's callback activity: hands an auth response's state, error code and, if granted, code to WechatPlugin. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns this one and not the launch
        // intent.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        WXAPIFactory.createWXAPI(this, null, true).handleIntent(intent, this);
        // Finishes after every intent, whether it was handled or not.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // The code is present only when errCode is ERR_OK and is null otherwise; state and
            // errCode are always sent.
            sendBroadcast(new Intent("com.norrero.app.WECHAT_LOGIN_RESULT").setPackage(getPackageName())
                    .putExtra("code", resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : null)
                    .putExtra("state", ((SendAuth.Resp) resp).state).putExtra("errCode", resp.errCode));
        }
    }
}
