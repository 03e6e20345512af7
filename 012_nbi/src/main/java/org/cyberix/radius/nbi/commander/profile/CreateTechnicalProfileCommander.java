/*
 * Creates a technical profile from a request and stores it. handle checks the name (1 to 64
 * characters), the caller's access to the domain, the device type and the attribute list in that
 * order, then stores the profile and builds a log entry. Every validated ConfigurationTemplate
 * value must name a wireless profile of the same device type, taken from
 * RetrieveProfileListCommander's list. The log is kept in the logs field, which getLogs returns,
 * so it reflects the latest successful handle call on this bean. getEmsNbiRequestParams names the
 * EMS action "rereadInitRules" with no parameters.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.LogResultFlag;
import org.cyberix.radius.nbi.object.LogsFunction;
import org.cyberix.radius.nbi.object.LogsInfo;
import org.cyberix.radius.nbi.object.LogsMode;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.profile.TechnicalProfile;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.profile.ProfileConfigManager;
import org.cyberix.radius.nbi.storage.TechnicalProfileStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Commander для создания нового технологического профиля
 *
 */
@Component
@Lazy
public class CreateTechnicalProfileCommander extends SimpleCommander<NbiResponse> {

    /**
     * Менеджер профилей
     */
    @Autowired
    @Qualifier("profileConfigManager")
    private ProfileConfigManager manager;

    /**
     * Коммандер получения списка профилей
     */
    @Autowired
    private RetrieveProfileListCommander profileListCommander;

    /**
     * Хранилище технологических профилей
     */
    @Autowired
    private TechnicalProfileStorage storage;

    /**
     * Маска имени технологического профиля
     */
    private Pattern ruleNamePattern = Pattern.compile(".{1,64}");

    /**
     * Логи
     */
    private LogsInfo logs;

    /**
     * Выполнить команду
     *
     * @param request запрос
     * @return результат
     */
    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // The name is checked before anything else, so a bad name fails with INCORRECT_RULE_NAME
        // even when other parameters are also wrong.
        String profileName = getInitRuleName(request);
        ErrorCodeWith<String> errorCodeWithProfileDomain = getDomain(request);
        // A failed domain check is returned as the prepared response instead of being thrown,
        // unlike the other checks in this method.
        if (!errorCodeWithProfileDomain.isSuccess()) {
            return (NbiResponse)errorCodeWithProfileDomain.getResponse();
        }
        String profileDomain = errorCodeWithProfileDomain.getObject();
        String devType = request.getStringParam(NbiRequestKey.TYPE);

