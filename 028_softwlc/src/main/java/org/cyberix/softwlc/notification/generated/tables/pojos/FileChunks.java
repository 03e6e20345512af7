/*
 * Holds one stored chunk of a file as an immutable value: a resource id, the offset where the
 * chunk starts, and its bytes.
 */
package org.cyberix.softwlc.notification.generated.tables.pojos;

import java.io.Serializable;

public class FileChunks implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer resourceId;
	private final Integer startOffset;
	private final byte[]  data;

	public FileChunks(FileChunks value) {
		this.resourceId = value.resourceId;
		this.startOffset = value.startOffset;
		// Only the array reference is copied, so both objects share one byte array and writes into
		// it show in both.
		this.data = value.data;
	}

	public FileChunks(
		Integer resourceId,
		Integer startOffset,
		byte[]  data
	) {
		this.resourceId = resourceId;
		this.startOffset = startOffset;
		this.data = data;
	}

	public Integer getResourceId() {
		return this.resourceId;
	}

	public Integer getStartOffset() {
		return this.startOffset;
	}

	public byte[] getData() {
		return this.data;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("FileChunks (");

		sb.append(resourceId);
		sb.append(", ").append(startOffset);
		// Prints a placeholder in place of the bytes, which keeps the output short for any chunk
		// size.
		sb.append(", ").append("[binary...]");

		sb.append(")");
		return sb.toString();
	}
}
