/*
 * Runs Jerry's main on a daemon thread against a local MariaDB database named by db, which is
 * dropped before and after the run. Tests call the gRPC service through a blocking stub over
 * plaintext. System properties point main at the test database and a free port, and main ranks
 * system properties first, so they beat the config file and the classpath defaults. All tests
 * share one instance and one database, and each uses its own file names so they don't collide.
 */
package org.cyberix.softwlc.ott.jerry.service

import com.google.protobuf.ByteString
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.Status
import io.grpc.StatusRuntimeException
import java.net.ServerSocket
import java.net.Socket
import java.sql.DriverManager
import org.cyberix.softwlc.ott.jerry.proto.Config
import org.cyberix.softwlc.ott.jerry.proto.File
import org.cyberix.softwlc.ott.jerry.proto.Filter
import org.cyberix.softwlc.ott.jerry.proto.Id
import org.cyberix.softwlc.ott.jerry.proto.JerryGrpc
import org.cyberix.softwlc.ott.jerry.proto.Query
import org.cyberix.softwlc.ott.jerry.proto.SearchRequest
import org.cyberix.softwlc.ott.jerry.proto.UpdateRequest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * One instance per class lets the non-static start and stop run once for all tests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JerryServiceTest {
    private val db = "jerry_test"
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var channel: ManagedChannel
    private lateinit var jerry: JerryGrpc.JerryBlockingStub

    private fun dropDatabase() = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")
        .use { it.createStatement().execute("DROP DATABASE IF EXISTS $db") }

    @BeforeAll
    fun start() {
        dropDatabase()
        System.setProperty("jerry.database.url", "jdbc:mariadb://127.0.0.1:3306/$db")
        // createDatabaseIfNotExist lets Flyway recreate the database just dropped before migrating
        // it.
        System.setProperty("spring.flyway.url", "jdbc:mariadb://127.0.0.1:3306/$db?createDatabaseIfNotExist=true")
        System.setProperty("jerry.service.port", port.toString())
        // main blocks in awaitTermination; as a daemon, the thread does not keep the JVM alive
        // after the tests.
        Thread { main() }.apply { isDaemon = true }.start()
        var tries = 0
        // Polls until the port accepts, sleeping 100 ms between tries, for at most 200 sleeps,
        // about 20 seconds.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && tries++ < 200) Thread.sleep(100)
        channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build()
        jerry = JerryGrpc.newBlockingStub(channel)
    }

    @AfterAll
    fun stop() {
        channel.shutdownNow()
        dropDatabase()
    }

    private fun config(name: String, value: String = "hostname ap", devType: String = "wep-12ac", domain: String = "root") =
        Config.newBuilder()
            .setFile(File.newBuilder().setFileName("$name.cfg").setName(name).setDevType(devType)
                .setDomain(domain).setContent(File.Content.JSON))
            .setValue(ByteString.copyFromUtf8(value))
            .build()

    private fun create(name: String, value: String = "hostname ap", devType: String = "wep-12ac", domain: String = "root") =
        jerry.create(config(name, value, devType, domain)).id

    private fun id(id: String) = Id.newBuilder().setId(id).build()

    /**
     * Asserts that the call fails with a gRPC status and returns that status's code.
     */
    private fun status(call: () -> Any): Status.Code = assertThrows(StatusRuntimeException::class.java) { call() }.status.code

    @Test
    fun createRefusesDuplicateFileName() {
        assertTrue(create("create").toLong() > 0)
        // A second create with the same name and another value is refused.
        assertEquals(Status.Code.ALREADY_EXISTS, status { jerry.create(config("create", "other")) })
    }

    @Test
    fun readAnswersFileAndValue() {
        val id = create("read", "hostname ap-0")
        val config = jerry.read(id(id))
        assertEquals("hostname ap-0", config.value.toStringUtf8())
        with(config.file) {
            assertEquals(listOf(id, "read.cfg", "read", "wep-12ac", "root"), listOf(this.id, fileName, name, devType, domain))
            assertEquals(File.Content.JSON, content)
            // The value hostname ap-0 is 13 bytes, and updateReplacesValue expects the same md5
            // after update sets this value.
            assertEquals(13L, length)
            assertEquals("07e56a89f77029b8c78d5accf6d778b5", md5)
            assertTrue(uploadDate.seconds > 0)
        }
        assertEquals(Status.Code.NOT_FOUND, status { jerry.read(id("999999")) })
        // An unknown numeric id gives NOT_FOUND, and a non-numeric one gives INVALID_ARGUMENT.
        assertEquals(Status.Code.INVALID_ARGUMENT, status { jerry.read(id("abc")) })
    }

    @Test
    fun searchFindsByNameAndDeviceType() {
        create("search", "json", devType = "wop-2ac")
        val request = SearchRequest.newBuilder().setName("search").setDeviceType("wop-2ac")
        assertEquals("json", jerry.search(request.build()).value.toStringUtf8())
        // No match returns the empty default Config, not an error.
        assertEquals(Config.getDefaultInstance(), jerry.search(request.setDeviceType("wep-12ac").build()))
    }

    @Test
    fun updateReplacesValue() {
        val id = create("update")
        val update = UpdateRequest.newBuilder().setId(id).setValue(ByteString.copyFromUtf8("hostname ap-0"))
        assertTrue(jerry.update(update.build()).update.success)
        with(jerry.read(id(id))) {
            assertEquals("hostname ap-0", value.toStringUtf8())
            // The file name stays the same while the md5 follows the new value.
            assertEquals(listOf("update.cfg", "07e56a89f77029b8c78d5accf6d778b5"), listOf(file.fileName, file.md5))
        }
        // An unknown id gives success false rather than an error status.
        assertEquals(false, jerry.update(update.setId("999999").build()).update.success)
        assertEquals(Status.Code.INVALID_ARGUMENT, status { jerry.update(update.setId("${id}abc").build()) })
    }

    @Test
    fun deleteRemovesFile() {
        val id = create("delete")
        assertTrue(jerry.delete(id(id)).delete.success)
        assertEquals(Status.Code.NOT_FOUND, status { jerry.read(id(id)) })
        // Deleting again reports false.
        assertEquals(false, jerry.delete(id(id)).delete.success)
        assertEquals(Status.Code.INVALID_ARGUMENT, status { jerry.delete(id("x1")) })
    }

    @Test
    fun listPagesAndFilters() {
        listOf("a", "b", "c").forEach { create("list-$it", devType = if (it == "c") "wop-2ac" else "wep-12ac", domain = "list.ott") }
        val inDomain = Query.newBuilder().addFilter(Filter.newBuilder().setParam("domain").setValue("list.ott"))
        // clone keeps offset and limit off inDomain; total counts all three matches while the page
        // holds one.
        val page = jerry.list(inDomain.clone().setOffset(1).setLimit(1).build())
        assertEquals(3, page.total)
        assertEquals(1, page.fileCount)
        assertEquals(3, jerry.list(inDomain.build()).fileCount)
        // addFilter changes inDomain itself, and both filters must match, which leaves only
        // list-c.
        val wop = jerry.list(inDomain.addFilter(Filter.newBuilder().setParam("dev_type").setValue("wop-2ac")).build())
        assertEquals(listOf("list-c.cfg"), wop.fileList.map { it.fileName })
        assertEquals(0, jerry.list(Query.newBuilder().addFilter(Filter.newBuilder().setParam("domain").setValue("none")).build()).total)
    }
}
