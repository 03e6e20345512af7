/*
 * Turns three application exceptions thrown from Spring web controllers into JSON error responses.
 * Each body is a single-entry map that holds the exception message under "message". Invalid input
 * maps to 400, a general gateway failure to 500 and a missing optional service to 503.
 */
package org.cyberix.softwlc.notification.service.httpapi;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.notification.exception.IllegalInputException;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.exception.NotConfiguredServiceException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class ApiExceptionHandler {
    @ExceptionHandler
    public ResponseEntity<Map<String, String>> illegalInput(IllegalInputException exception) {
        Map<String, String> content = new HashMap<>();
        content.put("message", exception.getMessage());
        return new ResponseEntity<>(content, HttpStatus.BAD_REQUEST);
    }

    /**
     * Spring picks the handler whose parameter type is closest to the thrown exception, so a
     * subtype that has its own handler in this class is answered there, not here.
     */
    @ExceptionHandler
    public ResponseEntity<Map<String, String>> sendingError(NgwException exception) {
        Map<String, String> content = new HashMap<>();
        content.put("message", exception.getMessage());
        return new ResponseEntity<>(content, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler
    public ResponseEntity<Map<String, String>> notConfigured(NotConfiguredServiceException exception) {
        Map<String, String> content = new HashMap<>();
        content.put("message", exception.getMessage());
        return new ResponseEntity<>(content, HttpStatus.SERVICE_UNAVAILABLE);
    }
}
