/*
 * Turns exceptions thrown during request handling into JSON error replies. Each handler logs the
 * exception with its stack trace, then picks an HTTP status and a message and passes both to
 * sendError, which writes the body straight to the servlet response. Spring picks the handler
 * whose exception type is closest to the thrown one, so the catch-all Exception handler runs only
 * when none of the three narrower handlers matches.
 */
package org.cyberix.softwlc.doors.exception;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.doors.bean.FailStatusResponse;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandlerController {

    private final static Logger logger = LogManager.getLogger(GlobalExceptionHandlerController.class);
    /**
     * One shared mapper is used by every handler, and it only serialises the FailStatusResponse
     * body.
     */
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @ExceptionHandler(CustomException.class)
    public void handleCustomException(HttpServletResponse response, CustomException e) throws IOException {
        logger.error("Unexpected error", e);
        // Both the status and the message come from the exception itself, so the client sees
        // whatever text the code that threw it supplied.
        sendError(response, e.getHttpStatus(), e.getMessage());
    }

    @ExceptionHandler(AccessDeniedException.class)
    public void handleAccessDeniedException(HttpServletResponse response, AccessDeniedException e) throws IOException {
        logger.error("Access denied", e);
        // The exception's own message goes only to the log, and the client gets a fixed text.
        sendError(response, HttpStatus.FORBIDDEN, "Access denied");
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public void handleIllegalArgumentException(HttpServletResponse response, IllegalArgumentException e) throws IOException {
        logger.error("Something went wrong", e);
        sendError(response, HttpStatus.BAD_REQUEST, "Something went wrong");
    }

    /**
     * Only for unexpected errors.
     */
    @ExceptionHandler({Exception.class})
    public void handleException(HttpServletResponse response, Exception e) throws IOException {
        logger.error("Something went wrong", e);
        sendError(response, HttpStatus.BAD_REQUEST, "Something went wrong");
    }

    /**
     * Status, content type and encoding are set before getWriter is called, because the writer's
     * charset is fixed once it is obtained. The handlers return void, so this written body is the
     * whole reply.
     */
    private void sendError(HttpServletResponse response, HttpStatus httpStatus, String error) throws IOException {
        response.setStatus(httpStatus.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        FailStatusResponse failStatusResponse = new FailStatusResponse(error);
        response.getWriter().write(OBJECT_MAPPER.writeValueAsString(failStatusResponse));
    }

}
