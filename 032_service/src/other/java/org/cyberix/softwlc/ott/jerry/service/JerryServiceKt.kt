/*
 * Converts protobuf Meta records to and from BSON Documents and builds protobuf File messages from
 * GridFS file records, decoding their stored metadata with decodeMeta. encode and decodeMeta share
 * the same four keys, so a renamed key must change in both.
 */
@file:JvmName("JerryServiceKt")

package org.cyberix.softwlc.ott.jerry.service

import com.google.protobuf.Timestamp
import com.mongodb.client.gridfs.model.GridFSFile
import org.bson.Document
import org.cyberix.softwlc.ott.jerry.proto.File
import org.cyberix.softwlc.ott.jerry.proto.Meta

fun encode(meta: Meta): Document =
    Document()
        .apply {
            put("name", meta.name)
            put("domain", meta.domain)
            put("device_type", meta.deviceType)
            // The enum is stored as its number, which decodeMeta turns back with forNumber.
            put("content", meta.contentValue)
        }

fun decodeMeta(doc: Document): Meta =
    Meta.newBuilder()
        .apply {
            // Missing keys fall back to empty strings because protobuf setters reject null.
            name = doc.getString("name") ?: ""
            domain = doc.getString("domain") ?: ""
            deviceType = doc.getString("device_type") ?: ""
            content = Meta.Content.forNumber(doc.getInteger("content", 0))
        }.build()

fun decodeFile(doc: GridFSFile): File =
    File.newBuilder()
        .apply {
            meta = decodeMeta(doc.metadata)
            fileName = doc.filename
            md5 = doc.md5
            chunkSize = doc.chunkSize
            length = doc.length
            id = doc.id.asObjectId().value.toHexString()
            // Split the upload time in milliseconds into whole seconds and the remaining nanoseconds
            val sec = doc.uploadDate.time / 1000;
            // For 1500 ms, sec is 1 and nano is 500 * 1000000 = 500000000.
            val nano = (doc.uploadDate.time % 1000) * 1000000
            uploadDate = Timestamp.newBuilder().setSeconds(sec).setNanos(nano.toInt()).build()
        }
        .build()
