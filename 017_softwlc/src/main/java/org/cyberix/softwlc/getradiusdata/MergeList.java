/*
 * A linked list seeded with one item or a collection; adds appends another list and returns this,
 * so it fits Map.merge as a remapping function.
 */
package org.cyberix.softwlc.getradiusdata;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class MergeList<T> extends LinkedList<T> {
    public MergeList(T item) {
        super(Collections.singleton(item));
    }

    public MergeList(Collection<T> items) {
        super(items);
    }

    public MergeList<T> adds(MergeList<T> other) {
        addAll(other);

        return this;
    }
}
