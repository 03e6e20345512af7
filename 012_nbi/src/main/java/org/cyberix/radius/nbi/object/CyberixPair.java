/*
 * Mutable two-value holder whose equality, hash and text all come from both values. Equal pairs
 * hash alike, so pairs work as map keys as long as they are not changed while stored.
 */
package org.cyberix.radius.nbi.object;

import java.util.Objects;

/**
 * Two values.
 */
public class CyberixPair<A, B> {
    private A paramOne;
    private B paramTwo;

    public CyberixPair() {
    }

    public CyberixPair(A paramOne, B paramTwo) {
        this.paramOne = paramOne;
        this.paramTwo = paramTwo;
    }

    public A getParamOne() {
        return paramOne;
    }

    public void setParamOne(A paramOne) {
        this.paramOne = paramOne;
    }

    public B getParamTwo() {
        return paramTwo;
    }

    public void setParamTwo(B paramTwo) {
        this.paramTwo = paramTwo;
    }

    @Override
    public boolean equals(Object o) {
        // Type arguments are erased here, so pairs of any declared types with equal values compare
        // equal. Nulls match nulls.
        return o instanceof CyberixPair && Objects.equals(paramOne, ((CyberixPair<?, ?>) o).paramOne)
                && Objects.equals(paramTwo, ((CyberixPair<?, ?>) o).paramTwo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(paramOne, paramTwo);
    }

    @Override
    public String toString() {
        return "(" + paramOne + ", " + paramTwo + ")";
    }
}
