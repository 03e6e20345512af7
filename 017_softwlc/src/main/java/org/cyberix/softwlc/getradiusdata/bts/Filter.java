/*
 * One operation mapping a value to a value of the same type, such as a narrowed list of items.
 */
package org.cyberix.softwlc.getradiusdata.bts;

public interface Filter<T> {
    T filter(T parameter);
}
