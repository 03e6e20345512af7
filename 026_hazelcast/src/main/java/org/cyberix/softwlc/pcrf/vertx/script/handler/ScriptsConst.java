package org.cyberix.softwlc.pcrf.vertx.script.handler;

/**
 * Holds only constants; the private constructor blocks instantiation.
 */
public final class ScriptsConst {

    private ScriptsConst() {

    }

    // Имя таблицы со скриптами.
    public static final String PCRF_SCRIPTS_TABLE = "PCRF_SCRIPTS";
    
    // Разделитель в поле title. [@]
    public static final String SPLIT_REGEX = "[@]";
    
    // Маркер повторения.
    public static final String AGAIN_MARKER = "again";
}
