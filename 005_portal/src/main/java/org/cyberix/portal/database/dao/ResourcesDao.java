package org.cyberix.portal.database.dao;

/**
 * Access to portal resources. Its callers only hand it on, so it has no operations yet.
 */
public class ResourcesDao {
}
