/*
 * Wraps one row of the files table in jOOQ's UpdatableRecordImpl, with id, file name, MIME type,
 * size, chunk size and creation time held in slots 0 to 5. Every typed accessor, every Record6
 * value and component method, and field1..field6 reach those six positions. The slot numbers and
 * the FILES column order must therefore stay in step. Records from either constructor start
 * detached and need a jOOQ configuration attached before they can be stored or refreshed.
 */
package org.cyberix.softwlc.notification.generated.tables.records;

import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.generated.tables.Files;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record6;
import org.jooq.Row6;
import org.jooq.impl.UpdatableRecordImpl;

public class FilesRecord extends UpdatableRecordImpl<FilesRecord> implements Record6<Integer, String, String, Long, Integer, LocalDateTime> {

	private static final long serialVersionUID = 1L;

	public FilesRecord setId(Integer value) {
		set(0, value);
		return this;
	}

	public Integer getId() {
		return (Integer) get(0);
	}

	public FilesRecord setFileName(String value) {
		set(1, value);
		return this;
	}

	public String getFileName() {
		return (String) get(1);
	}

	public FilesRecord setMimeType(String value) {
		set(2, value);
		return this;
	}

	public String getMimeType() {
		return (String) get(2);
	}

	/**
	 * Size is the only Long column in the row, matching the fourth type of the Row6 signature.
	 */
	public FilesRecord setSize(Long value) {
		set(3, value);
		return this;
	}

	public Long getSize() {
		// A slot holding null comes back as null, so callers unboxing to long must check first.
		return (Long) get(3);
	}

	public FilesRecord setChunkSize(Integer value) {
		set(4, value);
		return this;
	}

	public Integer getChunkSize() {
		return (Integer) get(4);
	}

	public FilesRecord setCreated(LocalDateTime value) {
		set(5, value);
		return this;
	}

	public LocalDateTime getCreated() {
		return (LocalDateTime) get(5);
	}

	@Override
	public Record1<Integer> key() {
		// Narrows to a single Integer key column; the cast is unchecked and relies on the table
		// declaring that key.
		return (Record1) super.key();
	}

	@Override
	public Row6<Integer, String, String, Long, Integer, LocalDateTime> fieldsRow() {
		// Returns the column definitions in slot order, while valuesRow returns the values
		// currently held. Both are typed Row6, so a position mismatch at a call site shows up as a
		// compile error.
		return (Row6) super.fieldsRow();
	}

	@Override
	public Row6<Integer, String, String, Long, Integer, LocalDateTime> valuesRow() {
		return (Row6) super.valuesRow();
	}

	public Field<Integer> field1() {
		return Files.FILES.ID;
	}

	public Field<String> field2() {
		return Files.FILES.FILE_NAME;
	}

	public Field<String> field3() {
		return Files.FILES.MIME_TYPE;
	}

	public Field<Long> field4() {
		return Files.FILES.SIZE;
	}

	public Field<Integer> field5() {
		return Files.FILES.CHUNK_SIZE;
	}

	public Field<LocalDateTime> field6() {
		return Files.FILES.CREATED;
	}

	@Override
	public Integer component1() {
		return getId();
	}

	@Override
	public String component2() {
		return getFileName();
	}

	@Override
	public String component3() {
		return getMimeType();
	}

	@Override
	public Long component4() {
		return getSize();
	}

	@Override
	public Integer component5() {
		return getChunkSize();
	}

	@Override
	public LocalDateTime component6() {
		return getCreated();
	}

	@Override
	public Integer value1() {
		return getId();
	}

	@Override
	public String value2() {
		return getFileName();
	}

	@Override
	public String value3() {
		return getMimeType();
	}

	@Override
	public Long value4() {
		return getSize();
	}

	@Override
	public Integer value5() {
		return getChunkSize();
	}

	@Override
	public LocalDateTime value6() {
		return getCreated();
	}

	@Override
	public FilesRecord value1(Integer value) {
		setId(value);
		return this;
	}

	@Override
	public FilesRecord value2(String value) {
		setFileName(value);
		return this;
	}

	@Override
	public FilesRecord value3(String value) {
		setMimeType(value);
		return this;
	}

	@Override
	public FilesRecord value4(Long value) {
		setSize(value);
		return this;
	}

	@Override
	public FilesRecord value5(Integer value) {
		setChunkSize(value);
		return this;
	}

	@Override
	public FilesRecord value6(LocalDateTime value) {
		setCreated(value);
		return this;
	}

	@Override
	public FilesRecord values(Integer value1, String value2, String value3, Long value4, Integer value5, LocalDateTime value6) {
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		return this;
	}

	/**
	 * Create a detached FilesRecord
	 */
	public FilesRecord() {
		// Binds to FILES with all six slots null and unchanged.
		super(Files.FILES);
	}

	/**
	 * Create a detached, initialised FilesRecord
	 */
	public FilesRecord(Integer id, String fileName, String mimeType, Long size, Integer chunkSize, LocalDateTime created) {
		// Each setter call flags its slot, so a record from this constructor has every column
		// marked as changed.
		super(Files.FILES);

		setId(id);
		setFileName(fileName);
		setMimeType(mimeType);
		setSize(size);
		setChunkSize(chunkSize);
		setCreated(created);
	}
}
