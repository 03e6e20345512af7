/*
 * Builds the Hazelcast `Config` bean: four named maps share one binary, LRU, no-backup template,
 * and each takes its time-to-live from discovery or OpenID settings. Port settings apply on every
 * run, and multicast-style auto-detection joining is always switched off. When replication is
 * enabled, the config also gets a fixed cluster name, TCP/IP joining, an optional public address,
 * interface binding chosen by mode, and the configured members, whose hostnames are resolved to
 * IPs first. Resolution and lookup failures are only logged, so the bean is still returned,
 * possibly with fewer interfaces or members.
 */
package org.cyberix.softwlc.papaya.cache

import com.google.common.net.InetAddresses
import com.hazelcast.config.Config
import com.hazelcast.config.EvictionPolicy
import com.hazelcast.config.InMemoryFormat
import com.hazelcast.config.MapConfig
import com.hazelcast.internal.util.AddressUtil
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.papaya.discovery.configuration.DiscoveryConfiguration
import org.cyberix.softwlc.papaya.openid.configuration.OpenIdConfiguration
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration

@Configuration
class HazelcastConfiguration {

    @Autowired
    lateinit var hazelcastProperties: HazelcastProperties

    @Autowired
    lateinit var discoveryConfiguration: DiscoveryConfiguration

    @Autowired
    lateinit var openIdConfiguration: OpenIdConfiguration

    private val logger: Logger = LogManager.getLogger(HazelcastConfiguration::class.java)

    @Bean
    fun hazelcastConfig(): Config {

        val config = Config()

        logger.info("Adding map configuration to hazelcast")
        // Each helper builds a fresh `MapConfig` from `getCommonMapConfig`, so changing one map's
        // TTL or name never affects the others; Hazelcast matches these configs to maps by the
        // names set in the helpers.
        config.addMapConfig(discoveryMapConfig())
        config.addMapConfig(openIdConfigurationMapConfig())
        config.addMapConfig(openIdAuthorizationMapConfig())
        config.addMapConfig(otpAuthorizationMapConfig())
        // These three port settings apply whether or not replication is on. With auto-increment,
        // the member tries up to `portCount` ports starting at `port`, for example 5701 with a
        // count of 3 tries 5701 to 5703.
        config.networkConfig.port = hazelcastProperties.port
        config.networkConfig.portCount = hazelcastProperties.portCount
        config.networkConfig.isPortAutoIncrement = hazelcastProperties.portAutoIncrement

        // Disabling join auto detection
        config.networkConfig.join.autoDetectionConfig.isEnabled = false

        if (hazelcastProperties.replicationEnabled) {
            // The cluster name is set only in replicated mode; otherwise Hazelcast keeps its
            // default name.
            config.clusterName = "papaya-cluster"

            logger.info("Hazelcast replication is enabled")

            config.networkConfig.join.tcpIpConfig.isEnabled = true

            // Setting public address, only if it's presented in configuration
            hazelcastProperties.publicAddress.let {
                if (it.isNotBlank()) {
                    logger.info("Setting hazelcast public address: $it")
                    config.networkConfig.publicAddress = it
                } else {
                    logger.info("Public Hazelcast address is not set.")
                }
            }

            // Binding to network interface
            logger.info("Binding method used is ${hazelcastProperties.interfaceBindingMethod}")
            // Interface restriction is switched on before the mode-specific method adds addresses.
            // A mode whose lookup fails therefore leaves it enabled with whatever addresses, if
            // any, were added.
            config.networkConfig.interfaces.isEnabled = true

            when (hazelcastProperties.interfaceBindingMethod) {
                InterfaceBindingMode.IP_ADDRESS -> {
                    addInterfaceFromIp(config)
                }

                InterfaceBindingMode.HOSTNAME -> {
                    addInterfaceFromHostname(config)
                }

                InterfaceBindingMode.BIND_TO_ALL -> {
                    addAllInterfacesFromInterfaceList(config)
                }
            }

            logger.info("Binding configuration finished")

            // Members are added through the `addMember` extension below, so hostnames become IP
            // addresses before they reach the TCP/IP join list.
            for (member in hazelcastProperties.servers) {
                config.addMember(member)
            }
        }

        return config
    }

