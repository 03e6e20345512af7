/*
 * Maps one row of the file chunks table onto jOOQ's UpdatableRecordImpl, keeping the resource id,
 * start offset and data bytes in slots 0, 1 and 2. The typed setters and getters, the Record3
 * value and component methods, and field1..field3 all address those same three positions. Both
 * constructors produce a detached record bound to FILE_CHUNKS.
 */
package org.cyberix.softwlc.notification.generated.tables.records;

import org.cyberix.softwlc.notification.generated.tables.FileChunks;
import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Record3;
import org.jooq.Row3;
import org.jooq.impl.UpdatableRecordImpl;

public class FileChunksRecord extends UpdatableRecordImpl<FileChunksRecord> implements Record3<Integer, Integer, byte[]> {

	private static final long serialVersionUID = 1L;

	public FileChunksRecord setResourceId(Integer value) {
		set(0, value);
		return this;
	}

	public Integer getResourceId() {
		return (Integer) get(0);
	}

	public FileChunksRecord setStartOffset(Integer value) {
		set(1, value);
		return this;
	}

	public Integer getStartOffset() {
		return (Integer) get(1);
	}

	public FileChunksRecord setData(byte[] value) {
		set(2, value);
		return this;
	}

	public byte[] getData() {
		return (byte[]) get(2);
	}

	@Override
	public Record2<Integer, Integer> key() {
		return (Record2) super.key();
	}

	@Override
	public Row3<Integer, Integer, byte[]> fieldsRow() {
		return (Row3) super.fieldsRow();
	}

	@Override
	public Row3<Integer, Integer, byte[]> valuesRow() {
		return (Row3) super.valuesRow();
	}

	public Field<Integer> field1() {
		return FileChunks.FILE_CHUNKS.RESOURCE_ID;
	}

	public Field<Integer> field2() {
		return FileChunks.FILE_CHUNKS.START_OFFSET;
	}

	public Field<byte[]> field3() {
		return FileChunks.FILE_CHUNKS.DATA;
	}

	@Override
	public Integer component1() {
		return getResourceId();
	}

	@Override
	public Integer component2() {
		return getStartOffset();
	}

	@Override
	public byte[] component3() {
		return getData();
	}

	@Override
	public Integer value1() {
		return getResourceId();
	}

	@Override
	public Integer value2() {
		return getStartOffset();
	}

	@Override
	public byte[] value3() {
		return getData();
	}

	@Override
	public FileChunksRecord value1(Integer value) {
		setResourceId(value);
		return this;
	}

	@Override
	public FileChunksRecord value2(Integer value) {
		setStartOffset(value);
		return this;
	}

	@Override
	public FileChunksRecord value3(byte[] value) {
		setData(value);
		return this;
	}

	@Override
	public FileChunksRecord values(Integer value1, Integer value2, byte[] value3) {
		value1(value1);
		value2(value2);
		value3(value3);
		return this;
	}

	/**
	 * Create a detached FileChunksRecord
	 */
	public FileChunksRecord() {
		super(FileChunks.FILE_CHUNKS);
	}

	/**
	 * Create a detached, initialised FileChunksRecord
	 */
	public FileChunksRecord(Integer resourceId, Integer startOffset, byte[] data) {
		// Fills the slots through the setters, so each one counts as changed.
		super(FileChunks.FILE_CHUNKS);

		setResourceId(resourceId);
		setStartOffset(startOffset);
		setData(data);
	}
}
