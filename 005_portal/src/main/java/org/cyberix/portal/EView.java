/*
 * Defines the string results that name portal pages, in three forms: bare page names such as
 * "index" or "access-denied", names prefixed with "redirect:" and names prefixed with "forward:".
 * Every value is a compile-time String constant set from a literal, so callers hold copies of the
 * text and must be recompiled when a value changes. The class has no state or behaviour.
 */
package org.cyberix.portal;

/**
 * The prefixed constants are written out in full rather than built from the bare names or from
 * REDIRECT_PREFIX and FORWARD_PREFIX. Renaming a page therefore means editing each form by hand;
 * for example, VIEW_SUCCESS "success" and REDIRECT_SUCCESS "redirect:/success" must change
 * together. The two prefixes differ: REDIRECT_PREFIX stops at the colon, while FORWARD_PREFIX
 * includes the slash. So FORWARD_PREFIX + VIEW_WELCOME gives "forward:/welcome", equal to
 * FORWARD_WELCOME, but REDIRECT_PREFIX + VIEW_INDEX gives "redirect:index", not REDIRECT_INDEX
 * ("redirect:/index").
 */
public final class EView {

    /**
     * Being private, the constructor lets no other class instantiate or extend this constant
     * holder.
     */
    private EView() {
        // The exception also blocks any reflective or in-class call, so no instance is ever
        // created.
        throw new UnsupportedOperationException();
    }

    /**
     * login.
     */
    public static final String VIEW_LOGIN = "login";
    /**
     * tariffs.
     */
    public static final String VIEW_TARIFFS = "tariffs";
    /**
     * payment.
     */
    public static final String VIEW_PAYMENT = "payment";
    /**
     * success.
     */
    public static final String VIEW_SUCCESS = "success";
    /**
     * welcome.
     */
    public static final String VIEW_WELCOME = "welcome";
    /**
     * index.
     */
    public static final String VIEW_INDEX = "index";
    /**
     * info.
     */
    public static final String VIEW_INFO = "info";
    /**
     * access-denied.
     */
    public static final String VIEW_ACCESS_DENIED = "access-denied";
    /**
     * access-limited.
     */
    public static final String VIEW_ACCESS_LIMITED = "access-limited";
    /**
     * credit-limit.
     */
    public static final String VIEW_CREDIT_LIMIT = "credit-limit";
    /**
     * wififix.
     */
    public static final String VIEW_WIFIFIX = "wififix";
    /**
     * bras-disconnect.
     */
    public static final String VIEW_DISCONNECT_BRAS_SESSION = "bras-disconnect";
    /**
     * error.
     */
    public static final String VIEW_ERROR = "error";
    /**
     * redirect-page.
     */
    public static final String VIEW_REDIRECT_PAGE = "redirect-page";

    /**
     * wait-call-sms.
     */
    public static final String VIEW_WAIT_CALL_SMS = "wait-call-sms";
    /**
     * mobile-id-wait.
     */
    public static final String VIEW_MOBILE_ID_WAIT = "mobile-id-wait";

    /**
     * session-expired.
     */
    public static final String VIEW_SESSION_EXPIRED = "session-expired";
    /**
     * out-of-service.
     */
    public static final String VIEW_OUT_OF_SERVICE = "out-of-service";
    /**
     * auth-error.
     */
    public static final String VIEW_AUTH_ERROR = "auth-error";
    /**
     * cookie-disabled.
     */
    public static final String VIEW_COOKIE_DISABLED = "cookie-disabled";
    /**
     * sberbank.
     */
    public static final String VIEW_SBERBANK = "sberbank";

    /**
     * payment-error.
     */
    public static final String VIEW_PAYMENT_ERROR = "payment-error";

    /**
     * poll.
     */
    public static final String VIEW_POLL = "poll";

    /**
     * poll-demo.
     */
    public static final String VIEW_POLL_DEMO = "poll-demo";

    /**
     * auth.
     */
    public static final String VIEW_QUICK_AUTH = "auth";

    /**
     * PMS.
     */
    public static final String VIEW_PMS  = "pms";

    /**
     * captive-stub.
     */
    public static final String CAPTIVE_STUB = "captive-stub";

    /**
     * cisco-final-redirect.
     */
    public static final String CISCO_REDIRECT = "cisco-final-redirect";

    /**
     * success-redirect.
     */
    public static final String PAGE_SUCCESS = "success-redirect";

    /**
     * redirect:.
     */
    public static final String REDIRECT_PREFIX = "redirect:";

    /**
     * forward:/.
     */
    public static final String FORWARD_PREFIX = "forward:/";

    /**
     * redirect:/tariffs.
     */
    public static final String REDIRECT_TARIFFS = "redirect:/tariffs";
    /**
     * redirect:/payment.
     */
    public static final String REDIRECT_PAYMENT = "redirect:/payment";
    /**
     * redirect:/success.
     */
    public static final String REDIRECT_SUCCESS = "redirect:/success";
    /**
     * redirect:/error.
     */
    public static final String REDIRECT_ERROR = "redirect:/error";

    /**
     * redirect:/index.
     */
    public static final String REDIRECT_INDEX = "redirect:/index";
    /**
     * redirect:/auth.
     */
    public static final String REDIRECT_AUTH = "redirect:/auth";

    /**
     * redirect:/poll.
     */
    public static final String REDIRECT_POLL = "redirect:/poll";

    /**
     * redirect:/pms.
     */
    public static final String REDIRECT_PMS = "redirect:/pms";

    /**
     * forward:/redirect-page.
     */
    public static final String FORWARD_REDIRECT_PAGE = "forward:/redirect-page";
    /**
     * forward:/welcome.
     */
    public static final String FORWARD_WELCOME = "forward:/welcome";

    /**
     * forward:/auth-error.
     */
    public static final String FORWARD_AUTH_ERROR = "forward:/auth-error";

    /**
     * forward:/sberbank.
     */
    public static final String FORWARD_SBERBANK = "forward:/sberbank";

    /**
     * forward:/payment-error.
     */
    public static final String FORWARD_PAYMENT_ERROR = "forward:/payment-error";

    /**
     * redirect to success-redirect.
     */
    public static final String REDIRECT_PAGE_SUCCESS = "redirect:/success-redirect";
}
