package org.cyberix.portal.database.dao;

/**
 * Access to translations bound to resources. Its callers only hand it on, so it has no operations yet.
 */
public class ResourceLinksDao {
}