        // The device type must be one the profile manager knows; otherwise INCORRECT_DEVICE_TYPE
        // is thrown with the given value.
        if (!manager.containsDeviceType(devType)) {
        	ErrorCode errorCode = ErrorCode.INCORRECT_DEVICE_TYPE;
        	throw CyberixException.localized(errorCode, devType);
        }
        String descr = request.getStringParam(NbiRequestKey.DESCR);
        NbiParameter[] parameters = request.getParam(NbiRequestKey.ATTR_LIST);
        TechnicalProfile initRule = new TechnicalProfile(profileName, profileDomain, devType);
        initRule.setDescr(descr);
        // validateParams gets a mutable copy of the attribute array, and only the pairs it returns
        // are checked and stored.
        List<StringPair> validated = manager.validateParams(new ArrayList<>(Arrays.asList(parameters)));
        for (StringPair pair : validated) {
            if (pair.getParamOne().equals("ConfigurationTemplate")) {
                UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
                // The full profile list (no search filter) visible to the caller's role is fetched
                // again for each ConfigurationTemplate pair.
                String[] profilesName = profileListCommander.getProfileList(role, null).getName();
                if (profilesName != null && profilesName.length>0) {
                    boolean contains = false;
                    for (String profile : profilesName) {
                        // Entries have the form "name:devType"; for example "office:AP1" gives
                        // name "office" and device type "AP1", which matches a pair value "office"
                        // only when devType is also "AP1".
                        String profileDevType = profile.substring(profile.indexOf(':') + 1);
                        String name = profile.substring(0, profile.indexOf(':'));
                        if (pair.getParamTwo().equals(name) && profileDevType.equals(devType)) {
                            contains = true;
                            break;
                        }
                    }
                    if (contains) {
                        // This continue moves on to the next validated pair, so every
                        // ConfigurationTemplate pair is checked.
                        continue;
                    }
                }
                // Reached when the list is null or empty or no entry matched both name and device
                // type, so the whole request fails and nothing is stored.
                ErrorCode errorCode = ErrorCode.NO_SUCH_AP_PROFILE;
            	throw CyberixException.localized(errorCode, pair.getParamTwo());
            }
        }
        // The profile is stored only after every validated pair has passed the template check.
        initRule.setParams(validated);
        storage.addTechnicalProfile(initRule);
        String clientLogin = request.getStringParam(NbiRequestKey.CLIENT_NAME);
        String clientIP = request.getStringParam(NbiRequestKey.CLIENT_IP);
        // Reached only when storage succeeded; a failed request leaves logs unchanged.
        createLogs(initRule, clientLogin, clientIP);
        return new NbiResponse();
    }

    /**
     * Создать лог для веб интерфейса
     *
     * @param initRule правило
     * @param clientLogin имя пользователя
     * @param clientIP IP пользователя
     */
    private void createLogs(TechnicalProfile initRule, String clientLogin, String clientIP) {
        // Each call replaces the logs field with a new entry recorded as an OK addition under
        // "Init rules".
        logs = new LogsInfo(clientLogin, clientIP, LogsMode.OBJECT, LogsFunction.ADD);
        logs.setName("Init rules");
        logs.setSubDomain(initRule.getDomain());
        logs.setSubName(initRule.getName());
        logs.setSubIndex(String.valueOf(initRule.getId()));
        logs.setResultFlag(LogResultFlag.OK);
        // Parameters are listed one per line, numbered from 1; a pair Key/Value first in the list
        // appears as " - 1) Key=Value".
        StringBuilder sb = new StringBuilder(512);
        int ic = 1;
        sb.append("\n == Parameters ==\n");
        for (StringPair attr:initRule.getParams()) {
            sb.append(" - ");
            sb.append(ic);
            sb.append(") ");
            sb.append(attr.getParamOne());
            sb.append('=');
            sb.append(attr.getParamTwo());
            sb.append('\n');
            ic++;
        }
        logs.setInfo(sb);
    }

    @Override
    public LogsInfo getLogs() {
        return logs;
    }

    /**
     * Получить домен
     *
     * @param request запрос
     * @return код ошибки и домен
     */
    private ErrorCodeWith<String> getDomain(INbiRequest request) throws CyberixException {
        // The domain and role go to DomainUtils.checkDomainR, and the domain is returned paired
        // with the check's response so handle can test isSuccess and pull either the response or
        // the domain.
        String domain = request.getStringParam(NbiRequestKey.DOMAIN);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
        return new ErrorCodeWith<>(domain, check.getResponse());
    }

    /**
     * Получить имя технологического профиля
     *
     * @param request запрос
     * @return имя профиля
     */
    private String getInitRuleName(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.NAME);
        // The pattern accepts 1 to 64 characters, none of them line terminators; null or empty
        // names are rejected.
        if (name == null || !ruleNamePattern.matcher(name).matches()) {
        	ErrorCode errorCode = ErrorCode.INCORRECT_RULE_NAME;
        	throw CyberixException.localized(errorCode, name);
        }
        return name;
    }

    @Override
    public CyberixPair<String, Map<String, String[]>> getEmsNbiRequestParams() {
        return new CyberixPair<>("rereadInitRules", null);
    }
}
