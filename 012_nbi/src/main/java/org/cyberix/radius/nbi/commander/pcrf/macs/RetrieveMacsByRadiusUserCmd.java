/*
 * Looks up one RADIUS account by username and domain and returns it together with its bound MAC
 * addresses, tariff code, cleartext password and attributes. The username is checked against a
 * pattern, the domain comes from the inherited getMandatoryDomain, and the account must exist in
 * RadiusStorage before anything else is read. Validation failures and a missing account are
 * returned as a wrapped error response rather than thrown. Once the account is found, its
 * attributes are loaded into the RadiusUser, and the later steps read from that same object.
 */
package org.cyberix.radius.nbi.commander.pcrf.macs;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.pcrf.MacAccount;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiAttrArray;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserWithMacsResponse;
import org.cyberix.radius.nbi.object.response.NbiMacExpiresInfo;
import org.cyberix.radius.nbi.object.response.NbiNameDomainPriority;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserWithMacs;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.tls.TlsCertManager;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.storage.pcrf.MacsStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Команда получения предоставленных радиус учетной записи MAC-адресов.
 * Находит учетную запись в списке радиус пользователей и сопоставляет его с привязанными MAC адресами.
 */
@Component
@Lazy
public class RetrieveMacsByRadiusUserCmd extends SimpleCommander<NbiCodeRadiusUserWithMacsResponse> {
    private final MacsStorage macsStorage;

    private final TlsCertManager tlsCertManager;

    private final RadiusStorage radiusStorage;

    /**
     * Constructor injection; the qualifier selects the bean named pcrfMacsStorage among
     * MacsStorage implementations.
     */
    @Autowired
    public RetrieveMacsByRadiusUserCmd(@Qualifier("pcrfMacsStorage") MacsStorage macsStorage, RadiusStorage radiusStorage, TlsCertManager tlsCertManager) {
        this.macsStorage = macsStorage;
        this.radiusStorage = radiusStorage;
        this.tlsCertManager = tlsCertManager;
    }

    /** Паттерн для фильтра username */
    private final Pattern usernamePattern = Pattern.compile("^[\\w @\\.-]{1,64}$");

    /**
     * Обработчик запроса на получение предоставленных радиус учетной записи MAC-адресов.
     * Находит учетную запись в списке радиус пользователей и сопоставляет его с привязанными MAC адресами.
     * @param request запрос на получение предоставленных радиус учетной записи MAC-адресов
     * @return результат выполнения операции или ошибка запроса
     * @throws CyberixException ошибка выполнения запроса
     */
    @Override
    public NbiCodeRadiusUserWithMacsResponse handle(INbiRequest request) throws CyberixException {
        // The username is mandatory, and a failure while reading it is reported with
        // INCORRECT_USERNAME.
        String username = request.getStringParam(INbiRequest.NbiRequestKey.USER_NAME, ErrorCode.INCORRECT_USERNAME, "username", true);

        // Accepts 1 to 64 word characters, spaces, '@', dots or hyphens, e.g. "john.doe" passes
        // while "a/b" or a 65-character name fails.
        if (!usernamePattern.matcher(username).matches())
            return new NbiCodeRadiusUserWithMacsResponse(NbiResponse.localized(ErrorCode.INCORRECT_USERNAME, username));

        // A non-success code from the domain helper is passed back to the caller inside the
        // response wrapper.
        ErrorCodeWith<String> resp = getMandatoryDomain(request, true);
        if (resp.getResponse().getCode() != ErrorCode.SUCCESS.getCode())
            return new NbiCodeRadiusUserWithMacsResponse((NbiResponse) resp.getResponse());
        String domain = resp.getObject();

        RadiusUser user = new RadiusUser(username, domain);
        // A null result means no account with this name exists in this domain.
        Object responseName = radiusStorage.containsName(user.getName(), user.getDomain(), user);
        if (responseName == null) {
            // The error text is localized with the locale of the current request.
            Locale locale = RequestInfo.getCurrent().getLocale();
            return new NbiCodeRadiusUserWithMacsResponse(ErrorCode.NO_SUCH_RADIUS_USER, ErrorCode.NO_SUCH_RADIUS_USER.getMsg(locale, username, domain));
        }

        // Must run before getAttr and getAttrList below, because both read the attributes this
        // call loads into the user object.
        radiusStorage.fillAttributeObj(user);

        List<MacAccount> macsBinds = macsStorage.getByAccount(user.getName(), user.getDomain());
        // The bindings are copied into an array so that Convert can map each MacAccount to an
        // NbiMacExpiresInfo.
        NbiRadiusUserWithMacs item = new NbiRadiusUserWithMacs(username, domain, Convert.convert(macsBinds.toArray(new MacAccount[macsBinds.size()]), NbiMacExpiresInfo.class));

        tlsCertManager.setCrtPath(item);

        // A null or empty group list leaves the tariff code unset; otherwise every group is added
        // to the user as a link with its priority, and the tariff comes from the link
        // getHighPriorityLink returns.
        List<NbiNameDomainPriority> groups = radiusStorage.getGroupList(user);
        if (groups != null && !groups.isEmpty()) {
            groups.forEach(gr -> user.addUserGroupLink(gr.getName(), gr.getDomain(), gr.getPriority()));
            // если у пользователя в радиус базе есть тариф, то проставляем его в ответ
            item.setTariffCode(user.getHighPriorityLink().getName());
        }

        // The password is set only when the account has a Cleartext-Password attribute.
        Optional.ofNullable(user.getAttr("Cleartext-Password")).ifPresent(
                cleartextPassword -> item.setPassword(cleartextPassword.getValue())
        );

        // The user's attribute list is also copied into the response item.
        NbiAttrArray.putAttributes(user.getAttrList(), item);

        return new NbiCodeRadiusUserWithMacsResponse(item);
    }
}
