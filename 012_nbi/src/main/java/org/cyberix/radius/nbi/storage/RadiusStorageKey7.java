/*
 * Immutable user and domain pair; equals and hashCode cover both components.
 */
package org.cyberix.radius.nbi.storage;

record RadiusStorageKey7(String user, String domain) {
}
