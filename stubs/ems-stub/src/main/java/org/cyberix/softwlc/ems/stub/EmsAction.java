package org.cyberix.softwlc.ems.stub;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for one EMS northbound action. It gets the request's parameters (query and form, each
 * with its values in order) and returns the reply's elements after code and msg: a String value
 * becomes a text element, a Map a nested element, a List one element per item. It throws
 * {@link Failure} for a reply with a non-zero code.
 */
public interface EmsAction {

    Map<String, Object> handle(Map<String, List<String>> params) throws Failure;

    /** The first value of the parameter, empty when it is not given. */
    static String param(Map<String, List<String>> params, String name) {
        return params.getOrDefault(name, List.of("")).get(0);
    }

    /** The domain is the asked one or one of its subdomains. */
    static boolean inDomain(String domain, String asked) {
        return domain.equals(asked) || domain.endsWith("." + asked);
    }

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
