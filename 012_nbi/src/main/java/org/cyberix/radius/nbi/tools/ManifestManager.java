package org.cyberix.radius.nbi.tools;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.cyberix.radius.nbi.logger.Log;

/**
 * Reads main attributes of the manifest of an archive (the deployed service .aar).
 */
public final class ManifestManager {
    public static final String UNKNOWN = "unknown";

    private ManifestManager() {
    }

    /** The attribute's value, or "unknown" when the archive, its manifest or the attribute is missing. */
    public static String getParameter(String archivePath, Attributes.Name name) {
        File file = new File(archivePath);
        if (file.isFile()) {
            try (JarFile jar = new JarFile(file)) {
                Manifest manifest = jar.getManifest();
                String value = manifest == null ? null : manifest.getMainAttributes().getValue(name);
                if (value != null) {
                    return value;
                }
            } catch (IOException e) {
                Log.l.warn("Cannot read the manifest of " + archivePath, e);
            }
        }
        Log.l.warn("No %s in %s", name, archivePath);
        return UNKNOWN;
    }
}
