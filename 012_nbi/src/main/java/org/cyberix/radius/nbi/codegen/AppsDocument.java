package org.cyberix.radius.nbi.codegen;

/**
 * The JAXB document of the PCRF applications that ObjectFactory registers: its element types,
 * which carry no content.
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
