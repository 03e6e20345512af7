/*
 * Describes one stored file as an immutable value: id, file name, MIME type, size, chunk size and
 * creation time, set once by a constructor and read through getters.
 */
package org.cyberix.softwlc.notification.generated.tables.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

public class Files implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer       id;
	private final String        fileName;
	private final String        mimeType;
	/**
	 * size is a Long while chunkSize is an Integer, so a total size can go past the int range but
	 * a chunk size cannot; both may be null.
	 */
	private final Long          size;
	private final Integer       chunkSize;
	private final LocalDateTime created;

	/**
	 * Shallow copy of six references, all of immutable types, so the two objects never share
	 * mutable state; a null argument throws NullPointerException.
	 */
	public Files(Files value) {
		this.id = value.id;
		this.fileName = value.fileName;
		this.mimeType = value.mimeType;
		this.size = value.size;
		this.chunkSize = value.chunkSize;
		this.created = value.created;
	}

	public Files(
		Integer       id,
		String        fileName,
		String        mimeType,
		Long          size,
		Integer       chunkSize,
		LocalDateTime created
	) {
		this.id = id;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.size = size;
		this.chunkSize = chunkSize;
		this.created = created;
	}

	public Integer getId() {
		return this.id;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public Long getSize() {
		return this.size;
	}

	public Integer getChunkSize() {
		return this.chunkSize;
	}

	public LocalDateTime getCreated() {
		return this.created;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Files (");

		sb.append(id);
		sb.append(", ").append(fileName);
		sb.append(", ").append(mimeType);
		sb.append(", ").append(size);
		sb.append(", ").append(chunkSize);
		sb.append(", ").append(created);

		sb.append(")");
		return sb.toString();
	}
}
