/*
 * Hazelcast query predicate that keeps user sessions whose auth status equals
 * SessionAuthState.ACCEPTED's number and whose accounting status is null or anything other than 2.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.query.Predicate;

import java.util.Map;

import org.cyberix.softwlc.hazelcast.radius.SessionAuthState;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;

public class OnlyActiveSessionsPredicate implements Predicate<SessionKey, UserSessionValue> {

    @Override
    public boolean apply(Map.Entry<SessionKey, UserSessionValue> e) {
        UserSessionValue val = e.getValue();
        Integer authStatus = val.getAuthStatus();
        Integer acctStatus = val.getAcctStatus();
        // The null check comes first because the Integer comparison unboxes, and null would throw.
        return authStatus != null && authStatus == SessionAuthState.ACCEPTED.getNumber()
                && (acctStatus == null || acctStatus != 2);
    }
}
