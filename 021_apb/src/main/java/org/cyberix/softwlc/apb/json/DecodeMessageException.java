/*
 * Unchecked exception for JSON messages that cannot be decoded. It carries the parsed command when
 * one is known, and null when built with the message-only constructor, as Parser does for an
 * unknown cmd.
 */
package org.cyberix.softwlc.apb.json;

import org.cyberix.softwlc.apb.message.Command;
import org.jetbrains.annotations.Nullable;

public class DecodeMessageException extends RuntimeException {
    @Nullable
    private final Command command;

    public DecodeMessageException(String message) {
        this(message, null, null);
    }

    public DecodeMessageException(String message, @Nullable Command command, @Nullable Exception cause) {
        super(message, cause);
        this.command = command;
    }

    @Nullable
    public Command getCommand() {
        return command;
    }
}
