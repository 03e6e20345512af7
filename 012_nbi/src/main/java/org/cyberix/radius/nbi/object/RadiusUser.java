package org.cyberix.radius.nbi.object;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.object.response.NbiNameDomainPriority;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.tools.Convert;

/**
 * A RADIUS user (radius DB): attributes in radcheck/radreply/radcommon under username and the
 * (reversed) domain, statistics in radstat, tariffs as radusergroup links.
 */
public class RadiusUser extends RadiusNameElement {
    /** Indexed scenario attributes of a portal tariff, e.g. Cyberix-State-On-2. */
    private static final Pattern SCENARIO_ATTR = Pattern.compile("^Cyberix-State-.+-\\d+$", Pattern.CASE_INSENSITIVE);
    private static final String[] LIMIT_ATTRS = {NbiCons.RAD_ATTR_CYBERIX_TRAFFIC_LIMIT,
            NbiCons.RAD_ATTR_CYBERIX_WORK_TIME_LIMIT, NbiCons.RAD_ATTR_CYBERIX_USER_STATE,
            NbiCons.RAD_ATTR_CYBERIX_STATE_BEGIN_DATE};

    private RadiusTariff tariff;
    private final List<NbiNameDomainPriority> userGroupLinks = new ArrayList<>();

    public RadiusUser(String name, String domain) {
        super(name, domain);
    }

    @Override
    public String getCheckTable() {
        return "radcheck";
    }

    @Override
    public String getReplyTable() {
        return "radreply";
    }

    @Override
    public String getCommonTable() {
        return "radcommon";
    }

    @Override
    public String getDBField() {
        return "username";
    }

    @Override
    public boolean hasRadstat() {
        return true;
    }

    public RadiusTariff getTariff() {
        return tariff;
    }

    public void setTariff(RadiusTariff tariff) {
        this.tariff = tariff;
    }

    /** Adds a radusergroup link (tariff group, its domain, priority). */
    public void addUserGroupLink(String groupName, String groupDomain, int priority) {
        userGroupLinks.add(new NbiNameDomainPriority(groupName, groupDomain, priority));
    }

    /** The link with the smallest priority number, which RADIUS applies first; null without links. */
    public NbiNameDomainPriority getHighPriorityLink() {
        return userGroupLinks.stream().min(Comparator.comparingInt(NbiNameDomainPriority::getPriority)).orElse(null);
    }

    /** Drops the traffic/work-time limits and the scenario state of a portal tariff. */
    public void removeCyberixLimitParams() {
        for (String attr : LIMIT_ATTRS) {
            removeAttr(attr);
        }
    }

    /** Drops the indexed scenario attributes (Cyberix-State-...-N) of a portal tariff. */
    public void removeScenarioParams() {
        getAttrList().removeIf(a -> a.getName() != null && SCENARIO_ATTR.matcher(a.getName()).matches());
    }

    /**
     * Sets Cyberix-User-Expires (Unix seconds) to the creation date plus the validity period in
     * minutes, when the user has a validity period.
     */
    public void updateExpiresAttribute() {
        RadiusAttrObj period = getAttr(NbiCons.RAD_ATTR_VALIDITY_PERIOD);
        if (period == null || period.getValue() == null || period.getValue().isEmpty()) {
            return;
        }
        Date start = new Date();
        RadiusAttrObj created = getAttr(NbiCons.RAD_ATTR_USER_CREATE_DATE);
        if (created != null && created.getValue() != null) {
            try {
                start = Convert.parseEuroDateTime(created.getValue());
            } catch (ParseException e) {
                // an unreadable creation date counts from now
            }
        }
        long expires = start.getTime() + TimeUnit.MINUTES.toMillis(Long.parseLong(period.getValue().trim()));
        removeAttr(NbiCons.RAD_ATTR_USER_EXPIRES);
        addAttr(new RadiusAttrObj(RadiusAttr.getExpires(), RadiusOper.OP8.getOp(), Long.toString(expires / 1000)));
    }
}
