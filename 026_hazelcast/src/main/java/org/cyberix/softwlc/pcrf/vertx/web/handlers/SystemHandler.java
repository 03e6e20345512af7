/*
 * Answers an HTTP request with a JSON status report built from live values read on every call. The
 * handle method first sets a success status and then fills a data object with the results of
 * several private helpers for time, heap, the Java runtime, CPU, Vert.x and Hazelcast, before
 * writing the encoded JSON. The only state kept between requests is the Vert.x instance, which is
 * read only to report whether it is clustered. The Hazelcast section comes from the first
 * Hazelcast instance running in this JVM.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handlers;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.stream.Collectors;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.web.PcrfSystemProp;
import org.cyberix.softwlc.pcrf.vertx.web.PcrfWebConst;

/**
 * Builds a one-shot status report with version, time, JVM memory, CPU, Vert.x and Hazelcast
 * details. Each request reads live values.
 */
public class SystemHandler implements Handler<RoutingContext> {
    /**
     * Held only so that getVertxx can report whether this Vert.x instance runs clustered.
     */
    private final Vertx vertx;

    public SystemHandler(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public void handle(RoutingContext event) {
        // All helpers run before anything is written, so if one of them throws, the exception
        // leaves the handler before any header or body is sent.
        HttpServerResponse response = event.response();
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
        // The version comes from the manifest of the package holding this class, and it is null
        // when the manifest does not declare one.
        reply.put(JsonMsgLabel.data.name(), new JsonObject()
                .put(PcrfSystemProp.version.name(), this.getClass().getPackage().getImplementationVersion())
                .put(PcrfSystemProp.time.name(), getTime())
                .put(PcrfSystemProp.java_memmory.name(), getMemory())
                .put(PcrfSystemProp.java.name(), getJava())
                .put(PcrfSystemProp.system.name(), getSystem())
                .put(PcrfSystemProp.vertx.name(), getVertxx())
                .put(PcrfSystemProp.hazelcast.name(), getHazelcast())
        );
        response
                .putHeader(HttpHeaders.CONTENT_TYPE, PcrfWebConst.APPLICATION_JSON_UTF8)
                .end(reply.encode());
    }

    private JsonObject getMemory(){
        // Each figure is read from the runtime at the moment it is put, so used plus free can
        // differ slightly from total. Integer division truncates each value, so a heap of 3.9
        // units of PcrfWebConst.MB is reported as 3.
        Runtime runtime = Runtime.getRuntime();
        return new JsonObject()
                .put("used", (runtime.totalMemory() - runtime.freeMemory())  / PcrfWebConst.MB)
                .put("free", runtime.freeMemory()  / PcrfWebConst.MB)
                .put("total", runtime.totalMemory()  / PcrfWebConst.MB)
                .put("max", runtime.maxMemory()  / PcrfWebConst.MB)
                ;
    }

    private JsonObject getTime(){
        // The date and time come from ZonedDateTime.now() in the system default zone, so its
        // offset matches the timezone id reported beside it.
        return new JsonObject()
                .put(PcrfSystemProp.default_timezone.name(),ZoneId.systemDefault().getId())
                .put(PcrfSystemProp.date_time.name(), ZonedDateTime.now().toString())
                ;
    }

    private JsonObject getJava(){
        // The vendor, title and version are read from the java.lang package, so any of them may be
        // null when the runtime does not supply that value.
        return new JsonObject()
                .put(PcrfSystemProp.vendor.name(), Runtime.class.getPackage().getImplementationVendor())
                .put(PcrfSystemProp.title.name(), Runtime.class.getPackage().getImplementationTitle())
                .put(PcrfSystemProp.version.name(), Runtime.class.getPackage().getImplementationVersion())
                ;
    }

    private JsonObject getSystem(){
        return new JsonObject()
                .put(PcrfSystemProp.cpu.name(), Runtime.getRuntime().availableProcessors())
                ;
    }

    private JsonObject getVertxx(){
        return new JsonObject()
                .put(PcrfSystemProp.clustered.name(), this.vertx.isClustered())
                ;
    }

    private JsonObject getClusterName(HazelcastInstance hazelcast) {
        return new JsonObject()
                .put(PcrfSystemProp.name.name(), hazelcast.getConfig().getClusterName());
    }

    /**
     * The members object is built from a HashMap, so host keys appear in no set order. The cluster
     * state is reported by its enum name.
     */
    private JsonObject getHazelCluster(HazelcastInstance hazelcast){
        JsonObject members = new JsonObject();
        // Members are keyed by host only. Two members on the same host with different ports share
        // one entry, which keeps the local member if it is one of them.
        hazelcast
                .getCluster()
                .getMembers()
                .stream()
                .collect(Collectors.toMap(m -> m.getAddress().getHost(),
                        m -> new JsonObject()
                                .put(PcrfSystemProp.local.name(), m.localMember()),
                        (a, b) -> a.getBoolean(PcrfSystemProp.local.name()) ? a : b
                ))
                .forEach(members::put);
        return new JsonObject()
                .put(PcrfSystemProp.state.name(), hazelcast.getCluster().getClusterState().name())
                .put(PcrfSystemProp.members.name(), members)
                ;
    }

    private JsonObject getHazelcast(){
        // Uses whichever Hazelcast instance the iterator gives first. If no instance is running,
        // next() throws NoSuchElementException and the whole request fails.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();

        // The cluster name goes under the group key, beside the member and state details under
        // cluster.
        return new JsonObject()
                .put(PcrfSystemProp.cluster.name(), getHazelCluster(hazelcast))
                .put(PcrfSystemProp.group.name(), getClusterName(hazelcast))
                ;
    }

}
