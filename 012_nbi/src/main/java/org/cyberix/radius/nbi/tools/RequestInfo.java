/*
 * Keeps per-thread request context; a thread that never called setCurrent gets a fresh default
 * with no user details and the UK locale.
 */
package org.cyberix.radius.nbi.tools;

import java.util.Locale;

import org.cyberix.radius.nbi.auth.UserDetails;

/**
 * The caller and locale of the request the current thread serves.
 */
public class RequestInfo {
    private static final ThreadLocal<RequestInfo> CURRENT = ThreadLocal.withInitial(() -> new RequestInfo(null));

    private final UserDetails userDetails;
    private Locale locale = Locale.UK;

    public RequestInfo(UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    public static RequestInfo getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(RequestInfo info) {
        CURRENT.set(info);
    }

    public static void remove() {
        // Call when a request ends, or a pooled thread keeps serving the previous caller's details
        // to its next request.
        CURRENT.remove();
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
