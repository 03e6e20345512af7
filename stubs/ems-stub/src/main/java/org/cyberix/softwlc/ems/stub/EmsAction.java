package org.cyberix.softwlc.ems.stub;

import java.util.Map;

/**
 * Stand-in for one EMS northbound action. It gets the request's parameters (query and form) and
 * returns the reply's elements after code and msg: a String value becomes a text element, a Map
 * a nested element. It throws {@link Failure} for a reply with a non-zero code.
 */
public interface EmsAction {

    Map<String, Object> handle(Map<String, String> params) throws Failure;

    /** An EMS error reply: its code and msg. */
    class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        public Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
