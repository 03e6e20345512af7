/*
 * Serves a gRPC file store backed by one SQL table, files, which keeps each uploaded blob with its
 * metadata, byte length and MD5 hex digest. Every RPC opens its own JDBC connection from the
 * constructor's url, username and password, runs prepared statements, and closes the connection,
 * statement and result set through use blocks. Results reach the caller through onNext then
 * onCompleted, while rejected input and SQL failures go through onError with a gRPC status. Read
 * and search turn a row into a Config through createConfigFromResultSet, which builds the metadata
 * part with createFileFromResultSet; list reuses that second helper for each row of a page. Apart
 * from the credentials and the logger, no state is kept between calls.
 */
package org.cyberix.softwlc.ott.jerry.service

import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.stub.StreamObserver
import java.math.BigInteger
import java.security.MessageDigest
import java.sql.Blob
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.SQLIntegrityConstraintViolationException
import java.sql.Statement
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.ott.jerry.proto.Config
import org.cyberix.softwlc.ott.jerry.proto.Delete
import org.cyberix.softwlc.ott.jerry.proto.DeleteResult
import org.cyberix.softwlc.ott.jerry.proto.File
import org.cyberix.softwlc.ott.jerry.proto.Files
import org.cyberix.softwlc.ott.jerry.proto.Id
import org.cyberix.softwlc.ott.jerry.proto.JerryGrpc
import org.cyberix.softwlc.ott.jerry.proto.Query
import org.cyberix.softwlc.ott.jerry.proto.SearchRequest
import org.cyberix.softwlc.ott.jerry.proto.Update
import org.cyberix.softwlc.ott.jerry.proto.UpdateRequest
import org.cyberix.softwlc.ott.jerry.proto.UpdateResult

/**
 * The three constructor values go to DriverManager.getConnection on every call, so the service
 * holds no pooled connection. Every response goes through responseObserver with ?. calls, so with
 * a null observer the database work still happens but no result is delivered.
 */
