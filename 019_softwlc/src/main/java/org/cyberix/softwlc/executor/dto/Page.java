package org.cyberix.softwlc.executor.dto;

import java.util.List;

/**
 * Страница данных: общее количество записей и сами записи.
 *
 * @param <R> - record
 */
public class Page<R> {

	/**
	 * Общее количество записей.
	 */
	private long countRecords;

	/**
	 * Записи, хранящиеся в странице.
	 */
	private List<R> records;

	/**
	 * Wraps the given list as is; countRecords is the full total and may exceed records.size()
	 * when only one page is held.
	 */
	public static <R> Page<R> of(long countRecords, List<R> records) {
		return new Page<>(countRecords, records);
	}

	/**
	 * No-argument constructor left public so the fields can be filled through setters.
	 */
	public Page() {
	}

	private Page(long countRecords, List<R> records) {
		this.countRecords = countRecords;
		this.records = records;
	}

	public long getCountRecords() {
		return countRecords;
	}

	public void setCountRecords(long countRecords) {
		this.countRecords = countRecords;
	}

	public List<R> getRecords() {
		return records;
	}

	public void setRecords(List<R> records) {
		this.records = records;
	}
}
