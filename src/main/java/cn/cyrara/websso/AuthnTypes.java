/*
 * String names for the authentication types Ticket maps its numeric authn code onto.
 */
package cn.cyrara.websso;

public class AuthnTypes {
    final static String None="None";
    final static String Password="Password";
    final static String UsbKey="UsbKey";
}
