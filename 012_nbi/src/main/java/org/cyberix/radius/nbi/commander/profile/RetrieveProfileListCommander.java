/*
 * Lists wireless profile names from the EMS over HTTP. handle reads the search text and caller
 * role and returns the list in a response, and getProfileList does the work: it builds POST
 * parameters from the role, adds an escaped regex for a non-empty search, sends
 * "getWirelessProfileList" and parses the XML-like reply. A missing code element, or a code other
 * than "0", becomes an exception. Otherwise every profile element whose content fits the allowed
 * pattern is returned, in reply order.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiNameArray;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RetrieveProfileListCommander extends SimpleCommander<NbiCodeNameResponse>{

    @Autowired
    protected NbiHttpSender httpSender;

    @Override
    public NbiCodeNameResponse handle(INbiRequest request) throws CyberixException {
        if (request == null) throw new SystemErrorException("No request params!");
        String search = request.getStringParam(NbiRequestKey.SEARCH);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        NbiNameArray list = getProfileList(role, search);
        NbiCodeNameResponse resp = new NbiCodeNameResponse();
        resp.setResponse(list);
        return resp;
    }

    public NbiNameArray getProfileList(UserDetails role, String search) throws CyberixException{
        Map<String, String[]> paramMap = new HashMap<>();
        // Superusers are marked with superuser=true, and no domain filter is sent; other roles
        // send their own domain array instead.
        if (role.isSuperuser()) {
            paramMap.put("superuser",new String[]{"true"});
        } else {
            paramMap.put("domain", role.getRoleDomainArray());
        }
        if (search != null && !search.isEmpty()) {
            // Regex metacharacters are escaped and the text is wrapped in .* for a substring match, so "ap.1"
            // becomes ".*ap\.1.*".
            search = search.replaceAll("[\\\\.^$|?*+()\\[\\]{}]", "\\\\$0");
            search = ".*" + search + ".*";
            paramMap.put("search", new String[]{search});
        }
        String response = httpSender.sendPost("getWirelessProfileList", paramMap);
        // Проверяем код возврата
        String errorCode = Convert.findPattern(response, "<code>.*</code>");
        // A reply without a code element throws UNKNOWN_EMS_RESPONSE carrying the raw reply.
        if (errorCode == null)
        	throw new CyberixException(ErrorCode.UNKNOWN_EMS_RESPONSE, new Object[]{response});
        // Strips both tags, so "<code>0</code>" becomes "0".
        errorCode = errorCode.replaceAll("<[/]{0,1}code>","");
        // В случае ошибки бросаем исключение с сообщением EMS
        if (!errorCode.equals("0")) {
        	// The message may be absent, in which case EMS_ERROR is raised with a null message
        	// argument.
        	String errorMessage = Convert.findPattern(response, "<msg>.*</msg>");
        	if (errorMessage != null) {
        		errorMessage = errorMessage.replaceAll("<[/]{0,1}msg>","");
        	}
        	ErrorCode code = ErrorCode.EMS_ERROR;
        	throw CyberixException.localized(code, errorMessage);
        }
        // Only contents of 1 to 40 characters from the listed class are collected; other profile
        // elements are skipped. For example "<profile>office:AP1</profile>" adds "office:AP1".
        Pattern pattern = Pattern.compile("<profile>([A-Za-z0-9-_:\\.]{1,40})</profile>");
        Matcher matcher = pattern.matcher(response);
        NbiNameArray list = new NbiNameArray();
        while (matcher.find()) {
            list.addName(matcher.group().replaceAll("<[/]{0,1}profile>",""));
        }

        return list;
    }
}
