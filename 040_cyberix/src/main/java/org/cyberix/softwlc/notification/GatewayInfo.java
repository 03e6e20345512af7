/*
 * Describes one gateway by name, together with the operations it supports, and serialises as the
 * base JSON plus a gateName key.
 */
package org.cyberix.softwlc.notification;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public final class GatewayInfo extends SupportedOperations {

    public static final String GATE_NAME = "gateName";

    /**
     * Final and set in both constructors, so there is no setter and no no-argument constructor.
     */
    private final String gateName;

    /**
     * gateName is mandatory in the JSON, and getString throws JSONException if it is absent.
     */
    public GatewayInfo(final JSONObject json) {
        super(json);
        this.gateName = json.getString(GATE_NAME);
    }

    /**
     * Both lists go to the base constructor, which rejects null with a NullPointerException, as is
     * done here for gateName.
     */
    public GatewayInfo(@Nonnull String gateName,
                    boolean outgoingSms,
                    boolean outgoingCall,
                    boolean incomingSms,
                    boolean incomingCall,
                    @Nonnull List<String> numbersForIncomingSms,
                    @Nonnull List<String> numbersForIncomingCalls) {
        super(outgoingSms, outgoingCall, incomingSms, incomingCall, numbersForIncomingSms, numbersForIncomingCalls);
        this.gateName = Objects.requireNonNull(gateName, "gateName");
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(GATE_NAME, gateName);
    }

    public String getGateName() {
        return gateName;
    }

}
