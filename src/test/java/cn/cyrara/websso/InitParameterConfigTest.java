/*
 * Runs LoginServlet alone in a Jetty context and feeds it every setting through servlet init
 * parameters: login URI, certificate, app id and key, UsbKey authentication and a custom
 * post-login path. The PEM BEGIN/END lines are stripped so only the Base64 body, line breaks
 * included, is passed.
 */
package cn.cyrara.websso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Test;

import cn.cyrara.websso.WebApp.Browser;
import stubs.SsoLoginStub;

//LoginServlet按web.xml中的初始化参数配置；LoginContext的配置是静态的，需要自己的JVM
public class InitParameterConfigTest {
    @AfterClass
    public static void stop() throws Exception {
        WebApp.stop();
    }

    @Test
    public void usbKeyLoginRedirectsToLoginRedirect() throws Exception {
        Properties props = SsoLoginStub.properties();
        String pem = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/websso.crt")), "US-ASCII");
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder login = context.addServlet(LoginServlet.class, "/login");
        login.setInitParameter("webLoginUri", props.getProperty("webLoginUri"));
        login.setInitParameter("webLoginCert", pem.replaceAll("-----[A-Z ]+-----", ""));
        login.setInitParameter("appId", props.getProperty("appId"));
        login.setInitParameter("appKey", props.getProperty("appKey"));
        login.setInitParameter("authnType", "UsbKey");
        login.setInitParameter("loginRedirect", "/home");
        String app = WebApp.start(context);

        Browser b = new Browser().get(app + "/login");
        // at=2 in the login redirect shows that authnType UsbKey was applied; SsoLoginStub turns
        // it into authn=2 in the ticket.
        assertTrue(b.location, b.location.contains("&at=2&id="));
        // The first follow reaches the login server, and the second returns the ticket to /login,
        // which must then redirect to loginRedirect.
        b.follow().follow();
        assertEquals(app + "/home", b.location);
    }
}
