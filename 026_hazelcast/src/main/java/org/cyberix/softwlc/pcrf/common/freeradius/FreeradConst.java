package org.cyberix.softwlc.pcrf.common.freeradius;

/** Tables and columns of the FreeRADIUS (radius) database that the PCRF writes and reads. */
public final class FreeradConst {

    private FreeradConst() {
    }

    /** Columns of radacct; max is the length of a text column (0 for the others). */
    public enum AcctFields {
        radacctid(0), acctsessionid(64), acctuniqueid(32), username(64), domain(128), groupname(64), realm(64),
        nasipaddress(15), nasportid(32), nasporttype(32), acctstarttime(0), acctupdatetime(0), acctstoptime(0),
        acctinterval(0), acctsessiontime(0), acctauthentic(32), connectinfo_start(50), connectinfo_stop(50),
        acctinputoctets(0), acctoutputoctets(0), calledstationid(50), callingstationid(50),
        acctterminatecause(32), servicetype(32), framedprotocol(32), framedipaddress(15), acctstartdelay(0),
        acctstopdelay(0), xascendsessionsvrkey(10), acctapdomain(128), acctapid(64), acctssid(64),
        acctl2interface(64), security(0), ssidtype(0), inputbytesdrop(0), inputpacketsdrop(0),
        outputbytesdrop(0), outputpacketsdrop(0), outputpacketlost(0);

        public final int max;

        AcctFields(int max) {
            this.max = max;
        }

        public int getMax() {
            return max;
        }
    }

    public enum RadFields { username, domain, attribute, value }

    public enum RadGroupFields { username, userdomain, groupname, groupdomain }

    public enum RadTables { radreply, radusergroup, radgroupreply }

    /** Values of Cyberix-User-Category that mark a BRAS subscriber. */
    public enum UserCategory { bras, voucher_bras }
}
