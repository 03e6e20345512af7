/*
 * Holds a shared MySQL configuration key name; the class cannot be instantiated.
 */
package org.cyberix.softwlc.pcrf.common;

/**
 * Константы для mysql
 *
 *
 */
public final class MysqlConst {
    
    public static final String MAX_POOL_SIZE = "max_pool_size";
    
    private MysqlConst() {}

}
