/*
 * Package-private helper around the JDK basic decoder, which rejects URL-safe Base64 characters
 * such as '-' and '_'.
 */
package cn.cyrara.websso;

public class Base64 {
    //标准Base64，允许换行（web.xml中粘贴的证书带有换行）；不是Base64时返回null
    static byte[] decode(String text) {
        try {
            return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
