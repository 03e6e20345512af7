/*
 * Marks a type as a Spring service and carries a required request name that is kept at runtime, so
 * it can be read by reflection.
 */
package org.cyberix.softwlc.notification.service.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Service;

@Service
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AsyncHandler {
    // Has no default, so every use of the annotation must supply a value.
    String request();
}
