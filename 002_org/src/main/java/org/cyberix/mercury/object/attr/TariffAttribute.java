/*
 * Pairs a RadiusAttribute's name, operator and value with a TariffAttributeType, and defines
 * equality over all four so instances can be compared and used as hash keys.
 */
package org.cyberix.mercury.object.attr;

import java.util.Objects;

import org.cyberix.mercury.enums.TariffAttributeType;

public class TariffAttribute extends RadiusAttribute {

    private final TariffAttributeType type;

    public TariffAttribute(String name, String oper, String value, TariffAttributeType type) {
        super(name, oper, value);

        this.type = type;
    }

    public TariffAttributeType getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // getClass() rather than instanceof means a subclass instance never equals a plain
        // TariffAttribute, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TariffAttribute that = (TariffAttribute) o;

        return Objects.equals(super.getName(), that.getName())
                && Objects.equals(super.getOper(), that.getOper())
                && Objects.equals(super.getValue(), that.getValue())
                && this.type == that.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, so equal objects get equal hash codes.
        return Objects.hash(super.getName(), super.getOper(), super.getValue(), this.type);
    }
}
