package org.cyberix.radius.nbi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an operation of RadiusNbiService that every authenticated user may call, whatever the
 * state of the account (see UserDetails.isAllowedMethod).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AlwaysAllowed {
}
