/*
 * Builds a tree by linking nodes: each node holds one value and a mutable list of child nodes that
 * addLeaf appends to.
 */
package org.cyberix.radius.nbi.object;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree: its value and its child nodes.
 */
public class TreeElement<T> {
    private final T value;
    private final List<TreeElement<T>> leafs;

    public TreeElement(T value) {
        this(value, null);
    }

    public TreeElement(T value, List<TreeElement<T>> leafs) {
        this.value = value;
        // A null list becomes a new empty ArrayList, so addLeaf never hits null; a list that is
        // passed in is kept by reference, so the caller shares it.
        this.leafs = leafs == null ? new ArrayList<>() : leafs;
    }

    public T getElement() {
        return value;
    }

    public void addLeaf(TreeElement<T> leaf) {
        leafs.add(leaf);
    }

    public List<TreeElement<T>> getLeafs() {
        return leafs;
    }
}
