package org.cyberix.portal.core;

/**
 * The domain a portal belongs to, by its full name ("hotel.city.root"). {@link #ROOT} has an empty
 * name and covers every domain.
 */
public final class AccessScope {

  public static final AccessScope ROOT = new AccessScope("");

  private final String domain;

  private AccessScope(String domain) {
    this.domain = domain;
  }

  /** A null or empty name gives {@link #ROOT}. */
  public static AccessScope fromDomainString(String domain) {
    return domain == null || domain.isEmpty() ? ROOT : new AccessScope(domain);
  }

  public String toDomainString() {
    return domain;
  }

  /** True when the other scope is this domain or one nested in it. */
  public boolean includes(AccessScope other) {
    return domain.isEmpty() || other.domain.equals(domain) || other.domain.endsWith("." + domain);
  }

  @Override
  public String toString() {
    return domain;
  }

}
