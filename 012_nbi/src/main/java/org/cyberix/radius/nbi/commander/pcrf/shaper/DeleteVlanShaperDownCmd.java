package org.cyberix.radius.nbi.commander.pcrf.shaper;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deletes the VLAN shaper down of the SSID in the AP domain.
 */
@Component
@Lazy
public class DeleteVlanShaperDownCmd extends VlanShaperCommander {

    public DeleteVlanShaperDownCmd() {
        super(true, true);
    }
}
