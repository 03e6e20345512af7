/*
 * Reports Hazelcast cluster health to the actuator. It marks the status up and adds the cluster
 * state, the instance name, the local endpoint UUID and one detail map per cluster member.
 */
package org.cyberix.softwlc.papaya.cache

import com.hazelcast.core.HazelcastInstance
import org.springframework.boot.actuate.hazelcast.HazelcastHealthIndicator
import org.springframework.boot.actuate.health.Health
import org.springframework.stereotype.Component

/**
 * The bean name "hazelcastHealthIndicator" makes this indicator take the place of the default one,
 * keeping the health entry under the same key, "hazelcast".
 */
@Component("hazelcastHealthIndicator")
class CustomHazelcastHealthIndicator(hazelcastInstance: HazelcastInstance) :
    HazelcastHealthIndicator(hazelcastInstance) {
    /**
     * This is the same instance that was handed to the superclass constructor.
     */
    val hazelcastInstance: HazelcastInstance = hazelcastInstance

    /**
     * Replaces the parent check entirely, so the status is up whenever these calls return. An
     * exception thrown by Hazelcast propagates, and the actuator base class reports it as down.
     */
    override fun doHealthCheck(builder: Health.Builder) {
        val members = hazelcastInstance.cluster.members
        // Each member becomes a map of strings and flags. localMember is true only for the node
        // running this check, so in a three-node cluster exactly one entry has it set.
        val memberList = members.map { member ->
            mapOf(
                "address" to member.address.toString(),
                "uuid" to member.uuid.toString(),
                "localMember" to member.localMember(),
                "liteMember" to member.isLiteMember,
                "memberVersion" to member.version.toString(),
            )
        }.toList()

        builder.up()
            .withDetail("state", hazelcastInstance.cluster.clusterState.name)
            .withDetail("name", hazelcastInstance.name)
            .withDetail("uuid", hazelcastInstance.localEndpoint.uuid)
            .withDetail("members", memberList)
    }
}
