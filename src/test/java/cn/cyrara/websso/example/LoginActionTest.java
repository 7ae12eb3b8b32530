/*
 * Runs the full web application and checks that the Struts whoami action sends an anonymous
 * browser to the login service, prints the user and Password after the ticket round trip, and
 * stays logged in on the next request. It also checks that logout leads to logoutone and ends the
 * session.
 */
package cn.cyrara.websso.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import cn.cyrara.websso.WebApp;
import cn.cyrara.websso.WebApp.Browser;
import stubs.SsoLoginStub;

public class LoginActionTest {
    @AfterClass
    public static void stop() throws Exception {
        WebApp.stop();
    }

    @Test
    public void whoamiLogsInThroughStrutsAndLogoutEndsIt() throws Exception {
        String sso = SsoLoginStub.properties().getProperty("webLoginUri");
        String app = WebApp.start(WebApp.webapp());
        Browser b = new Browser().get(app + "/whoami.action");
        assertTrue(b.location, b.location.startsWith(sso + "login?app=demo&continue=" + app + "/whoami.action&id="));
        b.follow().follow();
        assertEquals(WebApp.USER + " Password", b.body.trim());
        assertEquals(WebApp.USER + " Password", b.get(app + "/whoami.action").body.trim());

        assertEquals(sso + "logoutone?app=demo", b.get(app + "/logout.action").location);
        assertTrue(b.get(app + "/whoami.action").location.startsWith(sso + "login?"));
    }
}
