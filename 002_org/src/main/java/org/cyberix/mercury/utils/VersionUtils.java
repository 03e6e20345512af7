/*
 * Parses version strings into a Version message of major, minor and build numbers; a null string
 * maps to the default instance.
 */
package org.cyberix.mercury.utils;

import java.text.ParseException;

import org.cyberix.mercury.Version;

public final class VersionUtils {

    private VersionUtils() {
        throw new UnsupportedOperationException("Unable to create utility class");
    }

    public static Version parse(String s) throws ParseException {
        if (s == null) {
            return Version.newBuilder().getDefaultInstanceForType();
        }

        try {
            // Dots, underscores and hyphens all split, so "2_5-7" gives 2, 5, 7. Parts past the
            // third are ignored, and missing parts become 0, so "1.4" has build 0.
            String[] parts = s.split("[._-]");
            int major = getVersionPart(0, parts);
            int minor = getVersionPart(1, parts);
            int build = getVersionPart(2, parts);

            return Version.newBuilder()
                    .setMajor(major)
                    .setMinor(minor)
                    .setBuild(build)
                    .build();
        } catch (Exception e) {
            // Any failure, such as "1.x" or an empty string, surfaces as a ParseException with
            // offset -1.
            throw new ParseException("Failed to parse version string \"" + s + "\"", -1);
        }
    }

    private static int getVersionPart(int index, String[] parts) {
        return index >= parts.length ? 0 : Integer.parseInt(parts[index]);
    }
}
