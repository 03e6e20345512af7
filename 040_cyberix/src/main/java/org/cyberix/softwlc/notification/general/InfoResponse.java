/*
 * Carries a service's configuration details as a response that can be read from and written to
 * JSON. The JSON constructor reads the nested object stored under "configurationInfo", and toJson
 * writes it back under the same key on top of the fields the base response writes.
 */
package org.cyberix.softwlc.notification.general;

import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.json.JSONObject;

/**
 * Информация о сервисе.
 *
 * <p> {@code ConfigurationInfo configurationInfo} - информация по параметрам сервиса.</p>
 */
public final class InfoResponse extends AbstractResponse {
    private static final String CONFIGURATION_INFO = "configurationInfo";

    private final ConfigurationInfo configurationInfo;

    /**
     * InfoResponse constructor.
     *
     * @param configurationInfo информация по параметрам сервиса.
     */
    public InfoResponse(ConfigurationInfo configurationInfo) {
        this.configurationInfo = configurationInfo;
    }

    /**
     * InfoResponse constructor.
     *
     * @param jsonObject json.
     */
    public InfoResponse(JSONObject jsonObject) {
        // getJSONObject throws a JSONException if the key is absent or its value is not a JSON
        // object, so parsing fails rather than leaving the field null.
        configurationInfo = new ConfigurationInfo(jsonObject.getJSONObject(CONFIGURATION_INFO));
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJson() {
        // The configuration is added to the base object's JSON as a nested object, which mirrors
        // what the JSON constructor expects to read.
        return super.toJson()
                .put(CONFIGURATION_INFO, configurationInfo.toJson());

    }

    public ConfigurationInfo getConfigurationInfo() {
        return configurationInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{'
                + "configurationInfo=" + configurationInfo
                + '}';

    }
}
