package org.cyberix.softwlc.pcrf.language;

import java.util.Locale;

/** Locale of the message texts asked for by a "locale" parameter. */
public final class Msg {

    private Msg() {
    }

    /** "en", "en_US" or "en-US" give that locale; null or blank give null (the default texts). */
    public static Locale parseLocale(String value) {
        if (value == null || value.isBlank()) return null;
        return Locale.forLanguageTag(value.trim().replace('_', '-'));
    }
}
