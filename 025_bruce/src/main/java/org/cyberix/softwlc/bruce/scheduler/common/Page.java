package org.cyberix.softwlc.bruce.scheduler.common;

import java.util.List;

/**
 * Result data type
 *
 * @param <R> Result data
 */
public class Page<R> {

  /**
   * Count record related with search params
   *
   * <p>
   *   Is not page info
   * </p>
   */
  private final long countRecords;

  /**
   * All records was found with search parameters
   */
  private List<R> records;

  /**
   * Factory method
   *
   * @param <R> Result data type
   * @param countRecords Count record related with search params
   * @param records Data for return
   *
   * @return Current class
   */
  public static <R> Page<R> of(final long countRecords, final List<R> records) {
    // The list is stored as passed, so later changes by the caller show through this page.
    return new Page<>(countRecords, records);
  }

  /**
   * Private default constructor
   *
   * @param countRecords Count record related with search params
   * @param data Data for return
   */
  private Page(final long countRecords, final List<R> data) {
    // countRecords is the total matching the search, not the size of records, so it can exceed
    // records.size().
    this.countRecords = countRecords;
    this.records = data;
  }

  public long getCountRecords() {
    return countRecords;
  }

  public List<R> getRecords() {
    return records;
  }

  public void setRecords(List<R> records) {
    this.records = records;
  }
}
