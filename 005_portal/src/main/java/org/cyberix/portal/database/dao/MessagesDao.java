package org.cyberix.portal.database.dao;

/**
 * Access to portal messages. Its callers only hand it on, so it has no operations yet.
 */
public class MessagesDao {
}
