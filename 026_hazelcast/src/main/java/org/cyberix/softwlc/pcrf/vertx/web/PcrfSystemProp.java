/*
 * Lowercase key names for system, memory, Java, Vert.x and Hazelcast cluster properties; name()
 * gives each key's text exactly, underscores included.
 */
package org.cyberix.softwlc.pcrf.vertx.web;

public enum PcrfSystemProp {

    time,
    default_timezone,
    date_time,
    java_memmory,
    used,
    free,
    total,
    max,
    java,
    vendor,
    title,
    version,
    system,
    cpu,
    vertx,
    clustered,
    hazelcast,
    cluster,
    members,
    local,
    state,
    ip,
    group,
    name,
    maps,
    map_id,
    map_size;

}
