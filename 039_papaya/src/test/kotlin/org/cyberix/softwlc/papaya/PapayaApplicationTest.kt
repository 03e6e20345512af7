package org.cyberix.softwlc.papaya

import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import org.cyberix.softwlc.papaya.jwt.JwtProperties
import org.cyberix.softwlc.papaya.jwt.RequestSigner
import org.cyberix.softwlc.papaya.stub.PapayaStub
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.cache.CacheManager
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.test.web.reactive.server.expectBody

/**
 * Runs Papaya as started by main, with the operator side and the portal served by papaya-stub.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class PapayaApplicationTest(@Autowired val client: WebTestClient, @Autowired val caches: CacheManager) {
    companion object {
        private fun freePort() = ServerSocket(0).use { it.localPort }
        private val port = freePort()
        private val keys: Path = Files.createTempDirectory("papaya-keys")
        private val stub = PapayaStub.start(0, "papaya", "secret", "http://127.0.0.1:$port/.well-known/jwks.json")

        init {
            System.setProperty("hazelcast.phone.home.enabled", "false")
        }

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            registry.add("server.port") { port }
            registry.add("caching.port") { freePort() }
            registry.add("discovery.url") { "${stub.baseUrl()}/discovery" }
            registry.add("discovery.clientId") { "papaya" }
            registry.add("discovery.clientSecret") { "secret" }
            registry.add("portal.baseUrl") { stub.baseUrl() }
            registry.add("openid.notificationUri") { "http://127.0.0.1:$port/notify" }
            registry.add("jwt.configuration.privateKeyFilePath") { "$keys/private.key" }
            registry.add("jwt.configuration.publicKeyFilePath") { "$keys/public.key" }
            registry.add("jwt.configuration.keyIdFilePath") { "$keys/keyId.txt" }
        }

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    private fun post(path: String, body: String) = client.post().uri(path)
        .header("Content-Type", "application/json").bodyValue(body).exchange()

    /** Posts a notify as the operator does, with the request's notification token. */
    private fun notify(authReqId: String, body: String) = client.post().uri("/notify")
        .header("Content-Type", "application/json")
        .header("Authorization", "Bearer ${stub.session(authReqId).notificationToken}").bodyValue(body).exchange()

    private fun auth(phone: String): String =
        post("/mobileid/auth", """{"phoneNumber":"$phone"}""").expectStatus().isOk
            .expectBody<String>().returnResult().responseBody!!.trim('"')

    private fun commit(authReqId: String, code: String): String? =
        post("/mobileid/sms/code/commit", """{"auth_req_id":"$authReqId","smsCode":"$code"}""")
            .expectStatus().isOk.expectBody<String>().returnResult().responseBody

    @Test
    fun `auth sends a signed request to the operator found by discovery`() {
        val authReqId = auth("79001234567")
        assertEquals("79001234567", stub.session(authReqId).msisdn)
        // the operator refuses a number it can't route, and the portal gets a 500
        post("/mobileid/auth", """{"phoneNumber":"12"}""").expectStatus().is5xxServerError
    }

    @Test
    fun `notify reports the result to the portal`() {
        val ok = auth("79001234568")
        notify(ok, """{"auth_req_id":"$ok"}""").expectStatus().isOk
        assertEquals("authenticated", stub.portalStatus(ok))
        val denied = auth("79001234569")
        notify(denied, """{"auth_req_id":"$denied","error":"access_denied","error_description":"User refused"}""")
            .expectStatus().isOk
        assertEquals("failed", stub.portalStatus(denied))
    }

    @Test
    fun `notify without the notification token is refused`() {
        val id = auth("79001234560")
        post("/notify", """{"auth_req_id":"$id"}""").expectStatus().isUnauthorized
        assertNull(stub.portalStatus(id))
    }

    private fun eventually(check: () -> Boolean) {
        repeat(50) { if (check()) return else Thread.sleep(100) }
        assertTrue(check())
    }

    /** The operator posts the OTP notify itself; papaya starts the portal's code entry and keeps the session. */
    private fun otpSession(phone: String): PapayaStub.Session {
        val session = stub.session(auth(phone))
        eventually { caches.getCache("openid-otp-auth")!!.get(session.authReqId) != null }
        assertTrue(stub.otpStarted(session.authReqId))
        return session
    }

    @Test
    fun `otp code is checked at the operator`() {
        val session = otpSession("79001230001")
        assertEquals("\"incorrect\"", commit(session.authReqId, "wrong"))
        assertEquals("\"correct\"", commit(session.authReqId, session.otpCode))
        // then the operator notifies papaya, which tells the portal
        eventually { stub.portalStatus(session.authReqId) == "authenticated" }

        val limited = otpSession("79001230002")
        repeat(PapayaStub.OTP_ATTEMPTS - 1) { assertEquals("\"incorrect\"", commit(limited.authReqId, "wrong")) }
        assertEquals("\"limit_reached\"", commit(limited.authReqId, "wrong"))
        eventually { stub.portalStatus(limited.authReqId) == "failed" }
        // the session is dropped once the limit is reached
        assertEquals("\"failed\"", commit(limited.authReqId, limited.otpCode))
    }

    @Test
    fun `keys are published, stored and refreshed`() {
        fun kid() = client.get().uri("/.well-known/jwks.json").exchange().expectStatus().isOk
            .expectBody().returnResult().responseBody!!.decodeToString().substringAfter("\"kid\":\"").substringBefore('"')
        val kid = kid()
        assertEquals(kid, Files.readString(keys.resolve("keyId.txt")))
        client.get().uri("/jwt/refresh").exchange().expectStatus().isOk
        val refreshed = kid()
        assertNotEquals(kid, refreshed)
        assertEquals(refreshed, Files.readString(keys.resolve("keyId.txt")))
        // requests signed with the new key still pass the operator's check
        auth("79001230003")
    }

    @Test
    fun `a partial set of key files is replaced at start`() {
        val dir = Files.createTempDirectory("papaya-partial-keys")
        Files.writeString(dir.resolve("keyId.txt"), "stale")
        val signer = RequestSigner(JwtProperties().apply {
            privateKeyFilePath = "$dir/private.key"
            publicKeyFilePath = "$dir/public.key"
            keyIdFilePath = "$dir/keyId.txt"
        })
        signer.generateKey()
        assertNotEquals("stale", signer.readKey().keyID)
    }

    @Test
    fun `version, documentation and health`() {
        fun text(path: String) = client.get().uri(path).exchange().expectStatus().isOk
            .expectBody<String>().returnResult().responseBody!!
        assertTrue(text("/getversion").isNotBlank())
        client.get().uri("/doc").exchange().expectStatus().isTemporaryRedirect
            .expectHeader().location("/doc/index.html")
        assertTrue(text("/doc/index.html").contains("Mobile ID gateway"))
        client.get().uri("/favicon.ico").exchange().expectStatus().isOk
        client.get().uri("/actuator/health").exchange().expectStatus().isOk.expectBody()
            .jsonPath("$.components.hazelcast.status").isEqualTo("UP")
            .jsonPath("$.components.hazelcast.details.members[0].localMember").isEqualTo(true)
    }
}
