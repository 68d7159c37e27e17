package com.norrero.app;

import static org.junit.Assert.assertEquals;

import com.norrero.app.host.AppHost;
import com.norrero.app.host.WechatHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    @Test
    public void isInstalledNeedsAConfiguredAppId() throws Exception {
        AppHost host = AppHost.start();
        host.call("Wechat", "isInstalled", "{}");
        WechatHost.install();
        host.call("Wechat", "isInstalled", "{}");
        assertEquals(Arrays.asList("Wechat.isInstalled resolve {\"installed\":false}",
                "Wechat.isInstalled resolve {\"installed\":false}"), host.output);
    }

    @Test
    public void loginWithThePlaceholderAppIdIsNotConfigured() throws Exception {
        AppHost host = AppHost.start();
        host.call("Wechat", "login", "{}");
        assertEquals(Arrays.asList("Wechat.login reject 微信登录未配置，请先配置 AppID"), host.output);
    }

    @Test
    public void entryActivityResolvesAPendingLoginWithTheAuthCode() throws Exception {
        WechatHost.configure("wx0123456789abcdef");
        AppHost host = AppHost.start();
        host.call("Wechat", "login", "{}");
        WechatHost.install();
        host.call("Wechat", "isInstalled", "{}");
        host.call("Wechat", "login", "{}");
        WechatHost.answerAuth(host, "auth-code-1");
        assertEquals(Arrays.asList("Wechat.login reject 微信未安装",
                "Wechat.isInstalled resolve {\"installed\":true}",
                "Wechat.login resolve {\"code\":\"auth-code-1\"}"), host.output);
    }
}
