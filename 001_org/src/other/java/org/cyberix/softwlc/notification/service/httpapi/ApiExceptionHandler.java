/*
 * Turns the two service exceptions raised while handling an HTTP request into JSON error
 * responses. The body holds only the exception message under "message". Bad input maps to status
 * 400 and sending failures map to status 500.
 */
package org.cyberix.softwlc.notification.service.httpapi;

import org.cyberix.softwlc.notification.exception.IllegalInputException;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Class handles custom exceptions of notifications-service during http request.
 */
@ControllerAdvice
public class ApiExceptionHandler {

    /**
     * The handled exception type comes from the parameter, so any IllegalInputException thrown by
     * a controller produces {"message": ...} with status 400.
     */
    @ExceptionHandler
    public ResponseEntity<JSONObject> illegalInput(IllegalInputException exception) {
        JSONObject content = new JSONObject();

        content.put("message", exception.getMessage());

        return new ResponseEntity<>(content, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler
    public ResponseEntity<JSONObject> sendingError(NgwException exception) {
        JSONObject content = new JSONObject();

        content.put("message", exception.getMessage());

        return new ResponseEntity<>(content, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
