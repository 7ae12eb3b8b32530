/*
 * Struts 2 actions backed by LoginContext: whoami writes the subject and authentication type as
 * plain text once a session exists, and logout delegates to LoginContext.
 */
package cn.cyrara.websso.example;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

import com.opensymphony.xwork2.Action;

import cn.cyrara.websso.LoginContext;

//Struts 2 action中调用LoginContext的例子
public class LoginAction {
    public String whoami() throws Exception {
        // isLogin short-circuits, so login() runs only for anonymous requests.
        if (!LoginContext.isLogin() && !LoginContext.login())
            return Action.NONE;     //已转到单点登录服务
        HttpServletResponse response = ServletActionContext.getResponse();
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().println(LoginContext.getSubject() + " " + LoginContext.getTicket().getAuthnType());
        // NONE means no Struts result is rendered, because the body was already written directly.
        return Action.NONE;
    }

    public String logout() throws Exception {
        LoginContext.logout();
        return Action.NONE;
    }
}
