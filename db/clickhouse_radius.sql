-- pcrf: the ClickHouse copy of radacct that AcctDbStoreVerticle writes when
-- accounting.options.use_clickhouse is set (section "clickhouse", database radius).
CREATE DATABASE IF NOT EXISTS radius;
CREATE TABLE IF NOT EXISTS radius.radacct (
    acctsessionid String, acctuniqueid String, username String, domain String, realm String,
    nasipaddress String, nasportid String, nasporttype String,
    acctstarttime DateTime, acctupdatetime DateTime, acctstoptime DateTime,
    acctinterval UInt32, acctsessiontime UInt64, acctauthentic String,
    connectinfo_start String, connectinfo_stop String, acctinputoctets UInt64, acctoutputoctets UInt64,
    calledstationid String, callingstationid String, acctterminatecause String, servicetype String,
    framedprotocol String, framedipaddress String, acctstartdelay UInt32, acctstopdelay UInt32,
    acctapdomain String, acctapid String, acctssid String, acctl2interface String, security Int64, ssidtype Int64,
    inputbytesdrop UInt64, inputpacketsdrop UInt64, outputbytesdrop UInt64, outputpacketsdrop UInt64, outputpacketlost UInt64
) ENGINE = MergeTree() PARTITION BY toYYYYMM(acctstoptime) ORDER BY (acctstoptime, username);
