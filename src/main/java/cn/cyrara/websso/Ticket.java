/*
 * Parses a login ticket, text of &-separated key=value pairs, into typed fields and records the
 * first problem found in errorMessage, which isValid reads; the constructor does not throw. time
 * and expire are Unix seconds, and the ticket is valid only if it was issued before and expires
 * after the moment it was received, and carries request id, address, ticket id and audience.
 * LoginContext may later mark it invalid through setErrorMessage and keeps valid tickets in the
 * session under KEY.
 */
package cn.cyrara.websso;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Hashtable;

public class Ticket implements Serializable {
    /**
     * Session attribute name under which LoginContext stores the verified Ticket.
     */
    static final String KEY="cn.cyrara.websso.LoginInfo";

    /**
     * Package-private so that LoginContext.login can overwrite it on each check.
     */
    String RelayState;
    private String Destination;         //登录成功后跳转路径
    private String Subject;             //用户登录名
    private String SessionIndex;        //唯一的服务器session id

    private Date Time;
    private Date NotOnOrAfter;          //登录凭据过期时间，该过期时间是绝对时间，与系统时间比较是为了防重放攻击
    private String AuthnType;           //登录方式
    private String Audience;            //登录凭据目标应用，只有登录票据的目标应用才能验证登录正确性
    private String Address;             //登录客户端的ip
    private String ticketId;            //登录票据唯一id
    private String requestId;
    /**
     * Every pair exactly as received, keyed by the name sent.
     */
    private Hashtable Attributes;

    private Date ReciveTime;
    private String errorMessage;

    public Ticket(String ticket) {
        try {
            Attributes=new Hashtable();
            ReciveTime = new Date();

            String params[]=ticket.split("&");
            for(int i=0;i<params.length;i++){
                String p=params[i];
                // The limit of 2 keeps any '=' inside a value, e.g. "url=a=b" gives url -> "a=b";
                // parts without '=' are skipped, and a repeated key keeps its last value.
                String pa[]=p.split("=",2);
                if(pa.length==2){
                    Attributes.put(pa[0],pa[1]);
                }
            }

            if(Attributes.containsKey("relaystate")) {
                // Only relaystate is URL-decoded; all other values stay as sent.
                RelayState=URLDecoder.decode((String)Attributes.get("relaystate"));
            }

            Destination=(String)Attributes.get("url");
            Subject = (String)Attributes.get("user");

            SessionIndex =(String)Attributes.get("index");
            // A missing time or expire makes parseLong throw, which the catch below turns into a
            // format error; e.g. time=1700000000 becomes that many seconds times 1000 ms.
            Time = new Date(Long.parseLong((String)Attributes.get("time"))*1000);
            NotOnOrAfter = new Date(Long.parseLong((String)Attributes.get("expire"))*1000);

            // Codes 0, 1 and 2 map to None, Password and UsbKey, and unknown codes also map to
            // None, which LoginContext rejects.
            int authn= (int) Long.parseLong((String)Attributes.get("authn"));
            switch (authn) {
                case 0:
                    AuthnType=AuthnTypes.None;break;
                case 1:
                    AuthnType=AuthnTypes.Password;break;
                case 2:
                    AuthnType=AuthnTypes.UsbKey;break;
                default:
                    AuthnType=AuthnTypes.None;
            }
            Audience = (String)Attributes.get("app");
            Address=(String)Attributes.get("ip");
            ticketId=(String)Attributes.get("tid");
            requestId=(String) Attributes.get("reqid");

            long now = ReciveTime.getTime();
            // Both bounds are strict: a ticket issued in the same millisecond as receipt, or
            // expiring at it, is rejected.
            if(Time.getTime() >= now || NotOnOrAfter.getTime() <= now) {
                errorMessage = "登录票据不在有效范围内";
            } else if(requestId==null || requestId.length()==0
                ||Address ==null || Address.length()==0
                ||ticketId==null || ticketId.length()==0
                ||Audience==null || Audience.length()==0) {
                errorMessage = "票据格式错误";
            }
        }catch(Exception e){
                // Fields after the step that failed stay null, and errorMessage makes the ticket
                // invalid.
                errorMessage = "登录票据格式错误";
            }
    }

    boolean isValid(){
        return errorMessage==null;
    }

    public String getRelayState() {
        return RelayState;
    }
    String getDestination() {
        return Destination;
    }
    public String getSubject() {
        return Subject;
    }
    String getSessionIndex() {
        return SessionIndex;
    }
    public String getAuthnType() {
        return AuthnType;
    }
    String getAudience() {
        return Audience;
    }
    String getAddress() { return Address; }

    public String getAttribute(String key) {
        // Lookups are lowercased, so a pair sent with an uppercase name is not found here.
        key=key.toLowerCase();
        return (String) Attributes.get(key);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
    /**
     * Any non-null message makes isValid return false from then on.
     */
    void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public String getTicketId(){
        return ticketId;
    }
    public String getRequestId(){
        return requestId;
    }
}
