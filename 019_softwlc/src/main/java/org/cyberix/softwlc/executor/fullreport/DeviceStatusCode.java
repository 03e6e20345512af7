package org.cyberix.softwlc.executor.fullreport;

/**
 * Pairs each device status with an integer code and a hex colour string; getByCode turns a stored
 * code back into its constant.
 */
public enum DeviceStatusCode {
    GREEN(0, "#98DF58"),
    YELLOW(1, "#F9DD51"),
    RED(2, "#EC6464"),
    GRAY(3, "#B6B6B6"),
    ORANGE(4, "#FF8C00"),
    PINK(5, "#953579");

    private final int code;
    private final String color;

    DeviceStatusCode(int code, String color) {
        this.code = code;
        this.color = color;
    }

    /**
     * The argument is unboxed for the comparison, so it must not be null; an unmatched code such
     * as 6 returns null.
     */
    public static DeviceStatusCode getByCode(Integer code) {
        for (var item : DeviceStatusCode.values()) {
            if (item.code == code) {
                return item;
            }
        }
        return null;
    }

    public int code() {
        return code;
    }

    public String color() {
        return color;
    }
}
