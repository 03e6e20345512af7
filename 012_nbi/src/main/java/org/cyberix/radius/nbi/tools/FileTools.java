package org.cyberix.radius.nbi.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.logger.Log;

/**
 * File helpers.
 */
public final class FileTools {

    private FileTools() {
    }

    /**
     * The files of the directory whose names match the regex, sorted by name; empty when the
     * directory is missing or unreadable (the locale is the caller's, for its own messages).
     */
    public static Collection<File> loadFileListRegex(Locale locale, String dir, String regex) {
        Pattern pattern = Pattern.compile(regex);
        File[] files = new File(dir).listFiles(f -> f.isFile() && pattern.matcher(f.getName()).matches());
        if (files == null) {
            Log.l.warn("Directory %s is missing or unreadable (%s)", dir, locale);
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return new ArrayList<>(Arrays.asList(files));
    }
}
