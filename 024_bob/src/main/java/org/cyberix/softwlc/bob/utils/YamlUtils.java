/*
 * Loads a parser configuration from YAML; the path and file overloads open a stream and hand it to
 * the stream overload, which builds a SnakeYAML loader rooted at ExcelParserConfig.
 */
package org.cyberix.softwlc.bob.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cyberix.softwlc.bob.external.yaml.model.ColumnDiscoveryType;
import org.cyberix.softwlc.bob.external.yaml.model.ExcelParserConfig;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class YamlUtils {

    private static final String COLUMNS = "columns";
    private static final String TYPE = "type";

    public static <T> T getConfigFromFile(String filepath) throws IOException {
        File file = new File(filepath);
        return getConfigFromFile(file);
    }

    public static <T> T getConfigFromFile(File file) throws IOException {
        // Try-with-resources closes the file stream after parsing, also when parsing fails.
        try (
                InputStream targetStream = new FileInputStream(file)
        ) {
            return getConfigFromFile(targetStream);
        }
    }

    public static <T> T getConfigFromFile(InputStream fileStream) {
        Constructor constructor = new Constructor(ExcelParserConfig.class);
        TypeDescription customTypeDescription = new TypeDescription(ExcelParserConfig.class);
        // Generic types are erased at runtime, so SnakeYAML is told that columns holds String keys
        // with Object values.
        customTypeDescription.addPropertyParameters(COLUMNS, String.class, Object.class);
        customTypeDescription.addPropertyParameters(TYPE, ColumnDiscoveryType.class);
        constructor.addTypeDescription(customTypeDescription);
        Yaml yaml = new Yaml(constructor);
        // The result is cast unchecked to T, so a mismatched T fails only where the caller uses
        // it.
        return yaml.load(fileStream);
    }
}
