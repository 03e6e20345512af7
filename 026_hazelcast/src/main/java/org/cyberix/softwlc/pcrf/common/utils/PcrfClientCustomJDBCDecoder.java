package org.cyberix.softwlc.pcrf.common.utils;

import io.vertx.ext.jdbc.impl.actions.SQLValueProvider;
import io.vertx.ext.jdbc.spi.impl.JDBCDecoderImpl;
import io.vertx.jdbcclient.impl.actions.JDBCColumnDescriptor;

import java.sql.SQLException;
import java.time.temporal.Temporal;

/** Row decoder of the pcrf database: date and time columns come as ISO strings. */
public class PcrfClientCustomJDBCDecoder extends JDBCDecoderImpl {

    @Override
    protected Object decodeDateTime(SQLValueProvider valueProvider, JDBCColumnDescriptor descriptor) throws SQLException {
        Object value = super.decodeDateTime(valueProvider, descriptor);
        return value instanceof Temporal ? value.toString() : value;
    }
}
