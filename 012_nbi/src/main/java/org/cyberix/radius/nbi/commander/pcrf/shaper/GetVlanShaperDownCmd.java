package org.cyberix.radius.nbi.commander.pcrf.shaper;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The VLAN shaper down of the SSID in the AP domain.
 */
@Component
@Lazy
public class GetVlanShaperDownCmd extends VlanShaperCommander {

    public GetVlanShaperDownCmd() {
        super(true, false);
    }
}
