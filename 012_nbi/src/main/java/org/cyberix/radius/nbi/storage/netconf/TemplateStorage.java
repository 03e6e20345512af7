/*
 * Answers domain-dependency checks and removals for NETCONF templates. It posts the domain, as the
 * single value of a "domain" parameter, to one of two northbound endpoints through the HTTP
 * sender. One endpoint replies with text holding the names of the domain's templates, and the
 * other removes them. The bean is created lazily.
 */
package org.cyberix.radius.nbi.storage.netconf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The NETCONF templates the EMS keeps per domain, reached through the EMS northbound.
 */
@Component
@Lazy
public class TemplateStorage implements DomainAwareStorage {
    /**
     * The reluctant group takes each <template>…</template> pair on its own instead of one span
     * from the first opening tag to the last closing tag. Since the dot excludes line breaks, a
     * name that spans lines is not matched.
     */
    private static final Pattern TEMPLATE = Pattern.compile("<template>(.*?)</template>");

    @Autowired
    private NbiHttpSender httpSender;

    private Map<String, String[]> domainParam(String domain) {
        return Collections.singletonMap("domain", new String[] {domain});
    }

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        // Gives one description per template element found in the reply, and an empty list when
        // the reply has none, which callers read as the domain being unused.
        List<String> result = new ArrayList<>();
        Matcher matcher = TEMPLATE.matcher(httpSender.sendPost(NbiCons.getNetconfTemplatesByDomain, domainParam(domain)));
        while (matcher.find()) {
            result.add("Netconf template='" + matcher.group(1) + "'");
        }
        return result;
    }

    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        httpSender.sendPost(NbiCons.removeNetconfTemplatesByDomain, domainParam(domain));
    }
}
