package org.cyberix.radius.nbi.codegen;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the org.cyberix.radius.nbi.codegen package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: org.cyberix.radius.nbi.codegen
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link OttDocument }
     * 
     */
    public OttDocument createOttDocument() {
        // JAXB looks up the @XmlRegistry class in the package and calls these no-argument factory
        // methods to build objects while unmarshalling. Every generated class, including nested
        // ones, needs a method here.
        return new OttDocument();
    }

    /**
     * Create an instance of {@link AppsDocument }
     * 
     */
    public AppsDocument createAppsDocument() {
        return new AppsDocument();
    }

    /**
     * Create an instance of {@link AppsDocument.Apps }
     * 
     */
    public AppsDocument.Apps createAppsDocumentApps() {
        // Nested classes have their own factory methods. Their names join the outer class names,
        // for example createAppsDocumentAppsTagsTag.
        return new AppsDocument.Apps();
    }

    /**
     * Create an instance of {@link AppsDocument.Apps.Tags }
     * 
     */
    public AppsDocument.Apps.Tags createAppsDocumentAppsTags() {
        return new AppsDocument.Apps.Tags();
    }

    /**
     * Create an instance of {@link AppsDocument.TagDefinition }
     * 
     */
    public AppsDocument.TagDefinition createAppsDocumentTagDefinition() {
        return new AppsDocument.TagDefinition();
    }

    /**
     * Create an instance of {@link OttDocument.Capacity }
     * 
     */
    public OttDocument.Capacity createOttDocumentCapacity() {
        return new OttDocument.Capacity();
    }

    /**
     * Create an instance of {@link OttDocument.Param }
     * 
     */
    public OttDocument.Param createOttDocumentParam() {
        return new OttDocument.Param();
    }

    /**
     * Create an instance of {@link AppsDocument.Apps.Tags.Tag }
     * 
     */
    public AppsDocument.Apps.Tags.Tag createAppsDocumentAppsTagsTag() {
        return new AppsDocument.Apps.Tags.Tag();
    }

    /**
     * Create an instance of {@link AppsDocument.TagDefinition.Tag }
     * 
     */
    public AppsDocument.TagDefinition.Tag createAppsDocumentTagDefinitionTag() {
        // AppsDocument.TagDefinition.Tag and AppsDocument.Apps.Tags.Tag are separate types with
        // the same simple name.
        return new AppsDocument.TagDefinition.Tag();
    }

}
