package org.cyberix.radius.nbi.service.profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.response.NbiParameter;

/**
 * What an initialization rule (technical profile) may hold (bean profileConfigManager): the
 * device types of access points and the rule parameters with the regex of their values.
 */
public class ProfileConfigManager {
    private final List<String> deviceTypes;
    private final Map<String, String> params;

    public ProfileConfigManager(List<String> deviceTypes, Map<String, String> params) {
        this.deviceTypes = deviceTypes;
        this.params = params;
    }

    public boolean containsDeviceType(String deviceType) {
        return deviceTypes.contains(deviceType);
    }

    /**
     * The parameters as name/value pairs; an unknown name fails with UNKNOWN_PROFILE_PARAM, a value
     * not matching its regex with INCORRECT_ATTR_VALUE.
     */
    public List<StringPair> validateParams(List<NbiParameter> parameters) throws CyberixException {
        List<StringPair> result = new ArrayList<>();
        for (NbiParameter parameter : parameters) {
            String regex = params.get(parameter.getName());
            if (regex == null) {
                throw CyberixException.localized(ErrorCode.UNKNOWN_PROFILE_PARAM, parameter.getName());
            }
            if (parameter.getValue() == null || !parameter.getValue().matches(regex)) {
                throw CyberixException.localized(ErrorCode.INCORRECT_ATTR_VALUE, parameter.getName(), parameter.getValue());
            }
            result.add(new StringPair(parameter.getName(), parameter.getValue()));
        }
        return result;
    }
}
