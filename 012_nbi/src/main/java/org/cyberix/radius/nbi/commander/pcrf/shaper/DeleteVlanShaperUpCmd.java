package org.cyberix.radius.nbi.commander.pcrf.shaper;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deletes the VLAN shaper up of the SSID in the AP domain.
 */
@Component
@Lazy
public class DeleteVlanShaperUpCmd extends VlanShaperCommander {

    public DeleteVlanShaperUpCmd() {
        super(false, true);
    }
}
