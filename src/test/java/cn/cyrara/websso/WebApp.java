/*
 * Test harness shared by the servlet tests: start launches SsoLoginStub's HTTP server for USER
 * plus an embedded Jetty server on a free loopback port, and keeps both in static fields for stop
 * to shut down. Because the fields are static, only one start can be live at a time and each start
 * needs a matching stop. Browser replays a single session cookie and records each response without
 * following redirects.
 */
package cn.cyrara.websso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.sun.net.httpserver.HttpServer;

import stubs.SsoLoginStub;

//测试用：在webLoginUri的端口上启动单点登录服务替身，在嵌入式Jetty中运行web应用
public class WebApp {
    public static final String USER = "张三";
    private static Server server;
    private static HttpServer sso;

    //src/main/webapp，与mvn jetty:run相同
    public static WebAppContext webapp() {
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading lets the webapp use the classes compiled onto the test
        // classpath.
        context.setParentLoaderPriority(true);
        return context;
    }

    //返回web应用的地址
    public static String start(Handler app) throws Exception {
        sso = SsoLoginStub.start(USER);
        // Port 0 lets the OS choose a free port; the actual port is read back from the first
        // connector after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(app);
        server.start();
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void stop() throws Exception {
        server.stop();
        sso.stop(0);
    }

    //不跟随重定向、保留会话cookie的浏览器
    public static class Browser {
        private String cookie;
        public int status;
        public String location;
        public String body;

        public Browser get(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            if (cookie != null)
                conn.setRequestProperty("Cookie", cookie);
            status = conn.getResponseCode();
            location = conn.getHeaderField("Location");
            if (conn.getHeaderField("Set-Cookie") != null)
                cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Error statuses expose their body only through getErrorStream, which may return null;
            // the loop checks for that.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            body = out.toString("UTF-8");
            return this;
        }

        public Browser follow() throws IOException {
            // If the last response had no Location, location is null and new URL throws
            // MalformedURLException.
            return get(location);
        }
    }
}
