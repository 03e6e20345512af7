/*
 * Reads the interval and time unit for the periodic check from the configuration, validates them,
 * and falls back to one default unit on any problem. Each load call builds a fresh instance. The
 * validators decide between the configured values and setDefaultTariffConfig, and the accessors
 * give the result to timer scheduling and to the cron window check.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs;

import io.vertx.core.json.JsonObject;

import java.time.temporal.ChronoUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

class Config {
    public static final Logger logger = LogManager.getLogger(Config.class);
    private ChronoUnit timeUnit;
    private long interval;

    /**
     * matches requires the whole string to be one of the three unit names; setTariffConfig
     * upper-cases the unit before this check.
     */
    private static final Pattern PATTERN = Pattern.compile("\\b(MINUTES|HOURS|DAYS)\\b");
    private static final String DEFAULT_TARIFF_CONFIG_MESSAGE = "1 " + PcrfConst.DEFAULT_TARIFFS_UPDATE_UNIT_VALUE;
    private static final String UNIT_LOG_MESSAGE =
            "Error loading config: Unknown time unit in config: {}." +
                    " Using default values: " + DEFAULT_TARIFF_CONFIG_MESSAGE;
    private static final String INTERVAL_LOG_MESSAGE =
            "Error loading config: Interval is invalid: {}." +
                    " Using default values: " + DEFAULT_TARIFF_CONFIG_MESSAGE;

    /**
     * The interval may be stored as a number or a string, since it is converted to text and then
     * parsed. A missing interval, a missing unit or a non-numeric value throws, and the catch here
     * applies the default.
     */
    public static Config load(JsonObject config) {
        Config c = new Config();
        JsonObject needfulConfig = config.getJsonObject("tariffs.update.interval", PcrfConst.TARIFFS_UPDATE_INTERVAL_DEFAULT);
        try {
            String configUnit = needfulConfig.getString(JsonMsgLabel.unit.name());
            String intervalStr = needfulConfig.getValue(JsonMsgLabel.interval.name()).toString();
            int configInterval = Integer.parseInt(intervalStr);
            setTariffConfig(c, configInterval, configUnit);
        } catch (Exception e) {
            logger.error("Error loading config. Maybe value is invalid (Class cast error). " +
                    "Using default " + DEFAULT_TARIFF_CONFIG_MESSAGE);
            setDefaultTariffConfig(c);
        }
        return c;
    }

    private static void setDefaultTariffConfig(Config config) {
        config.timeUnit = ChronoUnit.valueOf(PcrfConst.DEFAULT_TARIFFS_UPDATE_UNIT_VALUE);
        config.interval = 1;
    }

    private static void setTariffConfig(Config config, Integer configInterval, String configUnit) {
        // Upper-casing lets a value such as 'hours' pass as HOURS.
        String upperCaseUnit = configUnit.toUpperCase();
        if (checkTariffConfig(configInterval, upperCaseUnit)) {
            config.interval = configInterval;
            config.timeUnit = ChronoUnit.valueOf(upperCaseUnit);
        } else {
            setDefaultTariffConfig(config);
        }
    }

    /**
     * tariffs.update.interval.unit могут быть только MINUTES HOURS DAYS
     * Ограничение не может быть больше 24 часов, 1440 минут, нельзя указать сколько угодно дней
     * Нельзя указать OFF. Если нужно долго не сбрасывать квоты - использовать 1 DAYS
     */
    private static boolean checkTariffConfig(Integer configInterval, String configUnit) {
        boolean unitIsOk = checkConfigTariffUnit(configUnit);
        boolean intervalIsOk = checkConfigTariffInterval(configInterval, configUnit);

        // Only one error is logged, and the unit error takes precedence over the interval error.
        if (!unitIsOk) {
            logger.error(UNIT_LOG_MESSAGE, configUnit);
        } else if (!intervalIsOk) {
            logger.error(INTERVAL_LOG_MESSAGE, configInterval);
        }
        return unitIsOk && intervalIsOk;
    }

    private static boolean checkConfigTariffUnit(String configUnit) {
        return configUnit != null && PATTERN.matcher(configUnit).matches();
    }

    /**
     * The limits keep one interval within a day: 1 to 1440 MINUTES, 1 to 24 HOURS, or exactly 1
     * DAYS. For example, 30 MINUTES passes, while 1500 MINUTES, 2 DAYS or 0 HOURS fall back to the
     * default.
     */
    private static boolean checkConfigTariffInterval(Integer interval, String unit) {
        if (interval == null || interval <= 0) return false;
        return switch (unit) {
            case "DAYS" -> interval == 1;
            case "HOURS" -> interval <= 24;
            case "MINUTES" -> interval <= (60 * 24);
            default -> false;
        };
    }

    public ChronoUnit timeUnit() {
        return timeUnit;
    }

    public long interval() {
        return interval;
    }
}