    fun Config.addMember(member: String) {

        val memberHolder = AddressUtil.getAddressHolder(member)
        val memberAddress = memberHolder.address
        val memberPort = memberHolder.port

        // Guava accepts IPv4 and IPv6 literals here, so hostnames go to the resolving branch.
        if (InetAddresses.isInetAddress(memberAddress)) {
            this.networkConfig.join.tcpIpConfig.addMember(member)
        } else {
            runCatching { InetAddress.getByName(memberAddress) }
                .onSuccess { hostAddress ->
                    hostAddress.hostAddress?.let { address ->
                        this.networkConfig.join.tcpIpConfig.addMember(address + if (memberPort > 0) ":$memberPort" else "")
                    } ?: logger.error("Member IP Address undefined: $member")
                }
                .onFailure { logger.error("Error resolving member host $member. Details: ${it.message}") }
        }
    }

    fun addInterfaceFromIp(config: Config) {

        config.networkConfig.interfaces.addInterface(hazelcastProperties.interfaceIp)
    }

    fun addInterfaceFromHostname(config: Config) {

        // A null `hostName` adds no interface and only logs the error.
        hazelcastProperties.hostName?.let {
            logger.info("Current hostname is $it")

            // `getByName` yields a single address, so only that one IP is bound even if the host
            // has several.
            runCatching { InetAddress.getByName(it) }
                .onSuccess { hostAddress ->
                    logger.info("Hostname resolved $hostAddress")
                    hostAddress.hostAddress?.let { ip ->
                        config.networkConfig.interfaces.addInterface(ip)
                    } ?: logger.error("Hostname $hostAddress doesn't contains an IP Address. Can't bind to network interface.")
                }
                .onFailure { logger.error("Hostname can't be resolved due to: ${it.message}") }
        } ?: logger.error("HOSTNAME environment variable is undefined.")
    }

    /**
     * Adds every address reported by every network interface the OS lists. If the enumeration
     * throws, nothing is added and the failure is logged.
     */
    fun addAllInterfacesFromInterfaceList(config: Config) {

        runCatching { NetworkInterface.getNetworkInterfaces() }
            .onSuccess { interfaces: Enumeration<NetworkInterface> ->
                for (networkInterface in interfaces) {
                    networkInterface?.let {
                        for (inetAddress in networkInterface.inetAddresses) {
                            inetAddress?.let {
                                inetAddress.hostAddress?.let { ip ->
                                    config.networkConfig.interfaces.addInterface(ip)
                                }
                            } ?: logger.error("Inet Address $inetAddress has no IP Address.")
                        }
                    }
                            ?: logger.error("Network interface is null. Check machine configuration.")
                }
            }
            .onFailure { logger.error("Can't get network interfaces on this machine! Details: ${it.message}") }

        // Runs after both success and failure, so the log shows the final interface list, which
        // may be empty.
        logger.info("Bound to interfaces: ${config.networkConfig.interfaces.interfaces}")
    }

    fun discoveryMapConfig(): MapConfig {
        logger.info("Discovery map ttl is ${discoveryConfiguration.cacheTtlSeconds}")
        return getCommonMapConfig().also {
            it.timeToLiveSeconds = discoveryConfiguration.cacheTtlSeconds
            it.name = "discovery"
        }
    }

    fun openIdConfigurationMapConfig(): MapConfig {
        logger.info("OpenID conf Map ttl is ${openIdConfiguration.configCacheTtlSeconds}")
        return getCommonMapConfig().also {
            it.timeToLiveSeconds = openIdConfiguration.configCacheTtlSeconds
            it.name = "openid-configuration"
        }
    }

    fun openIdAuthorizationMapConfig(): MapConfig {
        logger.info("OpenID auth Map ttl is ${openIdConfiguration.authCacheTtlSeconds}")
        return getCommonMapConfig().also {
            it.timeToLiveSeconds = openIdConfiguration.authCacheTtlSeconds
            it.name = "openid-auth"
        }
    }

    fun otpAuthorizationMapConfig(): MapConfig {
        logger.info("OpenID otp auth Map ttl is ${openIdConfiguration.otpAuthCacheTtlSeconds}")
        return getCommonMapConfig().also {
            it.timeToLiveSeconds = openIdConfiguration.otpAuthCacheTtlSeconds
            it.name = "openid-otp-auth"
        }
    }

    /**
     * Shared map template. Entries are stored in binary form, eviction uses LRU, and there are no
     * synchronous or asynchronous backups, so entries held by a member that leaves are lost. Max
     * idle 0 disables idle-based expiry, leaving only the TTL set by each caller.
     */
    fun getCommonMapConfig(): MapConfig {
        return MapConfig().also {
            it.inMemoryFormat = InMemoryFormat.BINARY
            it.evictionConfig.evictionPolicy = EvictionPolicy.LRU
            it.backupCount = 0
            it.asyncBackupCount = 0
            it.maxIdleSeconds = 0
        }
    }
}
