/*
 * Answers a cached BRAS service list request. It reads the service change counter first and, when
 * the caller's HASH matches it, returns the counter alone. Otherwise it loads the service users of
 * each of the caller's domains over one pooled connection, merges them by name@domain, and
 * converts each into a name, a domain and an attribute array. The connection is borrowed before
 * the loop and returned in a finally block, so an exception from the storage still gives it back
 * to the pool.
 */
package org.cyberix.radius.nbi.commander.service;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiAttrArray;
import org.cyberix.radius.nbi.object.response.service.NbiBrasService;
import org.cyberix.radius.nbi.object.response.service.NbiCodeServicesHashResponse;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.storage.ServiceStorageMySql;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The BRAS services of the caller's domains with their attributes, and the change counter of the
 * service table (RetrieveBRASServiceListCached); when HASH equals that counter the caller's copy is
 * current and no services are sent.
 */
@Component
@Lazy
public class RetrieveServiceListCachedCommander extends SimpleCommander<NbiCodeServicesHashResponse> {
    @Autowired
    private RadiusStorage radiusStorage;
    @Autowired
    private ServiceStorageMySql serviceStorage;
    @Autowired
    @Qualifier("radiusPool")
    private ConnectionPool radiusPool;

    @Override
    public NbiCodeServicesHashResponse handle(INbiRequest request) throws CyberixException {
        NbiCodeServicesHashResponse response = new NbiCodeServicesHashResponse();
        // The counter is set on the response before the branch, so both the short and the full
        // reply carry the value the caller should send back as HASH next time.
        Integer hash = radiusStorage.getServicesHash();
        response.setHash(hash);
        // A null counter never matches, so the full list is sent. The comparison uses
        // Integer.equals, so a HASH value of any other type never counts as a match.
        if (hash != null && hash.equals(request.getParam(INbiRequest.NbiRequestKey.HASH))) {
            return response;
        }
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        Map<String, RadiusUser> services = new LinkedHashMap<>();
        Connection connection = radiusPool.getConnection();
        try {
            // the storage filters by domain only for a given domain: one query per domain of the caller
            for (String domain : role.isSuperuser() ? Collections.singletonList((String) null) : role.getDomains()) {
                for (RadiusUser service : serviceStorage.getServiceUsers(connection, role, null,
                        domain == null ? null : new RadiusUser(null, "." + domain), true)) {
                    // putIfAbsent keeps the first copy when two domain queries return the same
                    // name@domain, and the LinkedHashMap keeps the order of the queries.
                    services.putIfAbsent(service.getName() + "@" + service.getDomain(), service);
                }
            }
        } finally {
            radiusPool.returnConnection(connection);
        }
        List<NbiBrasService> result = new ArrayList<>();
        for (RadiusUser service : services.values()) {
            NbiBrasService item = new NbiBrasService();
            item.setName(service.getName());
            item.setDomain(service.getDomain());
            NbiAttrArray attributes = new NbiAttrArray();
            for (RadiusAttrObj attribute : service.getAttrList()) {
                attributes.addAttr(new NbiAttr(attribute.getName(), attribute.getOp(), attribute.getValue()));
            }
            item.setAttributes(attributes);
            result.add(item);
        }
        response.setServices(result.toArray(new NbiBrasService[0]));
        return response;
    }
}
