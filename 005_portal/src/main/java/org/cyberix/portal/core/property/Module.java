package org.cyberix.portal.core.property;

/**
 * Portal modules. Each module keeps its own set of properties per portal, stored under name().
 */
public enum Module {
  ACCESS_LIST,
  ALFA_ID
}
