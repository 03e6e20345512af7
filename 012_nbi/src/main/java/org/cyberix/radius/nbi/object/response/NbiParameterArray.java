package org.cyberix.radius.nbi.object.response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An array of named values (a SOAP list).
 */
public class NbiParameterArray {
    private NbiParameter[] parameter;

    public NbiParameterArray() {
    }

    public NbiParameterArray(NbiParameter[] parameter) {
        this.parameter = parameter;
    }

    public NbiParameter[] getParameter() {
        return parameter;
    }

    public void setParameter(NbiParameter[] parameter) {
        this.parameter = parameter;
    }

    /** The values by name (the last one of a repeated name wins); null for a null array. */
    public static Map<String, String> toMap(NbiParameterArray array) {
        if (array == null) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<>();
        if (array.getParameter() != null) {
            for (NbiParameter parameter : array.getParameter()) {
                if (parameter != null) {
                    result.put(parameter.getName(), parameter.getValue());
                }
            }
        }
        return result;
    }
}
