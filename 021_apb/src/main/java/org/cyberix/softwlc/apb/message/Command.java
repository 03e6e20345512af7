/*
 * Maps each request command string to its paired response string, so a handler can look up a
 * command by name and answer with the matching response. For example, parse("add-request") returns
 * ADD, whose response command is "add-response".
 */
package org.cyberix.softwlc.apb.message;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
public enum Command implements Serializable {
    ADD("add-request", "add-response"),
    UPDATE("update-request", "update-response"),
    DELETE("del-request", "del-response"),
    SUBSCRIBE("subscribe-request", "subscribe-response"),
    MAC_AUTH("mac-auth-request", "mac-auth-response");

    /**
     * Built from the request strings only, so parse("add-response") returns null. Collectors.toMap
     * throws on duplicate keys, so each request string must be unique or the enum fails to
     * initialize.
     */
    private static final Map<String, Command> BY_COMMAND = Arrays.stream(values())
            .collect(Collectors.toMap(Command::getCommand, Function.identity()));

    /**
     * Returns null for an unknown string or for null.
     */
    @Nullable
    public static Command parse(String command) {
        return BY_COMMAND.get(command);
    }

    @NotNull
    private final String command;
    @NotNull
    private final String responseCommand;

    /**
     * Rejects a null for either string at construction.
     */
    Command(@NotNull String command, @NotNull String responseCommand) {
        if (command == null) {
            throw new NullPointerException("command is marked non-null but is null");
        }
        if (responseCommand == null) {
            throw new NullPointerException("responseCommand is marked non-null but is null");
        }
        this.command = command;
        this.responseCommand = responseCommand;
    }
}