@Suppress("TooManyFunctions")
class JerryService(
    val url: String,
    val username: String,
    val password: String
) : JerryGrpc.JerryImplBase() {

    /**
     * Every failure that ends in INTERNAL is logged here first; ALREADY_EXISTS, NOT_FOUND and
     * INVALID_ARGUMENT answers are not logged.
     */
    val logger: Logger = LogManager.getLogger({}.javaClass)

    /**
     * Inserts a new file row and answers with the database-generated id as a string. A null
     * request gets INVALID_ARGUMENT before any connection is opened.
     */
    override fun create(request: Config?, responseObserver: StreamObserver<Id>?) {
        if (request == null) {
            responseObserver?.onError(StatusException(Status.INVALID_ARGUMENT))
            return
        }
        try {
            val connection = DriverManager.getConnection(url, username, password)
            connection.use {
                // A filename already present gives ALREADY_EXISTS, and no insert is tried.
                val sqlCheckExistence = "SELECT COUNT(*) FROM files WHERE filename = ?"

                val preparedStatementCheckExistence = connection.prepareStatement(sqlCheckExistence)
                preparedStatementCheckExistence.use { checkStatement ->
                    checkStatement.setString(1, request.file.fileName)

                    val resultSetCheckExistence = checkStatement.executeQuery()
                    resultSetCheckExistence.use {
                        // COUNT(*) always yields exactly one row, so a single next() positions the
                        // cursor on it.
                        it.next()
                        val count = it.getInt(1)

                        if (count > 0) {
                            responseObserver?.onError(StatusException(Status.ALREADY_EXISTS))
                        } else {
                            // A row that clashes on a unique key makes the insert fail
                            // rather than overwrite the existing row.
                            val sqlInsert = """
                            INSERT INTO files (filename, domain, name, dev_type, content, length, md5, file)
                            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                            """

                            // This inner catch covers only the insert. A failure while connecting
                            // or running the existence check falls through to the outer
                            // SQLException handler.
                            try {
                                // RETURN_GENERATED_KEYS makes generatedKeys below yield the id the
                                // database assigns to the new row.
                                val preparedStatementInsert =
                                    connection.prepareStatement(sqlInsert, Statement.RETURN_GENERATED_KEYS)
                                preparedStatementInsert.use {

                                    it.setString(1, request.file.fileName)
                                    it.setString(2, request.file.domain)
                                    it.setString(3, request.file.name)
                                    it.setString(4, request.file.devType)
                                    // The enum is stored by its proto number, and
                                    // createFileFromResultSet maps it back with
                                    // File.Content.forNumber.
                                    it.setInt(5, request.file.content.number)
                                    // Length is the payload's byte count; for example, a 2048-byte
                                    // value stores 2048.
                                    it.setLong(6, request.value.size().toLong())
                                    // The digest is taken over the same bytes written to the file
                                    // column, so md5 and length describe exactly the stored blob.
                                    val hash = MessageDigest.getInstance("MD5")
                                        .digest(request.value.toByteArray())
                                    // BigInteger(1, hash) treats the 16 digest bytes as a positive
                                    // number, so the hex string has no sign; it is zero-padded to
                                    // 32 characters.
                                    it.setString(7, "%032x".format(BigInteger(1, hash)))
                                    it.setBytes(8, request.value.toByteArray())

                                    val affectedRows = it.executeUpdate()
                                    val generatedKeys = it.generatedKeys
                                    // Success needs both an affected row and a returned key;
                                    // otherwise the call ends with INTERNAL and no id is sent.
                                    if (affectedRows > 0 && generatedKeys.next()) {
                                        val id = generatedKeys.getLong(1)
                                        responseObserver?.onNext(Id.newBuilder().setId(id.toString()).build())
                                        responseObserver?.onCompleted()
                                    } else {
                                        logger.error("Failed to process any rows during insertion jerryDB process")
                                        responseObserver?.onError(StatusException(Status.INTERNAL))
                                    }
                                }
                            } catch (e: SQLIntegrityConstraintViolationException) {
                                // A constraint violation raised by the insert is reported the same
                                // way as a match found by the existence check.
                                responseObserver?.onError(StatusException(Status.ALREADY_EXISTS))
                            } catch (e: Exception) {
                                // Any other failure during the insert, whether an SQLException or
                                // not, is logged with its stack trace and answered with INTERNAL.
                                logger.error("Failed during insert to jerryDB: ", e)
                                responseObserver?.onError(StatusException(Status.INTERNAL))
                            }
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            logger.error("Failed during SQL insert: ", e)
            responseObserver?.onError(StatusException(Status.INTERNAL))
        }
    }

    /**
     * Returns the full row, blob included, for a numeric id. An id such as "12a" fails
     * toLongOrNull and gets INVALID_ARGUMENT before any connection is opened.
     */
    override fun read(request: Id?, responseObserver: StreamObserver<Config>?) {
        if (request == null || request.id.toLongOrNull() == null) {
            responseObserver?.onError(StatusException(Status.INVALID_ARGUMENT))
            return
        }
        try {
            val connection = DriverManager.getConnection(url, username, password)
            connection.use {
                val sql = "SELECT * FROM files WHERE id = ?"
                val preparedStatement = connection.prepareStatement(sql)
                preparedStatement.use {
                    it.setLong(1, request.id.toLong())

                    val resultSet = preparedStatement.executeQuery()
                    resultSet.use { resultSetInner ->
                        if (resultSetInner.next()) {
                            responseObserver?.onNext(createConfigFromResultSet(resultSetInner))
                            responseObserver?.onCompleted()
                        } else {
                            // A numeric id with no matching row gives NOT_FOUND rather than an
                            // empty Config.
                            responseObserver?.onError(StatusException(Status.NOT_FOUND))
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            logger.error("Failed while trying to read from jerryDB: ", e)
            responseObserver?.onError(StatusException(Status.INTERNAL))
        }
    }

    /**
     * Deletes the row with the given numeric id and reports whether one was removed. An id with no
     * row is not an error: the call completes with success false, and the request's id string is
     * echoed back unchanged.
     */
    override fun delete(request: Id?, responseObserver: StreamObserver<DeleteResult>?) {
        if (request == null || request.id.toLongOrNull() == null) {
            responseObserver?.onError(StatusException(Status.INVALID_ARGUMENT))
            return
        }
        try {
            val connection = DriverManager.getConnection(url, username, password)
            connection.use {
                // Execute the DELETE operation
                val statement = it.prepareStatement("DELETE FROM files WHERE id = ?")
                statement.use { stmt ->
                    stmt.setLong(1, request.id.toLong())
                    val rowsDeleted = stmt.executeUpdate()
                    val delete = Delete.newBuilder()
                        .setId(request.id)
                        .setSuccess(rowsDeleted > 0)
                        .build()

                    val deleteResult = DeleteResult.newBuilder()
                        .setDelete(delete)
                        .build()

                    responseObserver?.onNext(deleteResult)
                    responseObserver?.onCompleted()
                }

            }
        } catch (e: Exception) {
            // This handler catches any Exception, not only SQLException, and turns it into
            // INTERNAL.
            logger.error("Failed during SQL delete: ", e)
            responseObserver?.onError(StatusException(Status.INTERNAL))
        }
    }

    /**
     * Returns one page of file metadata for rows that match every filter by equality, plus the
     * count of all matches before paging. Filters are joined with AND, and an empty filter list
     * selects all rows.
     */
    override fun list(request: Query?, responseObserver: StreamObserver<Files>?) {
        if (request == null) {
            responseObserver?.onError(StatusException(Status.INVALID_ARGUMENT))
            return
        }

        try {
            DriverManager.getConnection(url, username, password).use { connection ->
                // Column names come from the request, so they are quoted as identifiers
                val whereClause = request.filterList.joinToString(" AND ") {
                    "`${it.param.replace("`", "``")}` = ?"
                }
                // The count uses the same WHERE clause as the select but has no LIMIT, so total
                // reports every match. For example, 57 matches with limit 10 give ten files and a
                // total of 57.
                val sqlCount = "SELECT COUNT(*) FROM files" + if (whereClause.isNotEmpty()) " WHERE $whereClause" else ""
                // In LIMIT ?, ? the offset comes first and the row count second.
                val sqlSelect = "SELECT * FROM files" +
                        if (whereClause.isNotEmpty()) " WHERE $whereClause LIMIT ?, ?" else " LIMIT ?, ?"

                // Filter values bind in list order at positions 1 to n, matching the placeholders
                // that whereClause produced.
                connection.prepareStatement(sqlCount).use { preparedStatementCount ->
                    request.filterList.forEachIndexed { index, filter ->
                        preparedStatementCount.setString(index + 1, filter.value)
                    }

                    preparedStatementCount.executeQuery().use { resultSetCount ->
                        resultSetCount.next()
                        val totalCount = resultSetCount.getInt(1)

                        // A zero count skips the select and answers with an empty Files, whose
                        // total stays at its default of 0.
                        if (totalCount > 0) {
                            connection.prepareStatement(sqlSelect).use { preparedStatementSelect ->
                                request.filterList.forEachIndexed { index, filter ->
                                    preparedStatementSelect.setString(index + 1, filter.value)
                                }
                                // Offset and limit follow the n filter values at n + 1 and n + 2;
                                // with two filters they land at 3 and 4.
                                preparedStatementSelect.setInt(request.filterList.size + 1, request.offset)
                                // Limit 0, the proto default, means no limit.
                                preparedStatementSelect.setInt(request.filterList.size + 2,
                                    if (request.limit > 0) request.limit else Int.MAX_VALUE)

                                // Each row becomes a File without its blob, because
                                // createFileFromResultSet never reads the file column, so a page
                                // carries metadata only.
                                preparedStatementSelect.executeQuery().use { resultSetSelect ->
                                    val fileList = mutableListOf<File>()
                                    while (resultSetSelect.next()) {
                                        fileList.add(createFileFromResultSet(resultSetSelect))
                                    }

                                    val files = Files.newBuilder()
                                        .addAllFile(fileList)
                                        .setTotal(totalCount)
                                        .build()
                                    responseObserver?.onNext(files)
                                    responseObserver?.onCompleted()
                                }
                            }
                        } else {
                            responseObserver?.onNext(Files.newBuilder().build())
                            responseObserver?.onCompleted()
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            logger.error("Failed during SQL select: ", e)
            responseObserver?.onError(StatusException(Status.INTERNAL))
        }
    }


    /**
     * Builds a Config from the current row, holding the File metadata and the blob bytes as value.
     * If the file column is SQL NULL, getBlob returns null and the Config comes back empty, with
     * no metadata either.
     */
    private fun createConfigFromResultSet(resultSet: ResultSet): Config {
        val configBuilder = Config.newBuilder()
        val fileBlob: Blob? = resultSet.getBlob("file")
        fileBlob?.let {
            // Blob positions start at 1, and the length is narrowed to Int so the whole blob is
            // read in one call.
            val fileBytes = it.getBytes(1, fileBlob.length().toInt())
            configBuilder.apply {
                file = createFileFromResultSet(resultSet)
                value = ByteString.copyFrom(fileBytes)
            }
        }
        return configBuilder.build()
    }

    /**
     * Maps the current row's metadata columns to a File; the caller must already have moved the
     * result set onto a row.
     */
    private fun createFileFromResultSet(resultSet: ResultSet): File {
        // Timestamp.time is milliseconds since the epoch; dividing by 1000 keeps whole seconds, so
        // 123456789 ms becomes 123456 s, and no nanos are set on the proto Timestamp.
        val sec = resultSet.getTimestamp("upload_date").time / 1000
        return File.newBuilder()
            .setId(resultSet.getString("id"))
            .setFileName(resultSet.getString("filename"))
            .setDomain(resultSet.getString("domain"))
            .setName(resultSet.getString("name"))
            .setDevType(resultSet.getString("dev_type"))
            .setContent(File.Content.forNumber(resultSet.getInt("content")))
            .setUploadDate(Timestamp.newBuilder().setSeconds(sec).build())
            .setLength(resultSet.getLong("length"))
            .setMd5(resultSet.getString("md5"))
            .build()
    }


    /**
     * Looks up one row by exact name and device type and returns it as a Config with its blob.
     * Because there is no ORDER BY, the query does not fix which row comes back when several
     * match.
     */
    override fun search(request: SearchRequest?, responseObserver: StreamObserver<Config>?) {
        if (request == null) {
            responseObserver?.onError(StatusException(Status.INVALID_ARGUMENT))
            return
        }
        try {
            val connection = DriverManager.getConnection(url, username, password)
            connection.use {
                val sql = "SELECT * FROM files WHERE name = ? AND dev_type = ? LIMIT 1"
                val preparedStatement = connection.prepareStatement(sql)
                preparedStatement.use {
                    it.setString(1, request.name)
                    it.setString(2, request.deviceType)

                    val resultSet = preparedStatement.executeQuery()
                    resultSet.use { resultSetInner ->
                        if (resultSetInner.next()) {
                            val config = createConfigFromResultSet(resultSetInner)
                            responseObserver?.onNext(config)
                            responseObserver?.onCompleted()
                        } else {
                            // A miss completes normally with the default Config, unlike read,
                            // which answers NOT_FOUND, so callers detect a miss by the empty
                            // message.
                            responseObserver?.onNext(Config.getDefaultInstance())
                            responseObserver?.onCompleted()
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            logger.error("Failed during SQL search: ", e)
            responseObserver?.onError(StatusException(Status.INTERNAL))
        }
    }

    /**
     * Replaces the blob of an existing row and recomputes md5 and length from the new bytes;
     * filename, domain, name, dev_type and content keep their stored values. The id must parse as
     * a Long to get past the check.
     */
    override fun update(request: UpdateRequest?, responseObserver: StreamObserver<UpdateResult>?) {
        if (request == null || request.id.toLongOrNull() == null) {
            responseObserver?.onError(StatusException(Status.INVALID_ARGUMENT))
            return
        }
        try {
            val connection = DriverManager.getConnection(url, username, password)
            connection.use {
                val sqlUpdate = "UPDATE files SET file = ?, md5 = ?, length = ? WHERE id = ?"
                val preparedStatementUpdate = connection.prepareStatement(sqlUpdate)

                preparedStatementUpdate.use {
                    it.setBytes(1, request.value.toByteArray())

                    // Uses the same zero-padded MD5 hex rendering as create, so both paths store
                    // digests in one format.
                    val hash = MessageDigest.getInstance("MD5").digest(request.value.toByteArray())
                    it.setString(2, "%032x".format(BigInteger(1, hash)))
                    it.setLong(3, request.value.size().toLong())

                    it.setString(4, request.id)

                    // The driver's count of updated rows decides success; zero gives success false
                    // and a normal completion rather than an error.
                    val result = it.executeUpdate()
                    val update = Update.newBuilder()
                        .setId(request.id)
                        .setSuccess(result > 0)
                        .build()

                    val updateResult = UpdateResult.newBuilder()
                        .setUpdate(update)
                        .build()
                    responseObserver?.onNext(updateResult)
                    responseObserver?.onCompleted()
                }

            }
        } catch (e: SQLException) {
            logger.error("Failed during SQL update: ", e)
            responseObserver?.onError(StatusException(Status.INTERNAL))
        }
    }

}
