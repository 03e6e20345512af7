package org.cyberix.softwlc.notification.object.message;

import java.util.Map;

import org.cyberix.softwlc.notification.EnumUtils;
import org.cyberix.softwlc.notification.generated.tables.Messages;
import org.jooq.Field;

/** Enum implements all message columns, which can be used for sorting and counting statistics. */
public enum MessageColumn {
  /**
   * Aliases are the names the API accepts from clients. Renaming one changes which requests are
   * valid.
   */
  PHONE(Messages.MESSAGES.PHONE, "phone"),
  SSID(Messages.MESSAGES.SSID, "ssid"),
  DOMAIN(Messages.MESSAGES.DOMAIN, "domain"),
  GEO_DOMAIN(Messages.MESSAGES.GEO_DOMAIN, "geodomain"),
  PORTAL(Messages.MESSAGES.PORTAL, "portal"),
  STATUS(Messages.MESSAGES.STATUS, "status"),
  TIME_SENT(Messages.MESSAGES.TIME_SENT, "time_sent"),
  PARTS_SENT(Messages.MESSAGES.PARTS_SENT, "parts_sent"),
  PARTS_DELIVERED(Messages.MESSAGES.PARTS_DELIVERED, "parts_delivered"),
  TYPE(Messages.MESSAGES.TYPE, "type"),
  MESSAGE_ID(Messages.MESSAGES.MESSAGE_ID, "message_id"),
  TEXT(Messages.MESSAGES.TEXT, "text"),
  ;

  /**
   * Built once when the enum class loads. Lookups go by alias, so adding a constant with an alias
   * that is already used makes lookups ambiguous.
   */
  protected static final Map<String, MessageColumn> ALL_BY_ALIAS =
      EnumUtils.collectToMap(values(), MessageColumn::getAlias);

  private final Field<?> field;
  private final String alias;

  MessageColumn(final Field<?> field, final String alias) {
    this.field = field;
    this.alias = alias;
  }

  /**
   * Get MessageColumn by API alias.
   *
   * @param tag alias of column
   * @return MessageColumn by alias
   * @throws IllegalArgumentException if tag is not a known column alias
   */
  public static MessageColumn byAlias(final String tag) {
    // The match is exact and case-sensitive. An unknown tag fails with IllegalArgumentException
    // rather than returning null.
    MessageColumn messageColumn = ALL_BY_ALIAS.get(tag);
    if (messageColumn == null) {
      throw new IllegalArgumentException("Unknown column: " + tag);
    }
    return messageColumn;
  }

  public Field<?> getField() {
    return field;
  }

  public String getAlias() {
    return alias;
  }
}
