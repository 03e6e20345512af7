package org.cyberix.portal.core.resource;

/**
 * Names under which a portal links its resources.
 */
public enum LinkName {
  PROMO_START_IMAGE,
  PROMO_FINAL_IMAGE
}
