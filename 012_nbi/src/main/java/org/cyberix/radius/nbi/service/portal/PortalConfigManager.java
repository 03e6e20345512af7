package org.cyberix.radius.nbi.service.portal;

/**
 * Skeleton: PortalStorage holds the bean portalConfigManager; the portal family (issue
 * nbi-pcrf) gives it members when a job needs them.
 */
public class PortalConfigManager {
}
