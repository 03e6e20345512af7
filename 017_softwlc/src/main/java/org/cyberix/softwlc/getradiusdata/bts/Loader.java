/*
 * One step turning an input of type P into a result of type T, as each NBI loader here does.
 */
package org.cyberix.softwlc.getradiusdata.bts;

public interface Loader<T, P> {
    T load(P input);
}
