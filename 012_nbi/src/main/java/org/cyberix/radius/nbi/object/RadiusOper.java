package org.cyberix.radius.nbi.object;

/**
 * RADIUS operators of FreeRADIUS' SQL tables, in the order of FreeRADIUS' users file.
 */
public enum RadiusOper {
    OP1("="), OP2(":="), OP3("=="), OP4("+="), OP5("!="), OP6(">"), OP7(">="), OP8("<"), OP9("<="), OP10("=~");

    private final String op;

    RadiusOper(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }

    /** Only += adds a further value to an attribute that already has one. */
    public boolean isMultiValueAllowed() {
        return this == OP4;
    }

    public static RadiusOper parseRadiusOper(String op) {
        for (RadiusOper value : values()) {
            if (value.op.equals(op)) {
                return value;
            }
        }
        return null;
    }
}
