package org.cyberix.radius.nbi.tools;

import java.util.Date;

/**
 * Time helpers for the statistics series.
 */
public final class TimeTools {

    private TimeTools() {
    }

    /**
     * Sets periodStop to the end of the slice that begins at start: start plus step seconds, but
     * not past stop.
     */
    public static void normalizeInterval(Date start, Date periodStop, Date stop, long step) {
        periodStop.setTime(Math.min(start.getTime() + step * 1000L, stop.getTime()));
    }
}
