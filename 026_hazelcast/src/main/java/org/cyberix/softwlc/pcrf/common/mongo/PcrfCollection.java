package org.cyberix.softwlc.pcrf.common.mongo;

/** Collections of the PCRF Mongo database. */
public enum PcrfCollection {
    leases, shapers, subnets,
    /** The apps lists the NBI keeps ({name, domain, apps}), read by AppsVerticle. */
    apps,
    /** The MAC entries of MAC authorization, kept by the NBI and the PCRF (MacStore). */
    macs
}
