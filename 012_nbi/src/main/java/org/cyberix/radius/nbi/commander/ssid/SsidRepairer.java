package org.cyberix.radius.nbi.commander.ssid;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Skeleton: PortalStorage holds it; its family (issue nbi-ssid) gives it members when a job needs
 * them.
 */
@Component
@Lazy
public class SsidRepairer {
}
