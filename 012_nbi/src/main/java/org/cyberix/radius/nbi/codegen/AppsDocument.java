package org.cyberix.radius.nbi.codegen;

/**
 * Skeleton of the JAXB document of the PCRF applications that ObjectFactory registers: only its
 * element types for now; the apps commanders (issue nbi-pcrf) give them their content.
 */
public class AppsDocument {

    public static class Apps {

        public static class Tags {

            public static class Tag {
            }
        }
    }

    public static class TagDefinition {

        public static class Tag {
        }
    }
}
