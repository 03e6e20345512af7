/*
 * Holds, in one holder that cannot be instantiated, the string keys that name portal values:
 * locale, branding images, feature flags, client network details, form labels, HTML fragments and
 * similar entries. Each member is a public static final String set from a literal, so Java treats
 * it as a compile-time constant and copies the text into every class that reads it. A changed
 * value therefore reaches those classes only after they are recompiled too. The class keeps no
 * state and has no methods, so there is no call order to respect.
 */
package org.cyberix.portal;

/**
 * The string value is what identifies an entry; the field name is only the Java alias, and the two
 * often differ. USE_NAME holds "useParamName", NAME_FIELD_LABEL holds "indexNameFieldLabel",
 * CURRENT_TARIFF holds "currentTariffCode", BACKGROUND_IMAGE holds "bgImage" and REDIRECT_HTML
 * holds "redirectPageHtml". Search for the literal as well as the field when tracing a key.
 * SWITCH_URL is the one value written in snake case ("switch_url"), so code that builds keys by
 * camel-case rules would not match it. Nothing here checks that values are distinct, so adding a
 * constant with an existing value would make two fields name the same entry.
 */
public final class EModelKey {

    /**
     * The private constructor stops other classes from creating instances or subclasses. Every
     * member is static, so an instance would carry nothing.
     */
    private EModelKey() {
        // Throwing here also fails any call that gets past the private modifier, such as one made
        // through reflection or from inside this class. No instance can ever exist.
        throw new UnsupportedOperationException();
    }

    /**
     * locale.
     */
    public static final String LOCALE = "locale";

    /**
     * version.
     */
    public static final String VERSION = "version";

    /**
     * generatedCss.
     */
    public static final String GENERATED_CSS = "generatedCss";

    /**
     * generatedCssUrl.
     */
    public static final String GENERATED_CSS_URL = "generatedCssUrl";

    /**
     * customCssUrl.
     */
    public static final String CUSTOM_CSS_URL = "customCssUrl";

    /**
     * customJsUrl.
     */
    public static final String CUSTOM_JS_URL = "customJsUrl";

    /**
     * favicon.
     */
    public static final String FAVICON = "favicon";

    /**
     * bgImage.
     */
    public static final String BACKGROUND_IMAGE = "bgImage";

    /**
     * topImage.
     */
    public static final String TOP_IMAGE = "topImage";

    /**
     * promoImage.
     */
    public static final String PROMO_IMAGE = "promoImage";

    /**
     * promoImageTimeout.
     */
    public static final String PROMO_IMAGE_TIMEOUT = "promoImageTimeout";

    /**
     * needPromo (нужно ли промо).
     */
    public static final String NEED_PROMO = "needPromo";

    /**
     * promoRedirectEnabled.
     */
    public static final String PROMO_REDIRECT_ENABLED = "promoRedirectEnabled";

    /**
     * siteDescr.
     */
    public static final String SITE_DESCR = "siteDescr";

    /**
     * siteTitle.
     */
    public static final String SITE_TITLE = "siteTitle";

    /**
     * allowCountrySelection.
     */
    public static final String ALLOW_COUNTRY_SELECTION = "allowCountrySelection";

    /**
     * defaultCountryCode.
     */
    public static final String DEFAULT_COUNTRY_CODE = "defaultCountryCode";

    /**
     * preferredCountryCodes.
     */
    public static final String PREFERRED_COUNTRY_CODES = "preferredCountryCodes";

    /**
     * usernameRegex.
     */
    public static final String USERNAME_REGEX = "usernameRegex";

    /**
     * message.
     */
    public static final String MESSAGE = "message";


    /**
     * useAdditionalParams.
     */
    public static final String USE_ADDITIONAL_PARAMS = "useAdditionalParams";

    /**
     * useName.
     */
    public static final String USE_NAME = "useParamName";

    /**
     * requiredName.
     */
    public static final String REQUIRED_NAME = "requiredParamName";

    /**
     * useFamily.
     */
    public static final String USE_FAMILY = "useParamFamily";

    /**
     * requiredFamily.
     */
    public static final String REQUIRED_FAMILY = "requiredParamFamily";

    /**
     * useEmail.
     */
    public static final String USE_EMAIL = "useParamEmail";

    /**
     * requiredEmail.
     */
    public static final String REQUIRED_EMAIL = "requiredParamEmail";

    /**
     * captchaSrc.
     */
    public static final String CAPTCHA_SRC = "captchaSrc";

