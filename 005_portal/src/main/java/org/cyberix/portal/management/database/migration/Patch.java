package org.cyberix.portal.management.database.migration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One step of a {@link Migration}: a public method taking the java.sql.Connection to change.
 * Steps run in the order of their version.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Patch {

  int version();

  String description();

}
