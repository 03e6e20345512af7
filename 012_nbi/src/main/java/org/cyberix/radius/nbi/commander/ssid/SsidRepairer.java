package org.cyberix.radius.nbi.commander.ssid;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The SSID repairer that PortalStorage holds; it has no members.
 */
@Component
@Lazy
public class SsidRepairer {
}
