package org.cyberix.softwlc.notification.mail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * NGW mail media type.
 *
 */
public enum NgwEmailMediaType {

    HTML_UTF_8("text", "html", StandardCharsets.UTF_8.name()),
    /**
     * PLAIN carries no charset; callers of getCharset must handle null.
     */
    PLAIN("text", "plain", null);

    private final String subtype;
    private final String type;
    private final String charset;

    /**
     * NgwEmailMediaType constructor.
     *
     * @param type type.
     * @param subtype subtype.
     * @param charset charset.
     */
    NgwEmailMediaType(String type, String subtype, String charset) {
        this.type = type;
        this.subtype = subtype;
        this.charset = charset;
    }

    public String getType() {
        return type;
    }

    public String getCharset() {
        return charset;
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     * Find email media type by name.
     *
     * @param name Media type name.
     * @return NgwEmailMediaType
     */
    public static NgwEmailMediaType findByName(String name) {
        // Any unknown, empty or null name falls back to PLAIN rather than failing.
        return Arrays.stream(NgwEmailMediaType.values())
                .filter(e -> e.name().equals(name))
                .findFirst()
                .orElse(NgwEmailMediaType.PLAIN);
    }

}
