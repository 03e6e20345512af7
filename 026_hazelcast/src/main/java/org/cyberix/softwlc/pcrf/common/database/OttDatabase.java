package org.cyberix.softwlc.pcrf.common.database;

/** Tables of the OTT database that the PCRF reads. */
public enum OttDatabase {
    xauth
}
