/*
 * Builds, when the class is first loaded, one descriptor for the whole schema and, from it, a
 * message descriptor and a reflective field accessor table for each of fifteen message types. A
 * static initializer parses a serialized descriptor string, links it to the Timestamp schema it
 * depends on, then takes each message type by its position and pairs it with the camel-case names
 * of its fields. The package-private fields are assigned only inside that initializer, and the JVM
 * runs it before any other code can read them. The registerAllExtensions overloads add nothing to
 * the registry they receive.
 */
package org.cyberix.softwlc.ott.jerry.proto;

/**
 * Only static members and a private constructor, so the class is never instantiated and all its
 * state is shared.
 */
public final class JerryOuterClass {
  private JerryOuterClass() {}
  /**
   * The body is empty, so a registry passed here comes back unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * The cast makes overload resolution pick the lite overload; without it this call would select
   * this same method and recurse until the stack overflows.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Static final yet assigned in the static block below; if that block throws, class
   * initialization fails with ExceptionInInitializerError and every later access to this class
   * fails too.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Id_descriptor;
  /**
   * Accessor table for Id, built from the descriptor above and the single property name "Id".
   */
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Id_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Ids_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Ids_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Meta_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Meta_fieldAccessorTable;
  /**
   * Descriptor for File, message type index 3, whose seven fields are the ones FileOrBuilder
   * exposes.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_File_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_File_fieldAccessorTable;
  /**
   * Files is position 4 and carries two properties, Total and File.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Files_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Files_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Configs_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Configs_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Config_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Config_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Filter_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Filter_fieldAccessorTable;
  /**
   * Query is position 8, with Offset, Limit, Sort and Filter as its properties.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Query_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Query_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Delete_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Delete_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_DeleteResult_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_DeleteResult_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_UpdateRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_UpdateRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_Update_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Update_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_UpdateResult_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_UpdateResult_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_SearchRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_SearchRequest_fieldAccessorTable;

  /**
   * Returns the value assigned at the start of the static block, so it is non-null for any caller
   * and for the lookups later in that block.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Every message descriptor below is read back through this accessor, so it must have been
    // assigned before the first getMessageTypes call.
    return descriptor;
  }
  /**
   * Not final, but assigned exactly once, inside the static initializer.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized jerry.proto file descriptor
    String[] descriptorData = { "\n\013jerry.proto\032\037google/protobuf/timestamp." +
            "proto\"\020\n\002Id\022\n\n\002id\030\001 \001(\t\"\021\n\003Ids\022\n\n\002id\030\001 \003" +
            "(\t\"w\n\004Meta\022\014\n\004name\030\001 \001(\t\022\016\n\006domain\030\002 \001(\t" +
            "\022\023\n\013device_type\030\003 \001(\t\022\036\n\007content\030\004 \001(\0162\r" +
            ".Meta.Content\"\034\n\007Content\022\007\n\003CLI\020\000\022\010\n\004JSON" +
            "\020\001\"\234\001\n\004File\022\n\n\002id\030\001 \001(\t\022\021\n\tfile_name\030\002 \001" +
            "(\t\022\016\n\006length\030\003 \001(\003\022\022\n\nchunk_size\030\004 \001(\005\022/\n" +
            "\013upload_date\030\005 \001(\0132\032.google.protobuf.Tim" +
            "estamp\022\013\n\003md5\030\006 \001(\t\022\023\n\004meta\030\007 \001(\0132\005.Meta\"" +
            "+\n\005Files\022\r\n\005total\030\001 \001(\005\022\023\n\004file\030\002 \003(\0132\005.F" +
            "ile\"\"\n\007Configs\022\027\n\006config\030\001 \003(\0132\007.Config\"" +
            ",\n\006Config\022\023\n\004file\030\001 \001(\0132\005.File\022\r\n\005value\030\002" +
            " \001(\014\"&\n\006Filter\022\r\n\005param\030\001 \001(\t\022\r\n\005value\030\002 " +
            "\001(\t\"M\n\005Query\022\016\n\006offset\030\001 \001(\005\022\r\n\005limit\030\002 \001" +
            "(\005\022\014\n\004sort\030\003 \003(\t\022\027\n\006filter\030\004 \003(\0132\007.Filter" +
            "\"%\n\006Delete\022\n\n\002id\030\001 \001(\t\022\017\n\007success\030\002 \001(\010\"'\n" +
            "\014DeleteResult\022\027\n\006delete\030\001 \001(\0132\007.Delete\"*" +
            "\n\rUpdateRequest\022\n\n\002id\030\001 \001(\t\022\r\n\005value\030\002 \001(\014" +
            "\"%\n\006Update\022\n\n\002id\030\001 \001(\t\022\017\n\007success\030\002 \001(\010\"\'" +
            "\n\014UpdateResult\022\027\n\006update\030\001 \001(\0132\007.Update\"" +
            "2\n\rSearchRequest\022\014\n\004name\030\001 \001(\t\022\023\n\013device_t" +
            "ype\030\002 \001(\t2\303\001\n\005Jerry\022\030\n\006Create\022\007.Config\032\003.I" +
            "d\"\000\022\026\n\004Read\022\003.Id\032\007.Config\"\000\022#\n\006Search\022\016.Se" +
            "archRequest\032\007.Config\"\000\022)\n\006Update\022\016.Update" +
            "Request\032\r.UpdateResult\"\000\022\036\n\006Delete\022\003.Id\032" +
            "\r.DeleteResult\"\000\022\030\n\004List\022\006.Query\032\006.Files\"" +
            "\000B%\n!org.cyberix.softwlc.ott.jerry.protoP\001b" +
            "\006proto3" };

    // Parses the serialized string into a FileDescriptor and resolves its reference to the
    // Timestamp schema through the dependency array; File's upload_date field is a Timestamp, so
    // linking needs that descriptor to be present, and a failed parse or link aborts class
    // initialization.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
        });
    // Index 0 is the first message in the schema's declaration order; each get(n) below assumes
    // that order, so reordering messages in the schema means renumbering these lookups together
    // with their name arrays.
    internal_static_Id_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // FieldAccessorTable keeps these names and, the first time reflection is used, resolves them
    // to accessor methods such as getId; the array must list one name per field, in field order.
    internal_static_Id_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Id_descriptor,
        new java.lang.String[] { "Id", });
    // Ids sits at position 1 and, like Id, exposes one property named Id.
    internal_static_Ids_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_Ids_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Ids_descriptor,
        new java.lang.String[] { "Id", });
    internal_static_Meta_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Meta has four fields, so four names in field order: Name, Domain, DeviceType, Content.
    internal_static_Meta_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Meta_descriptor,
        new java.lang.String[] { "Name", "Domain", "DeviceType", "Content", });
    internal_static_File_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Names are the field names in camel case, for example file_name becomes FileName, which
    // matches getFileName in FileOrBuilder; the seven entries follow field numbers 1 to 7.
    internal_static_File_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_File_descriptor,
        new java.lang.String[] { "Id", "FileName", "Length", "ChunkSize", "UploadDate", "Md5", "Meta", });
    internal_static_Files_descriptor =
      getDescriptor().getMessageTypes().get(4);
    // Total and File are the two properties, in field order.
    internal_static_Files_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Files_descriptor,
        new java.lang.String[] { "Total", "File", });
    internal_static_Configs_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_Configs_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Configs_descriptor,
        new java.lang.String[] { "Config", });
    internal_static_Config_descriptor =
      getDescriptor().getMessageTypes().get(6);
    // Config pairs a File with a Value, in that field order.
    internal_static_Config_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Config_descriptor,
        new java.lang.String[] { "File", "Value", });
    internal_static_Filter_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_Filter_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Filter_descriptor,
        new java.lang.String[] { "Param", "Value", });
    internal_static_Query_descriptor =
      getDescriptor().getMessageTypes().get(8);
    // Four entries for Query's four fields; a count that differs from the descriptor's field count
    // leaves fields without accessors.
    internal_static_Query_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Query_descriptor,
        new java.lang.String[] { "Offset", "Limit", "Sort", "Filter", });
    internal_static_Delete_descriptor =
      getDescriptor().getMessageTypes().get(9);
    // Delete and Update (position 12) share the same two property names, Id and Success.
    internal_static_Delete_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Delete_descriptor,
        new java.lang.String[] { "Id", "Success", });
    internal_static_DeleteResult_descriptor =
      getDescriptor().getMessageTypes().get(10);
    // DeleteResult holds one property, Delete; UpdateResult at position 13 mirrors it with Update.
    internal_static_DeleteResult_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_DeleteResult_descriptor,
        new java.lang.String[] { "Delete", });
    internal_static_UpdateRequest_descriptor =
      getDescriptor().getMessageTypes().get(11);
    internal_static_UpdateRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_UpdateRequest_descriptor,
        new java.lang.String[] { "Id", "Value", });
    internal_static_Update_descriptor =
      getDescriptor().getMessageTypes().get(12);
    internal_static_Update_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Update_descriptor,
        new java.lang.String[] { "Id", "Success", });
    internal_static_UpdateResult_descriptor =
      getDescriptor().getMessageTypes().get(13);
    internal_static_UpdateResult_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_UpdateResult_descriptor,
        new java.lang.String[] { "Update", });
    // Position 14 is the last lookup, giving fifteen message types counting from 0.
    internal_static_SearchRequest_descriptor =
      getDescriptor().getMessageTypes().get(14);
    // SearchRequest's accessors are keyed by Name and DeviceType.
    internal_static_SearchRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_SearchRequest_descriptor,
        new java.lang.String[] { "Name", "DeviceType", });
    // The return value is discarded; the call only touches TimestampProto, so its class
    // initialization is sure to have run before this initializer finishes.
    com.google.protobuf.TimestampProto.getDescriptor();
  }
}
