/*
 * Languages a template may use, each tied to the short tag that stands for it in JSON.
 */
package org.cyberix.softwlc.notification.template;

public enum TemplateLanguage {
    RUSSIAN("ru"),
    ENGLISH("en"),
    KAZAKH("kk"),
    CHINESE("zh"),
    FRENCH("fr"),
    GERMAN("de"),
    SPANISH("es"),
    ITALIAN("it"),
    FARSI("fa"),
    JAPANESE("ja"),
    MONGOLIAN("mn"),
    BURYAT("bua"),
    UZBEK("uz");

    private final String tag;

    TemplateLanguage(String tag) {
        this.tag = tag;
    }

    /**
     * Scans for an exact, case-sensitive tag match. Any miss, including null, returns RUSSIAN, so
     * getByTag("de") gives GERMAN while getByTag("DE") gives RUSSIAN.
     */
    public static TemplateLanguage getByTag(String tag) {
        for(TemplateLanguage lang : values()) {
            if(lang.getTag().equals(tag))
                return lang;
        }
        return RUSSIAN;
    }

    public String getTag() {
        return tag;
    }
}
