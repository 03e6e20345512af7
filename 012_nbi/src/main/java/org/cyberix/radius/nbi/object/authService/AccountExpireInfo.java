package org.cyberix.radius.nbi.object.authService;

/**
 * An auth service user whose account expires soon: name, e-mail, expiry (Unix seconds) and days left.
 */
public class AccountExpireInfo {
    private String user;
    private String email;
    private long expire;
    private long days;

    public AccountExpireInfo(String user, String email, long expire, long days) {
        this.user = user;
        this.email = email;
        this.expire = expire;
        this.days = days;
    }

    public String getUser() {
        return user;
    }

    public String getEmail() {
        return email;
    }

    public long getExpire() {
        return expire;
    }

    public long getDays() {
        return days;
    }
}
