/*
 * Hazelcast map interceptor that logs each get, put and remove at debug level, both before and
 * after the operation. Each intercept method returns null, which tells Hazelcast to keep the value
 * unchanged, so map contents are never altered.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.map.MapInterceptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingMapInterceptor implements MapInterceptor {

    /**
     * Transient, so it is null after the interceptor is serialized to another member and must be
     * created on first use.
     */
    private transient Logger logger = null;

    /**
     * Lazily creates the logger, which also covers a deserialized copy.
     */
    public Logger logger() {
        if (logger == null) {
            logger = LogManager.getLogger(LoggingMapInterceptor.class);
            return logger;
        }
        return logger;
    }

    @Override
    public Object interceptGet(Object value) {
        logger().debug("Get {}", value);
        return null;
    }

    @Override
    public void afterGet(Object value) {
        logger().debug("Get complete {}", value);
    }

    @Override
    public Object interceptPut(Object oldValue, Object newValue) {
        logger().debug("Put {}", newValue);
        return null;
    }

    @Override
    public void afterPut(Object value) {
        logger().debug("Put complete {}", value);
    }

    @Override
    public Object interceptRemove(Object removedValue) {
        logger().debug("Remove {}", removedValue);
        return null;
    }

    @Override
    public void afterRemove(Object value) {
        logger().debug("Remove complete {}", value);
    }
}
