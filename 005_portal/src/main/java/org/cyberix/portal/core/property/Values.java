package org.cyberix.portal.core.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Property values of one module of a portal. A value is what JSON gives: JSONObject, JSONArray,
 * String, Number or Boolean.
 */
public class Values {

  private final Module module;
  final Map<String, Object> values;

  public Values(Module module, Map<String, Object> values) {
    this.module = module;
    this.values = values;
  }

  public Module getModule() {
    return module;
  }

  /** The value of the property, or null when it has none. */
  public Object get(String name) {
    return values.get(name);
  }

  public Map<String, Object> asMap() {
    return Collections.unmodifiableMap(values);
  }

  /** A changeable copy; changes reach the database only through PropertiesDao.setProperties. */
  public Mutable toMutable() {
    return new Mutable(module, new LinkedHashMap<>(values));
  }

  /**
   * Values that can be changed.
   */
  public static class Mutable extends Values {

    Mutable(Module module, Map<String, Object> values) {
      super(module, values);
    }

    public void set(String name, Object value) {
      values.put(name, value);
    }
  }

}