    /**
     * REG_ENABLED (разрешена регистрация).
     */
    public static final String REG_ENABLED = "regEnabled";
    /**
     * AUTH_ENABLED (разрешена авторизация).
     */
    public static final String AUTH_ENABLED = "authEnabled";
    /**
     * PMS_AUTH_ENABLED (разрешена авторизация PMS).
     */
    public static final String PMS_AUTH_ENABLED = "pmsAuthEnabled";
    /**
     * allowAdvertising.
     */
    public static final String ALLOW_ADVERTISING = "allowAdvertising";
    /**
     * advertisingRequired.
     */
    public static final String ADVERTISING_REQUIRED = "advertisingRequired";
    /**
     * FORM_ACTION (путь действия формы).
     */
    public static final String FORM_ACTION = "formAction";
    /**
     * TARIFFS (для списка тарифов).
     */
    public static final String TARIFFS = "tariffs";
    /**
     * CURRENT_TARIFF (код текущего тарифа).
     */
    public static final String CURRENT_TARIFF = "currentTariffCode";
    /**
     * PRICE (для хранения цены).
     */
    public static final String PRICE = "price";
    /**
     * LOGIN.
     */
    public static final String LOGIN = "login";
    /**
     * SSID.
     */
    public static final String SSID = "ssid";

    /**
     * disableTimers.
     */
    public static final String DISABLE_TIMERS = "disableTimers";

    /**
     * Адрес для редиректа.
     */
    public static final String SITE_REDIRECT = "siteRedirect";

    /**
     * welcomeHtml.
     */
    public static final String WELCOME_HTML = "welcomeHtml";

    /**
     * clientName.
     */
    public static final String CLIENT_NAME = "clientName";

    /**
     * userCategory.
     */
    public static final String USER_CATEGORY = "userCategory";

    /**
     * accessDeniedHtml.
     */
    public static final String ACCESS_DENIED_HTML = "accessDeniedHtml";

    /**
     * accessLimitedHtml.
     */
    public static final String ACCESS_LIMITED_HTML = "accessLimitedHtml";

    /**
     * regFormTitleHtml.
     */
    public static final String REG_FORM_TITLE_HTML = "regFormTitleHtml";

    /**
     * authFormTitleHtml.
     */
    public static final String AUTH_FORM_TITLE_HTML = "authFormTitleHtml";

    /**
     * pmsAuthFormTitleHtml.
     */
    public static final String PMS_AUTH_FORM_TITLE_HTML = "pmsAuthFormTitleHtml";

    /**
     * creditLimitHtml.
     */
    public static final String CREDIT_LIMIT_HTML = "creditLimitHtml";

    /**
     * successHtml.
     */
    public static final String SUCCESS_HTML = "successHtml";

    /**
     * clientMac.
     */
    public static final String CLIENT_MAC = "clientMac";

    /**
     *clientMacEsc.
     */
    public static final String CLIENT_MAC_ESC = "clientMacEsc";

    /**
     * nasMac.
     */
    public static final String NAS_MAC = "nasMac";

    /**
     * clientIp.
     */
    public static final String CLIENT_IP = "clientIp";

    /**
     * clientLogin.
     */
    public static final String CLIENT_LOGIN = "clientLogin";

    /**
     * linkOrig.
     */
    public static final String LINK_ORIG = "linkOrig";

    /**
     * linkLoginOnly.
     */
    public static final String LINK_LOGIN_ONLY = "linkLoginOnly";

    /**
     * linkLogin.
     */
    public static final String LINK_LOGIN = "linkLogin";

    /**
     * disableControls.
     */
    public static final String DISABLE_CONTROLS = "disableControls";

    /**
     * redirectPageHtml.
     */
    public static final String REDIRECT_HTML = "redirectPageHtml";

    /**
     * errorMessage.
     */
    public static final String ERROR_MESSAGE = "errorMessage";

    /**
     * errorMnemonics.
     */
    public static final String ERROR_MNEMONICS = "errorMnemonics";

    /**
     * inboundCall.
     */
    public static final String INBOUND_CALL = "inboundCall";

    /**
     * outboundCall.
     */
    public static final String OUTBOUND_CALL = "outboundCall";

    /**
     * inboundSms.
     */
    public static final String INBOUND_SMS = "inboundSms";

    /**
     * outboundSms.
     */
    public static final String OUTBOUND_SMS = "outboundSms";

    /**
     * smsDemoMode - включен ли режим тестирования.
     */
    public static final String SMS_DEMO_MODE = "smsDemoMode";

    /**
     * mobileId.
     */
    public static final String MOBILE_ID = "mobileId";

    /**
     * esiaLogin.
     */
    public static final String ESIA_LOGIN = "esiaLogin";

    /**
     * phonesForInbound.
     */
    public static final String PHONES_FOR_INBOUND = "phonesForInbound";

    /**
     * authType.
     */
    public static final String AUTH_TYPE = "authType";

    /**
     * authTypeName.
     */
    public static final String AUTH_TYPE_NAME = "authTypeName";

    /**
     * authUrl.
     */
    public static final String AUTH_URL = "authUrl";

    /**
     * helpEnabled.
     */
    public static final String HELP_ENABLED = "helpEnabled";

    /**
     * hiddenLogin.
     */
    public static final String HIDDEN_LOGIN = "hiddenLogin";

    /**
     * password.
     */
    public static final String PASSWORD = "password";

    /**
     * checkStatus.
     */
    public static final String CHECK_STATUS = "checkStatus";

    /**
     * checkStatusUrl.
     */
    public static final String CHECK_STATUS_URL = "checkStatusUrl";

