/*
 * Read-only view shared by the Query message and its builder: paging by offset and limit, plus
 * repeated sort keys and Filter entries, each list readable whole, by count or by index.
 */
package org.cyberix.softwlc.ott.jerry.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface QueryOrBuilder extends
    MessageOrBuilder {

  int getOffset();

  int getLimit();



  List<String>
      getSortList();

  int getSortCount();

  String getSort(int index);

  ByteString
      getSortBytes(int index);


  List<Filter>
      getFilterList();

  Filter getFilter(int index);

  int getFilterCount();

  List<? extends FilterOrBuilder>
      getFilterOrBuilderList();

  FilterOrBuilder getFilterOrBuilder(
      int index);
}
