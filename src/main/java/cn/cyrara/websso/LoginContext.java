/*
 * Client side of a single sign-on exchange. A constructor loads the login service URI, app id, an
 * optional AES key and the service's X.509 certificate into static fields that every instance
 * shares, either from servlet init parameters or from websso.properties. login drives each
 * request: a request carrying ticket and sign parameters is the service's callback and goes to
 * processAuthenticationResponse; a session that already holds a valid Ticket passes; anything else
 * is redirected to the service with a request id saved in the session. The callback path decrypts
 * and parses the ticket, checks it against that saved id, the client address, the app id and an
 * RSA signature, then stores it in the session. The no-argument static methods do the same work
 * for the request that Struts' ServletActionContext holds.
 */
package cn.cyrara.websso;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ServletActionContext;

public final class LoginContext
{
    /**
     * Session attribute holding the request id last sent to the login service; the callback
     * accepts a ticket only if its reqid equals this value.
     */
    static final String WEB_LOGIN_KEY="cn.cyrara.websso.LoginContext.RequestId";
    static final Object lock=new Object();

    /**
     * Volatile so that the unsynchronized first check in the constructors sees values written
     * under the lock by another thread. It becomes true only once URI, app id and certificate have
     * all loaded, so a failed or partial load is retried by the next construction.
     */
    private static volatile boolean inited=false;

    private static String webLoginUri;
    private static String appId;
    /**
     * Stays null unless a key that decodes to exactly 32 bytes is configured; while null, tickets
     * are parsed without decryption.
     */
    private static byte[] appKey=null;
    private static String webLoginCert;
    private static String authnType;
    private static X509Certificate x509;

    /**
     * Here webLoginCert holds the certificate itself as Base64 text, unlike the properties
     * constructor, where it is a file path.
     */
    public LoginContext(ServletConfig config) throws IOException {
        if(inited) return;
        synchronized(lock)
        {
            if(inited) return;    //双检查，避免多线程时重复初始化
            try
            {
                webLoginUri=config.getInitParameter("webLoginUri");
                webLoginCert=config.getInitParameter("webLoginCert");
                appId=config.getInitParameter("appId");
                String key=config.getInitParameter("appKey");
                authnType=config.getInitParameter("authnType");

                CertificateFactory cf=CertificateFactory.getInstance("X.509");
                ByteArrayInputStream stream=new ByteArrayInputStream(Base64.decode(webLoginCert));
                x509=(X509Certificate) cf.generateCertificate(stream);
                if(key !=null) {
                    // The 32 decoded bytes are folded into a 16-byte AES key by XORing the two
                    // halves, e.g. appKey[0] = key32[0] ^ key32[16]. Any other decoded length
                    // leaves appKey unchanged.
                    byte[] key32= Base64.decode(key);
                    if (key32 !=null && key32.length==32) {
                        appKey=new byte[16];
                        for(int i=0;i<16;i++)
                            appKey[i]=(byte)(key32[i] ^ key32[i+16]);
                    }
                }
                // appKey and authnType are optional, so they play no part in deciding whether
                // initialization is complete.
                inited=webLoginUri!=null && webLoginUri.length()>0
                        &&appId!=null && appId.length()>0
                        && x509!=null;
            }catch(Exception e){
                // Every failure, including an unparsable certificate, surfaces as an IOException
                // and leaves inited false.
                throw new IOException("单点登录代理无法加载必须的配置信息",e);
            }
        }
    }

    /**
     * Reads websso.properties from the web application root; webLoginCert is a path in the
     * application that getRealPath resolves to a file.
     */
    public LoginContext(ServletContext context) throws IOException {
        if(inited) return;
        synchronized(lock)
        {
            if(inited) return;    //双检查，避免多线程时重复初始化
            try
            {
                Properties defaults=new Properties();
                // authnType falls back to None when the file does not set it, so
                // redirectToLoginService then adds no at parameter.
                defaults.setProperty("authnType",AuthnTypes.None);
                Properties props=new Properties(defaults);
                try (FileInputStream in = new FileInputStream(context.getRealPath("/websso.properties"))) {
                    props.load(in);
                }
                webLoginUri=props.getProperty("webLoginUri");
                webLoginCert=props.getProperty("webLoginCert");
                appId=props.getProperty("appId");
                String key=props.getProperty("appKey");
                authnType=props.getProperty("authnType");

                CertificateFactory cf=CertificateFactory.getInstance("X.509");
                try (FileInputStream in = new FileInputStream(context.getRealPath(webLoginCert))) {
                    x509=(X509Certificate)cf.generateCertificate(in);
                }

                if(key != null) {
                    byte[] key32=Base64.decode(key);
                    if (key32 != null && key32.length == 32) {
                        appKey=new byte[16];
                        for(int i=0;i<16;i++)
                            appKey[i]=(byte)(key32[i] ^ key32[i+16]);
                    }
                }
                inited=webLoginUri!=null && webLoginUri.length() >0
                        &&appId!=null && appId.length()>0
                        && x509!=null;
            }catch(Exception e){
                throw new IOException("单点登录代理无法加载必须的配置信息",e);
            }
        }
    }

