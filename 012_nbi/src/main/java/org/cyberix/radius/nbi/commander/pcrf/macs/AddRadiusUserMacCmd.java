package org.cyberix.radius.nbi.commander.pcrf.macs;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.storage.pcrf.MacsStorage;
import org.cyberix.radius.nbi.storage.wificab.EventLogStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Команда создания новой привязки MAC адреса к учетной записи радиуса.
 * Привязывает MAC адрес из запроса к существующей учётной записи и записывает событие в журнал.
 * @see SimpleCommander
 * @see NbiResponse
 * @see INbiRequest
 */
@Component
@Lazy
public class AddRadiusUserMacCmd extends SimpleCommander<NbiResponse> {
    @Autowired
    @Qualifier("pcrfMacsStorage")
    private MacsStorage macsStorage;

    @Autowired
    private RadiusStorage radiusStorage;

    @Autowired
    @Qualifier("wificabEventlogStorage")
    private EventLogStorage macLogStorage;

    /** Паттерн для фильтра MAC адреса */
    private Pattern macPattern = Pattern.compile("^([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$");

    /** Паттерн для фильтра username */
    private Pattern usernamePattern = Pattern.compile("^[\\w @\\.-]{1,64}$");

    /**
     * Обработчик запроса на создание новой привязки MAC адреса к учетной записи радиуса.
     * Привязывает MAC адрес из запроса к существующей учётной записи и записывает событие в журнал.
     * @param request запрос на создание новой привязки
     * @return результат выполнения операции или ошибка запроса
     * @throws CyberixException ошибка выполнения запроса
     */
    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // errCode is reassigned before each parameter, so a missing value and a pattern mismatch
        // report the same code.
        ErrorCode errCode = ErrorCode.INCORRECT_MAC;
        String mac = request.getStringParam(INbiRequest.NbiRequestKey.MAC, errCode, "mac", true);
        // Six hex pairs with ':' or '-' after each of the first five. Separators may be mixed,
        // e.g. "00:1a-2B:3c:4d-5e". Case is kept as given.
        if (!macPattern.matcher(mac).matches())
            return NbiResponse.localized(errCode, mac);

        errCode = ErrorCode.INCORRECT_USERNAME;
        String username = request.getStringParam(INbiRequest.NbiRequestKey.USER_NAME, errCode, "username", true);
        // 1 to 64 characters: word characters, space, '@', '.' or '-'.
        if (!usernamePattern.matcher(username).matches())
            return NbiResponse.localized(errCode, username);

        ErrorCodeWith<String> resp = getMandatoryDomain(request, true);
        if (resp.getResponse().getCode() != ErrorCode.SUCCESS.getCode())
            return (NbiResponse) resp.getResponse();
        String domain = resp.getObject();

        // проверка на правильную дату
        errCode = ErrorCode.INCORRECT_TIME;
        Calendar expires = request.getParam(INbiRequest.NbiRequestKey.EXPIRES, errCode, Calendar.class, "expiresTime", true);
        // The expiry must lie after the moment of the check. before() is strict, so a value equal
        // to the current time still passes.
        if (expires.getTime().before(new Date()))
            return NbiResponse.localized(errCode, "expiresTime");
        // Mandatory. It reuses INCORRECT_TIME as its error code, and its value gets no range check
        // here.
        Integer openTimeout = request.getParam(INbiRequest.NbiRequestKey.OPEN_TIMEOUT, ErrorCode.INCORRECT_TIME, Integer.class, "openTimeout", true);

        // The account must already exist. A null result means no such account, and then no binding
        // is inserted and nothing is logged.
        Object responseName = radiusStorage.containsName(username, domain, new RadiusUser(username, domain));
        if (responseName == null) {
            Locale locale = RequestInfo.getCurrent().getLocale();
            return new NbiResponse(ErrorCode.NO_SUCH_RADIUS_USER, ErrorCode.NO_SUCH_RADIUS_USER.getMsg(locale, username, domain));
        }
        // The binding is stored before the log entry. The log then gets a separate RadiusUser
        // whose attributes have been filled, not the bare one used for the lookup.
        macsStorage.insertMac(mac, username, domain, expires, openTimeout);
        RadiusUser user = new RadiusUser(username, domain);
        radiusStorage.fillAttributeObj(user);
        macLogStorage.macAddLog(request, user, mac, expires, openTimeout);

        return new NbiResponse();
    }
}
