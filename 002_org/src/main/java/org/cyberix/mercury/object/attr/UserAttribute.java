/*
 * Holds an attribute's name, operator and value together with the UserAttributeType chosen for it,
 * with value equality over all four.
 */
package org.cyberix.mercury.object.attr;

import java.util.Objects;

import org.cyberix.mercury.enums.UserAttributeType;

public class UserAttribute extends RadiusAttribute {

    private final UserAttributeType type;

    public UserAttribute(String name, String oper, String value, UserAttributeType type) {
        super(name, oper, value);

        this.type = type;
    }

    public UserAttributeType getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requires an exact class match, so a subclass of UserAttribute never equals one, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserAttribute that = (UserAttribute) o;

        // The type uses == because enum constants are single instances; the strings go through
        // Objects.equals, so two nulls count as equal.
        return Objects.equals(super.getName(), that.getName())
                && Objects.equals(super.getOper(), that.getOper())
                && Objects.equals(super.getValue(), that.getValue())
                && this.type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.getName(), super.getOper(), super.getValue(), this.type);
    }
}
