package org.cyberix.portal;

import org.cyberix.portal.utils.VersionInfo;

/**
 * Version of the running portal, as {@link VersionInfo} resolves it.
 */
public final class ApplicationVersion {

  public static final String CURRENT = new VersionInfo().getVersion();

  private ApplicationVersion() {
  }

}
