package org.cyberix.softwlc.mcd.utils

/**
 * Library constants
 */
object Const {
    /**
     * Key in McdMsg to identify what action performed
     */
    const val SESSION_CREATE_COMMAND = "sessionCreate"

    /**
     * Key in McdMsg to identify what action performed
     */
    const val SESSION_UPDATE_COMMAND = "sessionUpdate"

    /**
     * Access key to get session id from map
     */
    const val SESSION_ID = "session_id"

    /**
     * Access key to get event timestamp from map
     */
    const val EVENT_TS = "event_ts"

    /**
     * Access key to get phone number from map
     */
    const val PHONE = "phone"

    /**
     * Access key to get personal data processing confirm from map
     */
    const val PERSONAL_DATA_CONFIRM = "personal_data_processing_confirm"

    /**
     * Access key to get hotspot identifier from map
     */
    const val HOTSPOT_ID = "hotspot_identifier"

    /**
     * Access key to get session start timestamp from map
     */
    const val SESSION_START = "session_start"

    /**
     * Access key to get session stop timestamp from map
     */
    const val SESSION_STOP = "session_stop"

    /**
     * Access key to get session time from map
     */
    const val SESSION_TIME = "session_time"

    /**
     * Access key to get client mac address from map
     */
    const val MAC_ADDRESS = "mac_address_user"

    /**
     * Name of main AppConfig kafka config
     */
    const val KAFKA_CONFIG = "kafka"

    /**
     * Name of McdConfig in main AppConfig
     */
    const val MCD_CONFIG = "mcd"

    /**
     * Access key to get mcd base url from config
     */
    const val BASE_URL = "baseUrl"

    /**
     * Access key to get mcd root domain from config
     */
    const val MCD_ROOT_DOMAIN = "rootDomain"

    /**
     * Access key to get poll period from config
     */
    const val POLL_PERIOD = "pollPeriodMs"

    /**
     * Access key to get max messages chunk size to send to kafka from config
     */
    const val CHUNK_SIZE = "chunkSize"

    /**
     * Access key to get mcd request timeout from mcd config
     */
    const val REQUEST_TIMEOUT = "requestTimeoutMs"

    /**
     * Access key to get mcd connect timeout from mcd config
     */
    const val CONNECT_TIMEOUT = "connectTimeoutMs"

    /**
     * Access key to get mcd socket timeout from mcd config
     */
    const val SOCKET_TIMEOUT = "socketTimeoutMs"

    /**
     * Access key to get app token from config
     */
    const val TOKEN = "appToken"

    /**
     * Key to get event time from map
     */
    const val TS = "ts"

    /**
     * Key to get kafkaTopic topic name from config
     */
    const val KAFKA_TOPIC = "kafkaTopic"

    /**
     * Default value for mcd base url
     */
    const val BASE_URL_DEFAULT = "http://localhost:5555"

    /**
     * Default value for mcd root domain
     */
    const val MCD_ROOT_DOMAIN_DEFAULT = "root"

    /**
     * Default poll period's value
     */
    const val POLL_PERIOD_DEFAULT_MS = 1000L

    /**
     * Default value of max chunk size
     */
    const val CHUNK_SIZE_DEFAULT = 100

    /**
     * Default value for request timeout
     */
    const val REQUEST_TIMEOUT_DEFAULT_MS = 5000L

    /**
     * Default value for connect timeout
     */
    const val CONNECT_TIMEOUT_DEFAULT_MS = 5000L

    /**
     * Default value for socket timeout
     */
    const val SOCKET_TIMEOUT_DEFAULT_MS = 5000L

    /**
     * Default value for kafka bootstrap servers
     */
    const val KAFKA_BOOTSTRAP_SERVERS_DEFAULT = "localhost:9092"

    /**
     * Default value for kafka group
     */
    const val KAFKA_GROUP_ID_DEFAULT = "mcd"

    /**
     * Default value for kafka offset reset
     */
    const val KAFKA_OFFSET_RESET_DEFAULT = "latest"

    /**
     * Default value of kafka topic name
     */
    const val KAFKA_TOPIC_DEFAULT = "mcd"
}
