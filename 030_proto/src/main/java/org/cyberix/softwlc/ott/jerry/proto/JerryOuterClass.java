/*
 * Builds the protobuf schema for the Jerry messages once, when the class is first loaded, from
 * serialized descriptor bytes. It then gives each message class in this package its descriptor and
 * its reflection accessor table. The static block parses the schema against its Timestamp
 * dependency, looks up each message type by position, and pairs it with the property names used
 * for reflective get and set. Message classes read these package-private fields, so they depend on
 * this class having been initialized first. The extension registration methods add nothing to a
 * registry, because the schema declares no extensions.
 */
package org.cyberix.softwlc.ott.jerry.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.TimestampProto;

/**
 * Holds only static schema state for the package; nothing here is per instance.
 */
public final class JerryOuterClass {
    /**
     * Private so that no instances can be created; every member is static.
     */
    private JerryOuterClass() {
    }

    /**
     * Assigned exactly once in the static block, as the message type at index 0 of the parsed
     * schema.
     */
    static final Descriptors.Descriptor
            internal_static_Id_descriptor;
    /**
     * Built in the static block from the descriptor above; the protobuf runtime uses it to reach
     * the Id class's accessors by reflection.
     */
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Id_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_Ids_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Ids_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_File_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_File_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_Files_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Files_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_Configs_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Configs_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_Config_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Config_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_Filter_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Filter_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_Query_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Query_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_Delete_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Delete_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_DeleteResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_DeleteResult_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_UpdateRequest_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_UpdateRequest_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_Update_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_Update_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_UpdateResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_UpdateResult_fieldAccessorTable;

    static final Descriptors.Descriptor
            internal_static_SearchRequest_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_SearchRequest_fieldAccessorTable;