    public static boolean login() throws IOException, InvalidTicketException {
        // Constructing a context on each call is cheap after the first success, because the
        // constructor returns at once when inited is set.
        LoginContext ctx=new LoginContext(ServletActionContext.getServletContext());
        return ctx.login(ServletActionContext.getRequest(),ServletActionContext.getResponse());
    }

    public static boolean isLogin(){
        return getTicket(ServletActionContext.getRequest())!=null;
    }

    public static Ticket getTicket(){
        return getTicket(ServletActionContext.getRequest());
    }

    public static String getSubject() {
        return getSubject(ServletActionContext.getRequest());
    }

    public static boolean logout() throws IOException {
        HttpServletRequest request=ServletActionContext.getRequest();
        HttpServletResponse response= ServletActionContext.getResponse();
        return logout(request,response);
    }

    /**
     * Returns true for a verified callback or an existing valid session ticket. It returns false
     * without writing anything when configuration never loaded, and false after sending a
     * redirect, in which case the caller must not write to the response. A callback that fails
     * verification throws InvalidTicketException.
     */
    public boolean login(HttpServletRequest request, HttpServletResponse response) throws IOException, InvalidTicketException {
        if(!inited) return false;

        if(isCallBack(request)) {
            return processAuthenticationResponse(request);
        }else{
            Ticket info=getTicket(request);
            if(info !=null && info.isValid()) {
                // A request attribute takes precedence over the parameter; the result, even null,
                // replaces the relay state stored on the session ticket.
                String relayState=(String)request.getAttribute("relayState");
                if(relayState==null)
                    relayState=request.getParameter("relayState");
                info.RelayState=relayState;
                return true;
            } else {
                redirectToLoginService(request,response);
                return false;
            }
        }
    }

    public static boolean isLogin(HttpServletRequest request) {
        return getTicket(request)!=null;
    }

    public static Ticket getTicket(HttpServletRequest request) {
        // getSession(false) keeps a status check from creating a session for an anonymous visitor.
        HttpSession session=request.getSession(false);
        if(session!=null) {
            return (Ticket)session.getAttribute(Ticket.KEY);
        }else
            return null;
    }

    /**
     * The session must be non-null here; no null check is done.
     */
    public static Ticket getTicket(HttpSession session) {
        return (Ticket)session.getAttribute(Ticket.KEY);
    }

    public static String getSubject(HttpServletRequest request) {
        Ticket info=getTicket(request);
        return info!=null?info.getSubject():null;
    }

