/*
 * Reply sent when a request for a command fails, marked with status "failed". It includes the
 * service name and the error text when the error has a message.
 */
package org.cyberix.softwlc.apb.message;

import lombok.RequiredArgsConstructor;
import org.cyberix.softwlc.apb.json.ResponseBuilder;

@RequiredArgsConstructor
public class FailedMessage implements EncodableMessage {
    private final String service;
    private final Command command;
    private final Throwable decodeError;

    @Override
    public String encode() {
        final ResponseBuilder response = new ResponseBuilder(command)
                .withStatus("failed");
        // A Throwable with no message adds no service-error part, so the reply carries only the
        // command and the failed status.
        if (decodeError.getMessage() != null) {
            response.withServiceError(service, decodeError.getMessage());
        }
        return response.build();
    }

    @Override
    public String getType() {
        // Reports the response name, for example "mac-auth-response" for MAC_AUTH.
        return command.getResponseCommand();
    }

    @Override
    public String toString() {
        return encode();
    }
}