    /**
     * Returns the parsed schema, for example to message classes and reflection-based tools. It is
     * non-null by the time any caller runs, because the JVM finishes the static block before the
     * method can execute.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Not final because it is assigned inside the static block; it is read through getDescriptor.
     */
    private static Descriptors.FileDescriptor descriptor;
    static {
        // Serialized schema whose characters are the raw descriptor bytes, split into literal
        // chunks that are joined before parsing. Editing one chunk by hand corrupts the whole
        // encoding, so the schema must be re-encoded as a unit.
        String[] descriptorData = {
                "\n\013jerry.proto\032\037google/protobuf/timestamp." +
                        "proto\"\020\n\002Id\022\n\n\002id\030\001 \001(\t\"\021\n\003Ids\022\n\n\002id\030\001 \003" +
                        "(\t\"\341\001\n\004File\022\n\n\002id\030\001 \001(\t\022\021\n\tfile_name\030\002 \001(" +
                        "\t\022\016\n\006domain\030\003 \001(\t\022\014\n\004name\030\004 \001(\t\022\020\n\010dev_ty" +
                        "pe\030\005 \001(\t\022/\n\013upload_date\030\006 \001(\0132\032.google.p" +
                        "rotobuf.Timestamp\022\036\n\007content\030\007 \001(\0162\r.Fil" +
                        "e.Content\022\016\n\006length\030\010 \001(\003\022\013\n\003md5\030\t \001(\t\"" +
                        "\034\n\007Content\022\007\n\003CLI\020\000\022\010\n\004JSON\020\001\"+\n\005Files\022\r" +
                        "\n\005total\030\001 \001(\005\022\023\n\004file\030\002 \003(\0132\005.File\"\"\n\007Co" +
                        "nfigs\022\027\n\006config\030\001 \003(\0132\007.Config\",\n\006Config\022" +
                        "\023\n\004file\030\001 \001(\0132\005.File\022\r\n\005value\030\002 \001(\014\"&\n\006F" +
                        "ilter\022\r\n\005param\030\001 \001(\t\022\r\n\005value\030\002 \001(\t\"M\n\005Q" +
                        "uery\022\016\n\006offset\030\001 \001(\005\022\r\n\005limit\030\002 \001(\005\022\014\n\004so" +
                        "rt\030\003 \003(\t\022\027\n\006filter\030\004 \003(\0132\007.Filter\"%\n\006Del" +
                        "ete\022\n\n\002id\030\001 \001(\t\022\017\n\007success\030\002 \001(\010\"\'\n\014Del" +
                        "eteResult\022\027\n\006delete\030\001 \001(\0132\007.Delete\"*\n\rUp" +
                        "dateRequest\022\n\n\002id\030\001 \001(\t\022\r\n\005value\030\002 \001(\014\"%\n" +
                        "\006Update\022\n\n\002id\030\001 \001(\t\022\017\n\007success\030\002 \001(\010\"\'\n\014U" +
                        "pdateResult\022\027\n\006update\030\001 \001(\0132\007.Update\"2\n\r" +
                        "SearchRequest\022\014\n\004name\030\001 \001(\t\022\023\n\013device_ty" +
                        "pe\030\002 \001(\t2\303\001\n\005Jerry\022\030\n\006Create\022\007.Config\032\003.I" +
                        "d\"\000\022\026\n\004Read\022\003.Id\032\007.Config\"\000\022#\n\006Search\022\016.S" +
                        "earchRequest\032\007.Config\"\000\022)\n\006Update\022\016.Upda" +
                        "teRequest\032\r.UpdateResult\"\000\022\036\n\006Delete\022\003.I" +
                        "d\032\r.DeleteResult\"\000\022\030\n\004List\022\006.Query\032\006.File" +
                        "s\"\000B%\n!org.cyberix.softwlc.ott.jerry.proto" +
                        "P\001b\006proto3"
        };
        // Parses the bytes and links them against Timestamp's descriptor. The dependency array
        // must include every file the schema imports, or Timestamp-typed fields cannot be resolved
        // and class initialization fails.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                descriptorData,
                new Descriptors.FileDescriptor[]{
                        TimestampProto.getDescriptor(),
                });
        // Message types are fetched by position, so indexes 0 to 13 must follow the declaration
        // order inside the serialized schema. Reordering messages there without shifting these
        // indexes would attach each accessor table to the wrong type.
        internal_static_Id_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The runtime joins each camel-case name with prefixes such as get, set and has to find
        // methods on the message and builder classes by reflection. There is one name per field,
        // in field order.
        internal_static_Id_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Id_descriptor,
                new String[]{"Id",});
        internal_static_Ids_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // Ids uses the same single property name as Id, so each table looks for accessors named
        // after Id on its own class.
        internal_static_Ids_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Ids_descriptor,
                new String[]{"Id",});
        internal_static_File_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // File has the longest table, nine names. Adding or removing a field in File's schema
        // requires the same change here, in the same position.
        internal_static_File_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_File_descriptor,
                new String[]{"Id", "FileName", "Domain", "Name", "DevType", "UploadDate", "Content", "Length", "Md5",});
        internal_static_Files_descriptor =
                getDescriptor().getMessageTypes().get(3);
        // Total and File are Files' two properties, in field order.
        internal_static_Files_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Files_descriptor,
                new String[]{"Total", "File",});
        internal_static_Configs_descriptor =
                getDescriptor().getMessageTypes().get(4);
        // Configs has one property, Config, resolved on the Configs class.
        internal_static_Configs_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Configs_descriptor,
                new String[]{"Config",});
        internal_static_Config_descriptor =
                getDescriptor().getMessageTypes().get(5);
        // Config pairs a File with a Value property.
        internal_static_Config_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Config_descriptor,
                new String[]{"File", "Value",});
        internal_static_Filter_descriptor =
                getDescriptor().getMessageTypes().get(6);
        // Filter holds a Param and a Value property; Query refers to Filter by type.
        internal_static_Filter_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Filter_descriptor,
                new String[]{"Param", "Value",});
        internal_static_Query_descriptor =
                getDescriptor().getMessageTypes().get(7);
        // Offset, Limit, Sort and Filter match the accessors declared in QueryOrBuilder.
        internal_static_Query_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Query_descriptor,
                new String[]{"Offset", "Limit", "Sort", "Filter",});
        internal_static_Delete_descriptor =
                getDescriptor().getMessageTypes().get(8);
        // Delete has an Id and a Success property; DeleteResult at index 9 refers to it.
        internal_static_Delete_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Delete_descriptor,
                new String[]{"Id", "Success",});
        internal_static_DeleteResult_descriptor =
                getDescriptor().getMessageTypes().get(9);
        // DeleteResult wraps a single Delete property.
        internal_static_DeleteResult_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_DeleteResult_descriptor,
                new String[]{"Delete",});
        internal_static_UpdateRequest_descriptor =
                getDescriptor().getMessageTypes().get(10);
        // UpdateRequest carries an Id and a Value property.
        internal_static_UpdateRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_UpdateRequest_descriptor,
                new String[]{"Id", "Value",});
        internal_static_Update_descriptor =
                getDescriptor().getMessageTypes().get(11);
        // Id and Success match getId and getSuccess in UpdateOrBuilder.
        internal_static_Update_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Update_descriptor,
                new String[]{"Id", "Success",});
        internal_static_UpdateResult_descriptor =
                getDescriptor().getMessageTypes().get(12);
        // UpdateResult wraps a single Update property.
        internal_static_UpdateResult_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_UpdateResult_descriptor,
                new String[]{"Update",});
        internal_static_SearchRequest_descriptor =
                getDescriptor().getMessageTypes().get(13);
        // Name and DeviceType correspond to getName and getDeviceType in SearchRequestOrBuilder.
        internal_static_SearchRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_SearchRequest_descriptor,
                new String[]{"Name", "DeviceType",});
        // Calls the Timestamp descriptor getter again and discards the result; the call makes sure
        // the Timestamp schema class has been initialized.
        TimestampProto.getDescriptor();
    }

    /**
     * Leaves the registry unchanged, because this schema declares no extensions.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * A full registry is also a lite registry, so it can share the lite registration path.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // The cast selects the lite overload; without it the call would resolve to this same
        // method and recurse without end.
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }
}
