/*
 * Holds the SSO settings injected from Spring properties, checks them with Bean Validation, and
 * builds request paths from them. validate() picks its validation groups from ssoEnabled and
 * restServerProvider, so the set of required fields depends on those two values. The path getters
 * join a configured path with serverVersion, and for some operations a user id, using "/". The
 * restServerProvider value is shared state: it decides both which groups are validated and whether
 * the token and user-info paths carry the version.
 */
package org.cyberix.radius.nbi.storage.sso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.groups.Default;

import org.cyberix.radius.nbi.tools.sso.BaseConfigMark;
import org.cyberix.radius.nbi.tools.sso.RtkConfigMark;
import org.cyberix.radius.nbi.tools.sso.SSOProviderTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Being lazy, the bean is created only when it is first requested rather than at context startup,
 * so its placeholders are resolved only at that point.
 */
@Component
@Lazy
public class SsoConfig {

    /**
     * String.join adds no slash at either end and does not drop empty pieces, so a piece of ""
     * gives a doubled slash and a null piece becomes the text "null".
     */
    public static final String CONFIG_PATH_SPLITTER = "/";

    /**
     * Used only by validate().
     */
    @Autowired
    @Qualifier("validator")
    private Validator validator;

    /**
     * When false, which is the default, validate() checks no field at all.
     */
    @Value("${sso.enabled:false}")
    private boolean ssoEnabled;
    @Value("${sso.redirectUrl:}")
    private String ssoRedirectUri;
    /**
     * Fields in the RtkConfigMark group are checked only when the provider matches RTK. Fields in
     * the BaseConfigMark group are checked whenever SSO is enabled.
     */
    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.clientSecret}")
    private String clientSecret;
    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.clientId}")
    private String clientId;

    /**
     * Value in seconds, 10 by default; the minimum of 1 holds only when validate() runs.
     */
    @Min(value = 1L, groups = BaseConfigMark.class)
    @Value("${sso.rest.server.timeout.sec:10}")
    private int restServerTimeout;

    /**
     * Compared case-insensitively with the name of SSOProviderTypes.RTK, both in validate() and in
     * the token and user-info path getters.
     */
    @NotBlank(groups = BaseConfigMark.class)
    @Value("${sso.rest.protocol.provider}")
    private String restServerProvider;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.server.protocol}")
    private String restServerProtocol;

    @NotBlank(groups = BaseConfigMark.class)
    @Value("${sso.rest.server.address}")
    private String restServerAddress;

    /**
     * The range 1..65535 is enforced only through validate(); it defaults to 80.
     */
    @Min(value = 1L, groups = BaseConfigMark.class)
    @Max(value = 65535L, groups = BaseConfigMark.class)
    @Value("${sso.rest.server.port:80}")
    private int restServerPort;

    /**
     * The auth server defaults to the REST server's protocol and port when its own are absent.
     */
    @Value("${sso.auth.server.protocol:${sso.rest.server.protocol}}")
    private String authServerProtocol;
    /**
     * Reads the same property as restServerAddress, so the two addresses always hold the same
     * value.
     */
    @NotBlank(groups = BaseConfigMark.class)
    @Value("${sso.rest.server.address}")
    private String authServerAddress;

    /**
     * Falls back to 80 when neither port is set, and has no range check in validate().
     */
    @Value("${sso.auth.server.port:${sso.rest.server.port:80}}")
    private int authServerPort;
    /**
     * Empty when unset; it has no constraint.
     */
    @Value("${sso.auth.server.path:}")
    private String authServerPath;
    @Value("${sso.auth.logout.path:}")
    private String authLogoutPath;

    /**
     * Required only under RtkConfigMark, yet every per-operation getter appends it whatever the
     * provider; the exceptions are getGetTokenPath and getGetUserInfoPath.
     */
    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.protocol.version}")
    private String serverVersion;

    @NotBlank(groups = BaseConfigMark.class)
    @Value("${sso.rest.getToken.path}")
    private String getTokenPath;

    @NotBlank(groups = BaseConfigMark.class)
    @Value("${sso.rest.getUserInfo.path}")
    private String getUserInfoPath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.addUser.path}")
    private String addUserPath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.updateUser.path}")
    private String updateUserPath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.delUser.path}")
    private String delUserPath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.addUserParam.path}")
    private String addUserParamPath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.delUserParam.path}")
    private String delUserParamPath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.getUserByName.path}")
    private String getUserByNamePath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.getUserByEmail.path}")
    private String getUserByEmailPath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.resetPassword.path}")
    private String resetPasswordPath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.getUserByParam.path}")
    private String getUserByParamPath;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.username}")
    private String username;

    @NotBlank(groups = RtkConfigMark.class)
    @Value("${sso.rest.password}")
    private String password;

    /**
     * Returns the constraint violations; an empty set means either that the values are valid or
     * that SSO is disabled.
     */
    public Set<ConstraintViolation<SsoConfig>> validate() {
        if (ssoEnabled) {
            List<Class<?>> groups = new ArrayList<>();
            groups.add(Default.class);
            groups.add(BaseConfigMark.class);
            // With SSO enabled and a provider of "rtk" in any letter case, three groups are
            // checked: Default, BaseConfigMark and RtkConfigMark.
            if (SSOProviderTypes.RTK.getName().equalsIgnoreCase(restServerProvider)) {
                groups.add(RtkConfigMark.class);
            }
            // toArray with a zero-length Class array yields the Class[] that the varargs groups
            // parameter needs.
            return validator.validate(this, groups.toArray(new Class[0]));
        } else {
            // A fresh mutable empty set, so callers always get a non-null result.
            return new HashSet<>();
        }
    }

    private String concatenatePath(String... paths) {
        return String.join(CONFIG_PATH_SPLITTER, paths);
    }

    public int getRestServerTimeout() {
        return restServerTimeout;
    }

    public String getRestServerProvider() {
        return restServerProvider;
    }

    public String getRestServerProtocol() {
        return restServerProtocol;
    }

    public String getRestServerAddress() {
        return restServerAddress;
    }

    public int getRestServerPort() {
        return restServerPort;
    }

    /**
     * For RTK, a token path of "token" with version "v1" gives "token/v1"; other providers get the
     * raw path.
     */
    public String getGetTokenPath() {
        if (SSOProviderTypes.RTK.getName().equalsIgnoreCase(restServerProvider)) {
            return concatenatePath(getTokenPath, serverVersion);
        } else {
            return getTokenPath;
        }
    }

    public String getGetUserInfoPath() {
        if (SSOProviderTypes.RTK.getName().equalsIgnoreCase(restServerProvider)) {
            return concatenatePath(getUserInfoPath, serverVersion);
        } else {
            return getUserInfoPath;
        }
    }

    public String getAddUserPath() {
        return concatenatePath(addUserPath, serverVersion);
    }

    public String getUpdateUserPath() {
        return concatenatePath(updateUserPath, serverVersion);
    }

    /**
     * The nested join gives delUserPath/serverVersion/ssoUID, so "users/del", "v2" and "42" give
     * "users/del/v2/42".
     */
    public String getDelUserPath(String ssoUID) {
        return concatenatePath(concatenatePath(delUserPath, serverVersion), ssoUID);
    }

    public String getAddUserParamPath(String ssoUID) {
        return concatenatePath(concatenatePath(addUserParamPath, serverVersion), ssoUID);
    }

    public String getDelUserParamPath(String ssoUID) {
        return concatenatePath(concatenatePath(delUserParamPath, serverVersion), ssoUID);
    }

    public String getGetUserByNamePath() {
        return concatenatePath(getUserByNamePath, serverVersion);
    }

    public String getGetUserByEmailPath() {
        return concatenatePath(getUserByEmailPath, serverVersion);
    }

    public String getResetPasswordPath() {
        return concatenatePath(resetPasswordPath, serverVersion);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getAuthServerProtocol() {
        return authServerProtocol;
    }

    public String getAuthServerAddress() {
        return authServerAddress;
    }

    public int getAuthServerPort() {
        return authServerPort;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isSsoEnabled() {
        return ssoEnabled;
    }

    public String getSsoRedirectUri() {
        return ssoRedirectUri;
    }

    public String getAuthServerPath() {
        return authServerPath;
    }

    public String getAuthLogoutPath() {
        return authLogoutPath;
    }

    /**
     * Builds getUserByParamPath/serverVersion/id_app_<clientId>/username; "users/param", "v1",
     * client "portal" and user "bob" give "users/param/v1/id_app_portal/bob".
     */
    public String getGetUserByParamPath(String username) {
        return concatenatePath(getGetUserByParamPath(), "id_app_" + getClientId(), username);
    }

    public String getGetUserByParamPath() {
        return concatenatePath(getUserByParamPath, serverVersion);
    }
}
