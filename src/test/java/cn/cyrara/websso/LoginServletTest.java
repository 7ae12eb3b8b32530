/*
 * Drives the whole web application through WebApp and the SsoLoginStub login server, checking
 * LoginServlet's redirects: out to the login service with request id, time and client IP, back
 * with a sealed ticket, on to the root, and out on logout. The failure test builds tickets by hand
 * and seals them with SsoLoginStub.seal, so each one can be broken in a single field.
 */
package cn.cyrara.websso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.cyrara.websso.WebApp.Browser;
import stubs.SsoLoginStub;

//LoginServlet按websso.properties配置（web.xml没有初始化参数）
public class LoginServletTest {
    static String app;
    static String sso;

    @BeforeClass
    public static void start() throws Exception {
        // Expected URLs are prefixed with webLoginUri from websso.properties, the same value
        // SsoLoginStub binds its server to.
        sso = SsoLoginStub.properties().getProperty("webLoginUri");
        app = WebApp.start(WebApp.webapp());
    }

    @AfterClass
    public static void stop() throws Exception {
        WebApp.stop();
    }

    //经替身登录一次，返回回调后的浏览器
    static Browser login() throws Exception {
        return new Browser().get(app + "/login").follow().follow();
    }

    static String id(String location) {
        // Pulls the numeric request id from a redirect, e.g. "login?app=demo&id=42&time=7" gives
        // "42"; if no &id= matches, the whole input comes back unchanged.
        return location.replaceAll(".*&id=([0-9]+).*", "$1");
    }

    @Test
    public void withoutTicketRedirectsToLoginService() throws Exception {
        Browser b = new Browser().get(app + "/login?relayState=a+b");
        assertEquals(302, b.status);
        // relayState arrives under the lowercase name relaystate, still form-encoded as a+b.
        assertTrue(b.location, b.location.startsWith(sso + "login?app=demo&continue=" + app + "/login&relaystate=a+b&id="));
        // id, time and ip must be the last three parameters, in that order; ip is loopback because
        // Jetty listens on 127.0.0.1.
        assertTrue(b.location, b.location.matches(".*&id=[0-9]+&time=[0-9]+&ip=127\\.0\\.0\\.1"));
    }

    @Test
    public void returnedTicketIsKeptAndRedirectsToRoot() throws Exception {
        // One follow reaches the login server, whose 302 points back at /login with the ticket.
        Browser b = new Browser().get(app + "/login").follow();
        assertTrue(b.location, b.location.startsWith(app + "/login?ticket="));
        b.follow();
        assertEquals(302, b.status);
        assertEquals(app + "/", b.location);
    }

    @Test
    public void loggedInSessionGoesStraightToRoot() throws Exception {
        Browser b = login().get(app + "/login");
        assertEquals(app + "/", b.location);
    }

    @Test
    public void logoutEndsSession() throws Exception {
        Browser b = login().get(app + "/login?logout");
        // Without continue, logout goes to logoutone; with continue=bye, the continue value
        // becomes the login-service page.
        assertEquals(sso + "logoutone?app=demo", b.location);
        assertTrue(b.get(app + "/login").location.startsWith(sso + "login?"));

        assertEquals(sso + "bye?app=demo", login().get(app + "/login?logout&continue=bye").location);
    }

    interface Callback {
        String query(String id) throws Exception;
    }

    //第一次失败重新登录，连续第二次失败转到单点登录服务的错误页
    static void assertRejected(String message, Callback callback) throws Exception {
        Browser b = new Browser().get(app + "/login");
        b.get(app + "/login?" + callback.query(id(b.location)));
        assertTrue(message + " " + b.location, b.location.startsWith(sso + "login?app=demo&continue="));
        // The second ticket uses the id from the retry redirect, so its only defect is the one the
        // callback introduces.
        b.get(app + "/login?" + callback.query(id(b.location)));
        assertEquals(sso + "error?app=demo&msg=" + URLEncoder.encode(message, "UTF-8"), b.location);
    }

    static String ticket(String id) {
        // Mirrors SsoLoginStub.ticket: issued one second ago, expiring 300 s later, authn=1, app
        // demo and loopback ip; a random tid makes each ticket unique.
        long now = System.currentTimeMillis() / 1000;
        return "user=" + WebApp.USER + "&time=" + (now - 1) + "&expire=" + (now + 300)
                + "&authn=1&app=demo&ip=127.0.0.1&tid=" + UUID.randomUUID() + "&reqid=" + id;
    }

    @Test
    public void failedTicketChecksRetryThenShowError() throws Exception {
        // A valid ticket is paired with the signature of a different text (another ticket plus
        // "0"), so only the signature check can fail.
        assertRejected("签名验证失败", id -> SsoLoginStub.seal(ticket(id)).replaceAll("&sign=.*",
                SsoLoginStub.seal(ticket(id) + "0").replaceAll(".*(&sign=.*)", "$1")));
        // reqid 1 does not match the id of the pending request.
        assertRejected("检测到疑似重放的登录票据", id -> SsoLoginStub.seal(ticket("1")));
        assertRejected("客户端地址错误", id -> SsoLoginStub.seal(ticket(id).replace("ip=127.0.0.1", "ip=127.0.0.2")));
        // An issue time 60 s in the future falls outside the accepted range.
        assertRejected("登录票据不在有效范围内", id -> SsoLoginStub.seal(ticket(id).replaceAll("&time=[0-9]+", "&time=" + (System.currentTimeMillis() / 1000 + 60))));
        assertRejected("登录票据无效", id -> SsoLoginStub.seal(ticket(id).replace("app=demo", "app=other")));
        assertRejected("登录票据无效", id -> SsoLoginStub.seal(ticket(id).replace("authn=1", "authn=0")));
        // A non-numeric expire cannot be parsed.
        assertRejected("登录票据格式错误", id -> SsoLoginStub.seal(ticket(id).replaceAll("&expire=[0-9]+", "&expire=soon")));
    }
}
