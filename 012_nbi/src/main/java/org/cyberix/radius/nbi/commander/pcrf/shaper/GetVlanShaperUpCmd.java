package org.cyberix.radius.nbi.commander.pcrf.shaper;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The VLAN shaper up of the SSID in the AP domain.
 */
@Component
@Lazy
public class GetVlanShaperUpCmd extends VlanShaperCommander {

    public GetVlanShaperUpCmd() {
        super(false, false);
    }
}
