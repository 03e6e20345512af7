/*
 * Unchecked error that DaoUtils.assertNotZero throws when an update matches no row.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

public class EntityNotFoundException extends RuntimeException {
    public EntityNotFoundException(String message) {
        super(message);
    }
}
