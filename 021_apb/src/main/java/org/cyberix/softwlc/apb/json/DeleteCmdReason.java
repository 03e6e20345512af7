/*
 * Maps the protocol text of a delete request's reason field to enum constants and back. parse
 * looks the text up in a static map built from every constant's reason string, and returns null
 * for text that matches none.
 */
package org.cyberix.softwlc.apb.json;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Значения для поля reason в запросе на удаление
 */
public enum DeleteCmdReason {
    forced("forced"),
    roamingTimeout("roaming noaction timeout"),
    awayTimeout("away timeout"),
    scenarioExpired("scenario limit expired"),
    coaDisconnect("disconnect-coa"),
    simultaneousUse("simultaneous use");

    /**
     * Collectors.toMap throws on duplicate keys, so two constants sharing one reason string would
     * make class initialization fail.
     */
    private static final Map<String, DeleteCmdReason> BY_REASON = Arrays.stream(DeleteCmdReason.values())
            .collect(Collectors.toMap(DeleteCmdReason::getReason, Function.identity()));

    @Nullable
    public static DeleteCmdReason parse(String value) {
        return BY_REASON.get(value);
    }

    @NotNull
    private final String reason;

    @NotNull
    public String getReason() {
        return reason;
    }

    DeleteCmdReason(@NotNull String reason) {
        if (reason == null) {
            throw new NullPointerException("reason is marked non-null but is null");
        }
        this.reason = reason;
    }
}
