/*
 * Checks that the caller may use DOMAIN, posts the domain to the EMS policy-list endpoint, and
 * validates the reply's code element before returning the names found in its policy elements. A
 * missing code element raises UNKNOWN_EMS_RESPONSE. A code other than 0 raises EMS_ERROR with the
 * msg text. Only a code of 0 leads to the name parsing.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiNameArray;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Lists the wireless policies the EMS holds for a domain (RetrievePolicyMapList).
 */
@Component
@Lazy
public class RetrievePolicyListCommander extends SimpleCommander<NbiCodeNameResponse> {
    /**
     * Accepts policy names of 1 to 40 letters, digits, '-', '_', ':' or '.'. A policy element
     * whose text falls outside this set is skipped without any error.
     */
    private static final Pattern POLICY = Pattern.compile("<policy>([A-Za-z0-9-_:\\.]{1,40})</policy>");

    @Autowired
    protected NbiHttpSender httpSender;

    @Override
    public NbiCodeNameResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, role, true, false);
        // The domain check reports by response code rather than by exception. Any non-success code
        // is passed back wrapped in this commander's response type.
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiCodeNameResponse(check.getResponse());
        }
        Map<String, String[]> params = new HashMap<>();
        params.put("domain", new String[] {domain});
        String reply = httpSender.sendPost(NbiCons.GET_POLICY_LIST, params);
        // With a single code element the match is that whole element, and the next check strips
        // its tags; for example, "<code>0</code>" becomes "0".
        String code = Convert.findPattern(reply, "<code>.*</code>");
        if (code == null) {
            throw new CyberixException(ErrorCode.UNKNOWN_EMS_RESPONSE, reply);
        }
        if (!"0".equals(code.replaceAll("<[/]?code>", ""))) {
            String message = Convert.findPattern(reply, "<msg>.*</msg>");
            // A reply without a msg element still raises EMS_ERROR, with a null message instead of
            // failing on the missing text.
            throw CyberixException.localized(ErrorCode.EMS_ERROR, message == null ? null : message.replaceAll("<[/]?msg>", ""));
        }
        NbiNameArray names = new NbiNameArray();
        Matcher matcher = POLICY.matcher(reply);
        while (matcher.find()) {
            names.addName(matcher.group(1));
        }
        NbiCodeNameResponse response = new NbiCodeNameResponse();
        response.setResponse(names);
        return response;
    }
}
