package org.cyberix.softwlc.pcrf.common.database;

/** Names of the PCRF's Hazelcast maps and lists and of their tables. */
public enum PcrfDatabase {
    sessions, subnets, services, periodic
}
