package org.cyberix.softwlc.notification.object.event;

import java.util.Map;

import org.cyberix.softwlc.notification.EnumUtils;
import org.cyberix.softwlc.notification.generated.tables.IncomingEvents;
import org.jooq.Field;

/** Enum implements all incomingEvent columns, which can be used for sorting and counting statistics. */
public enum IncomingEventColumn {
  PHONE(IncomingEvents.INCOMING_EVENTS.PHONE, "phone"),
  TYPE(IncomingEvents.INCOMING_EVENTS.EVENT_TYPE, "event_type"),
  TIME_UPDATE(IncomingEvents.INCOMING_EVENTS.TIME_UPDATED, "time_updated"),
  PORTAL(IncomingEvents.INCOMING_EVENTS.PORTAL, "portal"),
  SSID(IncomingEvents.INCOMING_EVENTS.SSID, "ssid"),
  DOMAIN(IncomingEvents.INCOMING_EVENTS.DOMAIN, "domain"),
  GEO_DOMAIN(IncomingEvents.INCOMING_EVENTS.GEO_DOMAIN, "geodomain"),
  ;

  /**
   * Built once when the enum class loads, from every constant. Lookups go by alias, so each alias
   * should stay unique.
   */
  protected static final Map<String, IncomingEventColumn> ALL_BY_ALIAS =
      EnumUtils.collectToMap(values(), IncomingEventColumn::getAlias);

  private final Field<?> field;
  private final String alias;

  IncomingEventColumn(final Field<?> field, final String alias) {
    this.field = field;
    this.alias = alias;
  }

  /**
   * Get IncomingEventColumn by API alias.
   *
   * @param tag alias of column
   * @return IncomingEventColumn by alias
   * @throws IllegalArgumentException if tag is not a known column alias
   */
  public static IncomingEventColumn byAlias(final String tag) {
    // The match is exact and case-sensitive. Any tag not listed above, including a differently
    // cased one, reaches the exception.
    IncomingEventColumn incomingEventColumn = ALL_BY_ALIAS.get(tag);
    if (incomingEventColumn == null) {
      throw new IllegalArgumentException("Unknown column: " + tag);
    }
    return incomingEventColumn;
  }

  public Field<?> getField() {
    return field;
  }

  public String getAlias() {
    return alias;
  }
}
