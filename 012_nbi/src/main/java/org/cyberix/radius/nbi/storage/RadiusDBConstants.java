/*
 * Groups the column names of the radius tables (accounting, attribute rows, user groups, NAS and
 * NAS properties) as nested enums whose constant names are the column names. MysqlFunction wraps
 * SQL text in an aggregate or rounding call, and CrudType names the four kinds of data operation.
 */
package org.cyberix.radius.nbi.storage;

/**
 * Column names of the radius database tables and the SQL functions the statistics use.
 */
public interface RadiusDBConstants {

    enum Radacct {
        radacctid, acctsessionid, acctuniqueid, username, groupname, realm, domain, nasipaddress, nasportid,
        nasporttype, acctstarttime, acctstoptime, acctsessiontime, acctauthentic, connectinfo_start,
        connectinfo_stop, acctinputoctets, acctoutputoctets, calledstationid, callingstationid,
        acctterminatecause, servicetype, framedprotocol, framedipaddress, acctstartdelay, acctstopdelay,
        xascendsessionsvrkey, acctapdomain, acctapid, acctssid, ssidtype, inputbytesdrop, inputpacketsdrop,
        outputbytesdrop, outputpacketsdrop, outputpacketlost
    }

    enum RadiusField {
        attribute, op, value
    }

    enum Radusergroup {
        username, userdomain, groupname, groupdomain, priority
    }

    enum Nas {
        id, nasname, shortname, secret, description, domain
    }

    enum NasProps {
        pid, param_name, param_value
    }

    enum MysqlFunction {
        AVG, MAX, MIN, ROUND, SUM;

        /**
         * Puts the expression text in unchanged, so SUM with "acctinputoctets" gives
         * "SUM(acctinputoctets)". Nothing is quoted or checked, so the expression must already be
         * valid SQL.
         */
        public String getSql(String expression) {
            return name() + "(" + expression + ")";
        }
    }

    enum CrudType {
        CREATE, READ, UPDATE, DELETE
    }
}
