package org.cyberix.portal.core;

/**
 * A portal: its id, unique name and domain.
 */
public class Portal {

  private final int id;
  private final String name;
  private final AccessScope scope;

  public Portal(int id, String name, AccessScope scope) {
    this.id = id;
    this.name = name;
    this.scope = scope;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public AccessScope getScope() {
    return scope;
  }

  @Override
  public String toString() {
    return name;
  }

}
