/*
 * Collects one service profile: name, domain, volume and time quotas, a quota reset schedule and a
 * list of RADIUS attributes. appendAttr is the entry point for raw name/operator/value triples. It
 * pulls quota settings out of Cisco-AVPair values and builds RADIUS attributes for the rest.
 * toJson then renders the profile, with quotas keyed by their AV-pair prefixes and attributes as
 * string triples.
 */
package org.cyberix.softwlc.pcrf.common.service;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.jradius.exception.UnknownAttributeException;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.packet.attribute.RadiusAttribute;

import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

public class ServiceProfileObj {
  private static final Pattern DIGIT_REGEX = Pattern.compile("\\d+");
  /**
   * -1 means no quota was set; toJson writes the -1 unchanged.
   */
  private long quotaVolume = -1L;
  private long quotaTime = -1L;
  private String name, domain, quotaCronReset;
  private final List<RadiusAttribute> radAttrs = new ArrayList<>();

  public ServiceProfileObj(String name, String domain) {
    this.name = name;
    this.domain = domain;
  }

  public long getQuotaVolume() {
    return quotaVolume;
  }

  public void setQuotaVolume(long quotaVolume) {
    this.quotaVolume = quotaVolume;
  }

  public long getQuotaTime() {
    return quotaTime;
  }

  public void setQuotaTime(long quotaTime) {
    this.quotaTime = quotaTime;
  }

  /**
   * The quota keys are the AV-pair prefix strings, not JsonMsgLabel names. A quotaCronReset that
   * was never set is written as JSON null.
   */
  public JsonObject toJson() {
    final JsonObject profile = new JsonObject()
      .put(JsonMsgLabel.service_name.name(), this.name)
      .put(JsonMsgLabel.service_domain.name(), this.domain)
      .put(CiscoAvPairPrefix.quotaVolume.getPrefix(), this.quotaVolume)
      .put(CiscoAvPairPrefix.quotaTime.getPrefix(), this.quotaTime)
      .put(CiscoAvPairPrefix.quotaCronReset.getPrefix(), this.quotaCronReset);

    // Each attribute becomes a three-element array of name, operator text and value text, in
    // insertion order. A null value becomes the string "null" through Objects.toString.
    final List<JsonArray> attrs = radAttrs.stream().map(ra -> new JsonArray()
      .add(ra.getAttributeName())
      .add(RadiusAttribute.Operator.operatorToString(ra.getAttributeOp()))
      .add(Objects.toString(ra.getValue()))
    ).collect(Collectors.toList());
    profile.put("Attributes", attrs);

    return profile;
  }

  /**
   * Null attributes are dropped, so the list never holds null.
   */
  public void addRadiusAttr(RadiusAttribute radAttr) {
    if (null != radAttr) {
      radAttrs.add(radAttr);
    }
  }

  /**
   * Returns the internal list itself, so changes a caller makes to it show up in later toJson
   * output.
   */
  public List<RadiusAttribute> getRadAttrs() {
    return radAttrs;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Only Cisco-AVPair names get special handling. For a quota time or quota volume prefix, the
   * first run of digits anywhere in the value (prefix included) becomes the quota. For example, a
   * digit-free prefix followed by 3600 sets 3600, and the method returns without storing an
   * attribute. In every other case, including a failed parse, the triple is passed to
   * AttributeFactory.
   */
  public void appendAttr(Logger logger, String name, String op, String value) {
    if (null != name && name.equals("Cisco-AVPair")) {
      if (value.startsWith(CiscoAvPairPrefix.quotaTime.getPrefix())) {
        Matcher matcher = DIGIT_REGEX.matcher(value);
        if (matcher.find()) {
          try {
            setQuotaTime(Long.parseLong(matcher.group()));
            return;
          } catch (NumberFormatException ne) {
            // A digit run too long for a long lands here; the value is then still tried as a
            // RADIUS attribute below.
            logger.error("Error wile parse value from {}: {}", value, ne);
          }
        }
      } else if (value.startsWith(CiscoAvPairPrefix.quotaVolume.getPrefix())) {
        Matcher matcher = DIGIT_REGEX.matcher(value);
        if (matcher.find()) {
          try {
            setQuotaVolume(Long.parseLong(matcher.group()));
            return;
          } catch (NumberFormatException ne) {
            logger.error("Error wile parse value from {}: {}", value, ne);
          }
        }
      } else if (value.startsWith(CiscoAvPairPrefix.quotaCronReset.getPrefix())) {
        // Keeps only the text after the prefix. There is no return here, so the full AV-pair is
        // also added as an attribute.
        setQuotaCronReset(value.substring(CiscoAvPairPrefix.quotaCronReset.getPrefix().length()));
      }
    }

    try {
      RadiusAttribute ra = AttributeFactory.newAttribute(name, value, op);
      // Attributes whose type is 3000 or above are dropped without logging.
      if (ra.getType() < 3000L) {
        addRadiusAttr(ra);
      }
    } catch (UnknownAttributeException una) {
      // An unknown attribute name leaves the profile unchanged apart from the log entry.
      logger.error("Can't build RadiusAttribute for {}{}{}", name, op, value, una);
    }
  }

  public String getQuotaCronReset() {
    return quotaCronReset;
  }

  public void setQuotaCronReset(String quotaCronReset) {
    this.quotaCronReset = quotaCronReset;
  }
}
