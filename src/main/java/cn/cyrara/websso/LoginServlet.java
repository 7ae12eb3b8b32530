package cn.cyrara.websso;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Login endpoint: handles logout, the login service's callback, and the redirect to the login
 * service.
 */
public class LoginServlet  extends HttpServlet {
    final static String RETRY_COUNT_KEY="cn.cyrara.websso.AuthnCloudServlet.RetryCount";
    LoginContext authnCloudLogin =null;
    String loginRedirect =null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try{
            // Servlet parameters are used when webLoginUri is among them; otherwise
            // websso.properties under the web root is used.
            if(config.getInitParameter("webLoginUri")!=null)
                authnCloudLogin =new LoginContext(config);
            else
                authnCloudLogin =new LoginContext(getServletContext());
            loginRedirect=config.getInitParameter("loginRedirect");
        }catch(Exception ex){
            throw new ServletException("初始化单点登录错误，请检查配置参数是否正确。",ex);
        }
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Any logout parameter, whatever its value, logs the session out.
        if(request.getParameter("logout")!=null){
            LoginContext.logout(request,response);
            return;
        }

        try{
            // False means a redirect to the login service was sent, or nothing was written because
            // configuration is incomplete.
            if(authnCloudLogin.login(request,response)){
                HttpSession session=request.getSession(true);

                // A success resets the retry counter so a later failure again gets one retry.
                session.removeAttribute(RETRY_COUNT_KEY);
                if(loginRedirect !=null && loginRedirect.length()>0)
                    response.sendRedirect(loginRedirect);
                else
                    response.sendRedirect("/");
                return;
            }
        }catch(InvalidTicketException ex){
            System.out.println(ex.getMessage());
            HttpSession session=request.getSession(true);
            Object retryCount=session.getAttribute(RETRY_COUNT_KEY);
            // The first invalid ticket in a session triggers one fresh login attempt. The next
            // consecutive failure goes to the error page and clears the counter.
            if(retryCount==null) {
                retryCount=new Long(1);
                session.setAttribute(RETRY_COUNT_KEY,retryCount);
                authnCloudLogin.redirectToLoginService(request,response); //再次尝试登录
            }else{
                session.removeAttribute(RETRY_COUNT_KEY);
                authnCloudLogin.redirectToLoginError(request,response,ex);  //登录失败
            }
        }
    }
    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
