/*
 * Checks WeChat login through AppHost. Each call to run handles the wechat-config lines, starts a
 * new app, plays the rest and returns the host's whole output. Indexes into the result therefore
 * count from the first line the app printed.
 */
package com.norrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrero.app.host.AppHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WeChat login through the app as ./run plays it. */
@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    /** Starts the app after the lines that come before the start, then plays the rest; gives what was printed. */
    private static List<String> run(String... lines) throws Exception {
        int i = 0;
        while (AppHost.beforeStart(lines[i])) i++;
        AppHost host = AppHost.start();
        for (; i < lines.length; i++) host.exec(i + 1, lines[i]);
        return host.output;
    }

    @Test
    public void placeholderAppIdIsNotConfigured() throws Exception {
        // Without wechat-config, login is refused as not configured even with the app installed,
        // and isInstalled still answers false.
        assertEquals(Arrays.asList("Wechat.login reject 微信登录未配置，请先配置 AppID",
                "Wechat.isInstalled resolve {\"installed\":false}"),
                run("wechat install", "call Wechat.login {}", "call Wechat.isInstalled {}"));
    }

    @Test
    public void loginIsAnsweredThroughTheEntryActivityWithEachRequestsCode() throws Exception {
        // Before install, isInstalled is false and login is rejected. With scope snsapi_base the
        // started activity carries that scope, and answer code-1 resolves the first login. The
        // next login sends snsapi_userinfo when no scope is given and is resolved by code-2. Then
        // one login is replaced by another and the second is cancelled.
        List<String> out = run("wechat-config {\"appId\": \"wx0123456789abcdef\"}", "call Wechat.isInstalled {}",
                "call Wechat.login {}", "wechat install", "call Wechat.isInstalled {}",
                "call Wechat.login {\"scope\": \"snsapi_base\"}", "show started", "wechat answer code-1",
                "call Wechat.login {}", "wechat answer code-2", "show started", "call Wechat.login {}", "call Wechat.login {}", "wechat cancel");
        assertEquals(Arrays.asList("Wechat.isInstalled resolve {\"installed\":false}", "Wechat.login reject 微信未安装",
                "Wechat.isInstalled resolve {\"installed\":true}"), out.subList(0, 3));
        // Index 3 is the first show started: an activity in the com.tencent.mm package carrying
        // the requested scope.
        assertTrue(out.get(3), out.get(3).startsWith("started activity ") && out.get(3).contains("component=com.tencent.mm/")
                && out.get(3).contains(";S._wxapi_sendauth_req_scope=snsapi_base;"));
        assertEquals("Wechat.login resolve {\"code\":\"code-1\"}", out.get(4));
        // The second request is answered before a look at it, which still lists it.
        assertEquals("Wechat.login resolve {\"code\":\"code-2\"}", out.get(5));
        // Index 6 is the second show started, printed after code-2 was already given, and it still
        // lists that request with the default scope.
        assertTrue(out.get(6), out.get(6).contains(";S._wxapi_sendauth_req_scope=snsapi_userinfo;"));
        // A login replaced by another, and a cancelled one, are rejected, not left waiting.
        assertEquals(Arrays.asList("Wechat.login reject 微信登录已被新的登录请求取代", "Wechat.login reject 微信登录未完成（错误码 -2）"),
                out.subList(7, out.size()));
    }
}
