/*
 * 单点登录服务的替身（stand-in），只供本机开发和测试使用，并不是真正的单点登录服务。
 * 它不验证身份：每个login请求都以命令行给出的用户（默认alice）登录成功，
 * 按LoginContext期望的格式生成票据，用websso.properties中appKey导出的AES密钥加密，
 * 再用stubs/websso-stub.p12中的测试密钥签名（证书是src/main/webapp/WEB-INF/websso.crt）。
 * 在项目根目录启动：java stubs/SsoLoginStub.java [用户名]
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SsoLoginStub {
    static final String PROPERTIES = "src/main/webapp/websso.properties";
    static final String KEYSTORE = "stubs/websso-stub.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? args[0] : "alice");
        System.out.println("单点登录服务替身已启动：" + properties().getProperty("webLoginUri")
                + "，端口" + server.getAddress().getPort());
    }

    //在webLoginUri的端口和路径上提供login、logoutone、error等页面
    public static HttpServer start(final String user) throws Exception {
        URI uri = URI.create(properties().getProperty("webLoginUri"));
        final String base = uri.getPath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(base, exchange -> {
            try {
                String page = exchange.getRequestURI().getPath().substring(base.length());
                Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
                if (page.equals("login")) {
                    exchange.getResponseHeaders().set("Location",
                            params.get("continue") + "?" + seal(ticket(user, params)));
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    byte[] text = ("单点登录服务替身：" + page + " " + params).getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                    exchange.sendResponseHeaders(200, text.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(text);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static String ticket(String user, Map<String, String> params) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        String ticket = "user=" + user + "&time=" + (now - 1) + "&expire=" + (now + 300)
                + "&authn=" + ("2".equals(params.get("at")) ? 2 : 1)
                + "&app=" + params.get("app") + "&ip=" + params.get("ip")
                + "&tid=" + UUID.randomUUID() + "&reqid=" + params.get("id");
        if (params.get("relaystate") != null)
            ticket += "&relaystate=" + URLEncoder.encode(params.get("relaystate"), "UTF-8");
        return ticket;
    }

    //把票据文本加密、签名，返回回调地址的查询串 ticket=..&sign=..
    public static String seal(String ticket) throws Exception {
        byte[] text = ticket.getBytes("GB2312");
        byte[] padded = Arrays.copyOf(text, (text.length + 15) / 16 * 16);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey(), "AES"));
        byte[] encrypted = aes.doFinal(padded);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, PASSWORD);
        }
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign((PrivateKey) store.getKey("websso", PASSWORD));
        rsa.update(encrypted);

        Base64.Encoder base64 = Base64.getEncoder();
        return "ticket=" + URLEncoder.encode(base64.encodeToString(encrypted), "UTF-8")
                + "&sign=" + URLEncoder.encode(base64.encodeToString(rsa.sign()), "UTF-8");
    }

    //appKey是32字节的Base64，前后两半异或得到AES-128密钥
    static byte[] aesKey() throws IOException {
        byte[] key32 = Base64.getDecoder().decode(properties().getProperty("appKey"));
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++)
            key[i] = (byte) (key32[i] ^ key32[i + 16]);
        return key;
    }

    public static Properties properties() throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(PROPERTIES)) {
            props.load(in);
        }
        return props;
    }

    static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null)
            return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