    public static boolean logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A non-empty continue value is appended straight after webLoginUri as a path, e.g.
        // continue=logoutall gives webLoginUri + "logoutall?app=" + appId; without it the path is
        // logoutone. Both rely on the static configuration.
        String cb=request.getParameter("continue");
        String url;
        if(cb!=null && cb.length()>0) {
            url=webLoginUri+cb+"?app="+appId;
        }else{
            url=webLoginUri+"logoutone?app="+appId;
        }
        HttpSession session=request.getSession(false);
        if(session!=null){
            // Failures from an already invalidated session are printed and ignored so that the
            // redirect is still sent.
            try {
                session.removeAttribute(Ticket.KEY);
                session.invalidate();
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        response.sendRedirect(url);
        return true;
    }

    void redirectToLoginError(HttpServletRequest request, HttpServletResponse response,
                              InvalidTicketException ex) throws IOException {
        // The message is URL-encoded so that its non-ASCII text survives in the query string.
        String url=webLoginUri;
        //错误显示仍由单点登录服务本身完成
        url+="error?"+"app="+appId+"&msg="+ URLEncoder.encode(ex.getMessage());
        response.sendRedirect(url);
    }

    //把需要登录的网页地址传递给单点登录服务，以便登录后直接跳转到原地址
    void redirectToLoginService(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Relay state is looked up the same way as in login, attribute first and then parameter.
        String relayState=(String)request.getAttribute("relayState");
        if(relayState==null)
            relayState=request.getParameter("relayState");

        // The continue address is the current request URL without its query string.
        String cb=request.getRequestURL().toString();
        String url=webLoginUri;
        url+="login?app="+ appId;

        url+="&continue="+cb;

        if(relayState!=null)
            url+="&relaystate="+URLEncoder.encode(relayState);

        // at=2 matches the code 2 that Ticket maps to UsbKey.
        if(AuthnTypes.UsbKey.equals(authnType)){
            url+="&at=2";
        }

        HttpSession session=request.getSession(true);
        // The request id is the current time in milliseconds as a decimal string. Storing it
        // overwrites any earlier id in the session, so only the ticket from the most recent
        // redirect can match.
        String reqid=new Long(new Date().getTime()).toString();
        session.setAttribute(WEB_LOGIN_KEY,reqid);
        url+="&id="+reqid;
        // time is sent in seconds; ip is the address that the returned ticket's ip must equal.
        url+="&time="+(new Date().getTime()/1000);
        url+="&ip="+request.getRemoteAddr();
        response.sendRedirect(url);
    }

    boolean isCallBack(HttpServletRequest request) {
        // A callback is recognised only when both parameters are present.
        return request.getParameter("ticket")!=null && request.getParameter("sign")!=null;
    }

    boolean processAuthenticationResponse(HttpServletRequest request) throws InvalidTicketException {
        String ticketStr=request.getParameter("ticket");
        String signStr=request.getParameter("sign");
        if(ticketStr!=null && signStr !=null) {
            byte[] ticket= Base64.decode(ticketStr);
            byte[] sign=Base64.decode(signStr);
            // rawticket starts as the received bytes, so with no key, with a length that is not a
            // multiple of 16, or when decryption fails, the bytes are parsed as they arrived.
            byte[] rawticket=ticket;
            if(appKey!=null && (ticket.length % 16)==0) {
                try {
                    SecretKeySpec skeySpec = new SecretKeySpec(appKey, "AES");
                    // NoPadding accepts only whole 16-byte blocks, hence the length check before
                    // it.
                    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                    rawticket = cipher.doFinal(ticket);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            HttpSession session=request.getSession(true);
            Ticket info=null;

            // Parsing stops at the first zero byte, which drops the fill of the last block; e.g.
            // 45 bytes of text decrypted from 48 bytes gives count = 45.
            int count=rawticket.length;
            for(int i=0;i<count;i++)
                if(rawticket[i]==0) {
                    count=i; break;
                }

            try {
                // The text is decoded as GB2312, falling back to the platform default charset if
                // that charset is unavailable.
                info = new Ticket(new String(rawticket,0,count, "gb2312"));
            }catch(UnsupportedEncodingException ex){
                info = new Ticket(new String(rawticket,0,count));
            }

            // A ticket whose tid equals the one already in the session is accepted without checks
            // again, so a repeated callback still succeeds.
            if(getTicket(request)!=null && getTicket(request).getTicketId().equals(info.getTicketId()))
                return true;

            if(info.isValid()){
                try {
                    // The request id is compared first; the client address, compared ignoring
                    // case, is checked only when the ids match.
                    if (!info.getRequestId().equals(session.getAttribute(WEB_LOGIN_KEY)))
                        info.setErrorMessage("检测到疑似重放的登录票据");
                    else
                    if (!info.getAddress().equalsIgnoreCase(request.getRemoteAddr())) {
                        info.setErrorMessage("客户端地址错误");
                    }

                    if (info.isValid()) {
                        // The subject must be non-empty, the authentication type other than None
                        // and the audience equal to appId ignoring case. The SHA1withRSA signature
                        // is then checked against the certificate's public key over the ticket
                        // bytes as received, before decryption.
                        if (info.getSubject().length() != 0
                                && !AuthnTypes.None.equals(info.getAuthnType())
                                && appId.equalsIgnoreCase(info.getAudience())) {
                            Signature rsa = Signature.getInstance("SHA1withRSA");
                            rsa.initVerify(x509);
                            rsa.update(ticket);
                            if (!rsa.verify(sign))
                                info.setErrorMessage("签名验证失败");
                        } else
                            info.setErrorMessage("登录票据无效");
                    }
                }catch(Exception e){
                    // Any exception during these checks, such as a missing subject, marks the
                    // ticket invalid rather than propagating.
                    info.setErrorMessage("登录票据无效");
                }
            }

            // Only a ticket that passed every check is stored under Ticket.KEY; otherwise the
            // exception carries its error message and the ticket itself.
            if(info.isValid()){
                session.setAttribute(Ticket.KEY,info);
                return true;
            }else {
                throw new InvalidTicketException(info.getErrorMessage(),info);
            }
        }
        // Reached only when a parameter is missing, which login rules out by calling isCallBack
        // first.
        return false;
    }
}
