/*
 * Holds a user name and a stored password, plus a flag saying whether the stored value is an MD5
 * hash. matches() hashes the candidate with md5Hex when the flag is set and compares it with the
 * upper-cased stored value; otherwise it compares the two strings exactly.
 */
package unnamed;

import com.alsara.jchat.ServerConfig;

/**
 * 用户鉴定信息
 */
public final class UserCredential {

    private String name = "";

    private String password = "";

    private boolean md5 = false;

    public UserCredential(String name, String password, boolean md5) {
        this.name = name;
        this.password = password;
        this.md5 = md5;
    }

    /**
     * 判断指定密码和记录中的密码是否匹配
     * 
     * @param pwd
     * @return
     */
    public final boolean matches(String pwd) {
        // With md5 off, a null pwd throws NullPointerException rather than returning false, and
        // comparison is case-sensitive.
        if (this.md5) {
            pwd = ServerConfig.serverUtil.md5Hex(pwd);
            return pwd.equals(this.password.toUpperCase());
        } else {
            return pwd.equals(this.password);
        }
    }

    public final String getName() {
        return this.name;
    }
}