    /**
     * needRefresh.
     */
    public static final String NEED_REFRESH = "needRefresh";

    /**
     * customContentUrl.
     */
    public static final String CUSTOM_CONTENT_URL = "customContentUrl";

    /**
     * indexNameFieldLabel.
     */
    public static final String NAME_FIELD_LABEL = "indexNameFieldLabel";

    /**
     * indexPmsNameFieldLabel.
     */
    public static final String PMS_NAME_FIELD_LABEL = "indexPmsNameFieldLabel";

    /**
     * indexPasswordFieldLabel.
     */
    public static final String PASSWORD_FIELD_LABEL = "indexPasswordFieldLabel";

    /**
     * indexPmsPasswordFieldLabel.
     */
    public static final String PMS_PASSWORD_FIELD_LABEL = "indexPmsPasswordFieldLabel";

    /**
     * indexPlaceholderPhoneEnable.
     */
    public static final String PHONE_PLACEHOLDER_ENABLE = "indexPlaceholderPhoneEnable";

    /**
     * indexAuthButtonLabel.
     */
    public static final String AUTH_BUTTON_LABEL = "indexAuthButtonLabel";

    /**
     * indexPmsAuthButtonLabel.
     */
    public static final String PMS_AUTH_BUTTON_LABEL = "indexPmsAuthButtonLabel";

    /**
     * indexRegisterButtonLabel.
     */
    public static final String REGISTER_BUTTON_LABEL = "indexRegisterButtonLabel";

    /**
     * indexMobileIdButtonLabel.
     */
    public static final String MOBILE_ID_BUTTON_LABEL = "indexMobileIdButtonLabel";

    /**
     * errorCode.
     */
    public static final String ERROR_CODE = "errorCode";

    /**
     * adCheckboxTitle.
     */
    public static final String AD_CHECKBOX_TITLE = "adCheckboxTitle";

    /**
     * resourceLinks.
     */
    public static final String RESOURCE_LINKS = "resourceLinks";

    /**
     * deactivated.
     */
    public static final String DEACTIVATED = "deactivated";

    /**
     * fanIdAuthEnabled.
     */
    public static final String FAN_ID_AUTH_ENABLED = "fanIdAuthEnabled";

    /**
     * cookiePageEnabled.
     */
    public static final String COOKIE_PAGE_ENABLED = "cookiePageEnabled";

    /**
     * portalLocales.
     */
    public static final String PORTAL_LOCALES = "portalLocales";

    /**
     * smsAttemptsPeriod.
     */
    public static final String SMS_ATTEMPTS_PERIOD = "smsAttemptsPeriod";

    /**
     * verificationWay.
     */
    public static final String VERIFICATION_WAY = "verificationWay";

    /**
     * hint.
     */
    public static final String HINT = "hint";

    /**
     * code.
     */
    public static final String CODE = "code";

    /**
     * country.
     */
    public static final String COUNTRY = "country";

    /**
     * userAgreementPosition.
     */
    public static final String USER_AGREEMENT_POSITION = "userAgreementPosition";

    /**
     * needCaptcha.
     */
    public static final String NEED_CAPTCHA = "needCaptcha";

    /**
     * ageConfirmEnabled.
     */
    public static final String AGE_CONFIRMATION_ENABLED = "ageConfirmEnabled";

    /**
     * ageConfirmRequired.
     *
     */
    public static final String AGE_CONFIRMATION_REQUIRED = "ageConfirmRequired";

    /**
     * ageConfirmValue.
     */
    public static final String AGE_CONFIRMATION_VALUE = "ageConfirmValue";


    /**
     * commonStyle.
     */
    public static final String COMMON_STYLE = "commonStyle";

    /**
     * pollJson.
     */
    public static final String POLL_JSON = "pollJson";

    /**
     * pollRetry.
     */
    public static final String POLL_RETRY = "pollRetry";

    /**
     * pollDemoMode.
     */
    public static final String POLL_DEMO_MODE = "pollDemoMode";

    /**
     * autoClickSuccessTimeout.
     */
    public static final String AUTO_CLICK_SUCCESS_TIMEOUT = "autoClickSuccessTimeout";

    /**
     * autoClickSuccessEnabled.
     */
    public static final String AUTO_CLICK_SUCCESS_ENABLED = "autoClickSuccessEnabled";

    /**
     * autoClickAfterPromoCloseEnabled.
     */
    public static final String AUTO_CLICK_AFTER_PROMO_CLOSE_ENABLED = "autoClickAfterPromoCloseEnabled";

    /**
     * phoneNumber.
     */
    public static final String PHONE_NUMBER = "phoneNumber";

    /**
     * Password_type.
     */
    public static final String PASSWORD_TYPE = "passwordType";

    /**
     * Switch_url.
     */
    public static final String SWITCH_URL = "switch_url";

    /**
     * Индикатор нажатия кнопки.
     */
    public static final String BUTTON_CLICKED = "buttonClicked";

    /**
     * Редирект URL.
     */
    public static final String REDIRECT_URL = "redirectUrl";
}
