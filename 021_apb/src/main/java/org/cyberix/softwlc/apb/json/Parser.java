/*
 * Decodes protocol JSON text into CommandMessage objects, and reads a permitted-hosts file into
 * host sets keyed by mobility domain list. parseCommand reads cmd, resolves it to a Command, and
 * passes the parsed object and one shared builder to a per-command helper. Any exception that
 * helper throws is wrapped in a DecodeMessageException carrying the command. The helpers share
 * parseUsers and parseStaKey, whose flags and checks decide which user fields each command
 * requires. String values pass through getInterned, so equal strings from different messages share
 * one instance.
 */
package org.cyberix.softwlc.apb.json;

import static org.cyberix.softwlc.apb.json.JsonCons.*;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.apb.bean.ApKeyBean;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.MobilityDomainBeanList;
import org.cyberix.softwlc.apb.bean.ScenarioBean;
import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.message.Command;
import org.cyberix.softwlc.apb.message.CommandMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Parser implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(Parser.class);

    /**
     * Each array element whose permitted-ip-list yields hosts adds them under the domain list
     * built from its mobility-domain-list, and elements whose lists are equal map keys are merged.
     * Example: two elements with the same single domain and hosts [a, b] and [b, c] give one key
     * mapped to {a, b, c}. Malformed JSON or a non-object element makes the JSON library throw.
     */
    @NotNull
    public static Map<MobilityDomainBeanList, Set<String>> parsePermittedHosts(File file) throws IOException {
        // Reads the file with the platform default charset; an entry missing the permitted-ip-list
        // key yields no hosts and is dropped.
        JSONArray array = new JSONArray(FileUtils.readFileToString(file));
        // An empty array yields an immutable map. A non-empty array whose elements are all dropped
        // yields an empty mutable HashMap instead.
        if (array.length() == 0) {
            return Collections.emptyMap();
        }

        Map<MobilityDomainBeanList, Set<String>> result = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            JSONArray hostsJson = object.optJSONArray(JsonCons.PERMITTED_IP_LIST_KEY);
            Set<String> parsedHosts = new HashSet<>();
            if (hostsJson != null) {
                for (int j = 0; j < hostsJson.length(); j++) {
                    parsedHosts.add(hostsJson.getString(j));
                }
            }
            if (!parsedHosts.isEmpty()) {
                JSONArray domains = object.optJSONArray(JsonCons.MOBILITY_DOMAIN_LIST_KEY);
                MobilityDomainBeanList domainBeans = new MobilityDomainBeanList();
                // Without a mobility-domain-list the hosts are stored under an empty domain list.
                // Domain fields are not checked here, so a missing ssid or domain name becomes
                // null in the bean.
                if (domains != null) {
                    for (int j = 0; j < domains.length(); j++) {
                        JSONObject domainJson = domains.getJSONObject(j);
                        MobilityDomainBean mobilityDomain = parseMobilityDomain(domainJson);
                        domainBeans.add(mobilityDomain);
                    }
                }

                // On a key's first occurrence storedHosts is null and a fresh set is stored; later
                // occurrences add into the set already held.
                result.compute(domainBeans, (d, storedHosts) -> {
                    Set<String> hosts = ObjectUtils.defaultIfNull(storedHosts, new HashSet<>());
                    hosts.addAll(parsedHosts);
                    return hosts;
                });
            }
        }
        return result;
    }

    /**
     * Only failures inside the command helper are wrapped with the command attached. Malformed
     * JSON, or a missing or non-string cmd, throws straight from the JSON library. An unknown cmd
     * throws DecodeMessageException with no command.
     */
    public static CommandMessage parseCommand(String jsonData) {
        CommandMessage.CommandMessageBuilder builder = CommandMessage.builder();

        JSONObject jsonObject = new JSONObject(jsonData);
        String commandString = jsonObject.getString(CMD_KEY);
        Command command = Command.parse(commandString);
        if (command == null) {
            throw new DecodeMessageException("Unknown command: " + commandString);
        }
        builder.command(command);

        try {
            switch (command) {
            case SUBSCRIBE -> parseSubscribeRequest(jsonObject, builder);
            case ADD -> parseAddRequest(jsonObject, builder);
            case UPDATE -> parseUpdateRequest(jsonObject, builder);
            case DELETE -> parseDeleteRequest(jsonObject, builder);
            case MAC_AUTH -> parseMacAuthRequest(jsonObject, builder);
            // Commands without a request parser land here; the bare exception is caught just below
            // and wrapped like any helper failure.
            default -> throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            // Собираем инфу об ошибке и сообщении в один флакон
            throw new DecodeMessageException("Failed to parse command", command, e);
        }

        return builder.build();
    }

    /**
     * Users are required, but only their key fields and simultaneous-use are read, with no
     * counters or scenarios. The reason is optional: when absent it is logged and deleteReason
     * stays unset. When present it must equal one constant's reason text, e.g. "away timeout"
     * gives awayTimeout while "away" is rejected.
     */
    private static void parseDeleteRequest(JSONObject jsonObject, CommandMessage.CommandMessageBuilder builder) {
        Map<StaKeyBean, StaDataBean> users = parseUsers(jsonObject, false, false);
        if (users == null) {
            throw new IllegalArgumentException("No information about users in request");
        }
        builder.users(users);

        String deleteReasonString = jsonObject.optString(JsonCons.REASON, null);
        if (deleteReasonString == null) {
            logger.warn("Delete request reason is absent, del-notify will not be handled properly");
        } else {
            DeleteCmdReason deleteReason = DeleteCmdReason.parse(deleteReasonString);
            if (deleteReason == null) {
                throw new IllegalArgumentException("Unknown 'del-request' reason value: '" + deleteReasonString + "'");
            }
            builder.deleteReason(deleteReason);
        }
    }

    /**
     * Counters are required for every user but scenarios are not. The action string is optional
     * and passed to the builder unchecked, possibly as null.
     */
    private static void parseUpdateRequest(JSONObject jsonObject, CommandMessage.CommandMessageBuilder builder) {
        String action = jsonObject.optString(ACTION_KEY, null);

        Map<StaKeyBean, StaDataBean> users = parseUsers(jsonObject, true, false);
        if (users == null) {
            throw new IllegalArgumentException("No users in request");
        }

        builder.action(action);
        builder.users(users);
    }

    /**
     * Exactly one user is accepted. Its data bean stays empty because no counters, scenarios or
     * simultaneous-use are read for this command.
     */
    private static void parseMacAuthRequest(JSONObject jsonObject,
            CommandMessage.CommandMessageBuilder builder) {
        StaKeyBean staKeyBean = parseUserForMacAuth(jsonObject);
        builder.users(Collections.singletonMap(staKeyBean, new StaDataBean()));
    }

    /**
     * The mobility domain fields are read from the same user object, not a nested one. ssid,
     * radius-domain, mobility-domain and sta-mac must all be present, while user-name may be
     * absent and is then null.
     */
    private static StaKeyBean parseStaKey(JSONObject jsonObject) {
        MobilityDomainBean mobilityDomain = parseMobilityDomain(jsonObject);
        if (mobilityDomain.getMobilityDomain() == null) {
            throw new IllegalArgumentException("No mobility-domain attribute in mobility domain description");
        }

        if (mobilityDomain.getRadiusDomain() == null) {
            throw new IllegalArgumentException("No radius-domain attribute in mobility domain description");
        }

        if (mobilityDomain.getSsid() == null) {
            throw new IllegalArgumentException("No ssid attribute in mobility domain description");
        }

        String staMac = jsonObject.optString(STA_MAC_KEY, null);
        if (staMac == null) {
            throw new IllegalArgumentException("No sta-mac in request!");
        }

        String login = jsonObject.optString(USER_NAME_KEY, null);
        return new StaKeyBean(staMac, login, mobilityDomain);
    }

    /**
     * All four counter keys must be present. Checking has first gives a message naming the missing
     * key, while a present but non-numeric value still makes the typed getter throw. Traffic limit
     * is read as long, the other three as int.
     */
    private static StaCountersBean parseStaCounters(JSONObject jsonObject) {
        if (!jsonObject.has(CUR_SCENARIO_ID_KEY)) {
            throw new IllegalArgumentException("No '" + CUR_SCENARIO_ID_KEY + "' in request");
        }

        if (!jsonObject.has(CUR_TRAFFIC_LIMIT_KEY)) {
            throw new IllegalArgumentException("No '" + CUR_TRAFFIC_LIMIT_KEY + "' in request");
        }

        if (!jsonObject.has(CUR_TIME_LIMIT_KEY)) {
            throw new IllegalArgumentException("No '" + CUR_TIME_LIMIT_KEY + "' in request");
        }

        if (!jsonObject.has(CUR_SESSION_TIME_KEY)) {
            throw new IllegalArgumentException("No '" + CUR_SESSION_TIME_KEY + "' in request");
        }

        return StaCountersBean.builder()
                .scenarioId(jsonObject.getInt(CUR_SCENARIO_ID_KEY))
                .trafficLimit(jsonObject.getLong(CUR_TRAFFIC_LIMIT_KEY))
                .timeLimit(jsonObject.getInt(CUR_TIME_LIMIT_KEY))
                .sessionTime(jsonObject.getInt(CUR_SESSION_TIME_KEY))
                .build();
    }

    /**
     * Both counters and at least one scenario are required for every user.
     */
    private static void parseAddRequest(JSONObject jsonObject, CommandMessage.CommandMessageBuilder builder) {
        Map<StaKeyBean, StaDataBean> users = parseUsers(jsonObject, true, true);
        if (users == null) {
            throw new IllegalArgumentException("No information about users in request");
        }
        builder.users(users);
    }

    /**
     * ap-mac and a non-empty mobility-domain-list are required, and every domain needs all three
     * fields. The TreeSet keeps domains sorted and drops duplicates by MobilityDomainBean's
     * natural ordering. Users are optional here, but any that are sent must carry counters and
     * scenarios.
     */
    private static void parseSubscribeRequest(JSONObject jsonObject,
            CommandMessage.CommandMessageBuilder builder) {
        // optString without a default returns an empty string for a missing key, so the isEmpty
        // check covers both absent and empty values.
        String apMac = jsonObject.optString(AP_MAC_KEY);
        if (StringUtils.isEmpty(apMac)) {
            throw new IllegalArgumentException("No AP MAC in subscribe request");
        }

        JSONArray array = jsonObject.optJSONArray(MOBILITY_DOMAIN_LIST_KEY);
        if (array == null || array.length() == 0) {
            throw new IllegalArgumentException("No mobility domains in request");
        }

        Set<MobilityDomainBean> domains = new TreeSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            MobilityDomainBean mobilityDomain = parseMobilityDomain(object);
            if (mobilityDomain.getMobilityDomain() == null) {
                throw new IllegalArgumentException("No mobility-domain attribute in mobility domain description");
            }

            if (mobilityDomain.getRadiusDomain() == null) {
                throw new IllegalArgumentException("No radius-domain attribute in mobility domain description");
            }

            if (mobilityDomain.getSsid() == null) {
                throw new IllegalArgumentException("No ssid attribute in mobility domain description");
            }

            domains.add(mobilityDomain);
        }

        if (domains.isEmpty()) {
            throw new IllegalArgumentException("No mobility domains in request!");
        }

        builder.apKeyBean(new ApKeyBean(apMac));
        builder.mobilityDomains(domains);

        // A null result means no users were sent, which leaves the builder's users unset instead
        // of failing.
        Map<StaKeyBean, StaDataBean> users = parseUsers(jsonObject, true, true);
        if (users != null) {
            builder.users(users);
        }
    }

    /**
     * Returns null rather than an empty map when user is missing or empty, so each caller decides
     * whether that is an error. withCounters makes the four cur-* keys mandatory, and withScenario
     * requires a non-empty scenario array. Users whose keys are equal collapse, with the later
     * array element replacing the earlier one.
     */
    @Nullable
    public static Map<StaKeyBean, StaDataBean> parseUsers(JSONObject jsonObject, boolean withCounters,
            boolean withScenario) {
        JSONArray usersArray = jsonObject.optJSONArray(USER_KEY);
        if (usersArray == null || usersArray.length() == 0) {
            return null;
        }

        Map<StaKeyBean, StaDataBean> result = new HashMap<>();
        for (int i = 0; i < usersArray.length(); i++) {
            JSONObject userObject = usersArray.getJSONObject(i);
            StaKeyBean staKeyBean = parseStaKey(userObject);
            StaDataBean dataBean = new StaDataBean();

            // A missing simultaneous-use becomes 0.
            int simultaneousUse = userObject.optInt(SIMULTANEOUS_USE, 0);
            dataBean.setSimultaneousUse(simultaneousUse);

            if (withCounters) {
                StaCountersBean staCountersBean = parseStaCounters(userObject);
                dataBean.setStaCounters(staCountersBean);
            }

            if (withScenario) {
                JSONArray scenarioArray = userObject.optJSONArray(SCENARIO_KEY);
                if (scenarioArray == null || scenarioArray.length() == 0) {
                    throw new IllegalArgumentException("No scenario in request");
                }

                List<ScenarioBean> scenarios = new ArrayList<>();

                for (int j = 0; j < scenarioArray.length(); j++) {
                    JSONObject scenarioObject = scenarioArray.getJSONObject(j);
                    ScenarioBean scenario = parseScenario(scenarioObject);
                    scenarios.add(scenario);
                }

                if (scenarios.isEmpty()) {
                    throw new IllegalArgumentException("No scenario in add request");
                }

                // Scenarios are ordered by ascending id, e.g. ids 3, 1, 2 are stored as 1, 2, 3.
                // List.sort is stable, so equal ids keep their input order.
                scenarios.sort(Comparator.comparingInt(ScenarioBean::getId));
                dataBean.setScenarios(scenarios);
            }
            result.put(staKeyBean, dataBean);
        }

        return result;
    }

    /**
     * A user array with zero or several entries is rejected; the single entry goes through the
     * same key checks as other commands.
     */
    @NotNull
    public static StaKeyBean parseUserForMacAuth(JSONObject jsonObject) {
        JSONArray array = jsonObject.optJSONArray(USER_KEY);
        if (array == null || array.length() == 0) {
            throw new IllegalArgumentException("No user received for mac auth");
        }

        if (array.length() > 1) {
            throw new IllegalArgumentException("Mac auth allowed only for one user at a time");
        }

        JSONObject userObject = array.getJSONObject(0);
        return parseStaKey(userObject);
    }

    /**
     * No field is validated, so a missing key yields null in the bean. Arguments go in the order
     * ssid, radius-domain, mobility-domain.
     */
    @NotNull
    private static MobilityDomainBean parseMobilityDomain(JSONObject jsonObject) {
        return new MobilityDomainBean(
                getInterned(SSID_KEY, jsonObject),
                getInterned(RADIUS_DOMAIN_KEY, jsonObject),
                getInterned(MOBILITY_DOMAIN_KEY, jsonObject)
        );
    }

    /**
     * optInt returns 0 for a missing id, so the check below rejects both absent and non-positive
     * ids. Every other numeric field defaults to -1 and every string to null to mark it absent.
     * ResponseBuilder writes a number only when it is greater than -1 and a string only when
     * non-null, so absent fields stay absent on output.
     */
    private static ScenarioBean parseScenario(JSONObject jsonObject) {
        int id = jsonObject.optInt(ID_KEY);
        if (id < 1) {
            throw new IllegalArgumentException("Incorrect scenario id");
        }

        String externalUrl = getInterned(EXTERNAL_URL_KEY, jsonObject);
        boolean startSession = jsonObject.optBoolean(START_SESSION_KEY, false);
        String permittedIp = getInterned(PERMITTED_IP_KEY, jsonObject);
        int awayTimeout = jsonObject.optInt(AWAY_TIMEOUT_KEY, -1);
        int sessionTimeout = jsonObject.optInt(SESSION_TIMEOUT_KEY, -1);
        int timeLimit = jsonObject.optInt(TIME_LIMIT_KEY, -1);
        long trafficLimit = jsonObject.optLong(TRAFFIC_LIMIT_KEY, -1);
        int bandwidthMaxDown = jsonObject.optInt(BANDWIDTH_MAX_DOWN_KEY, -1);
        int bandwidthMaxUp = jsonObject.optInt(BANDWIDTH_MAX_UP_KEY, -1);
        String policyDown = getInterned(POLICY_DOWN_KEY, jsonObject);
        String policyUp = getInterned(POLICY_UP_KEY, jsonObject);

        return ScenarioBean.builder()
                .id(id)
                .awayTimeout(awayTimeout)
                .bandwidthMaxDown(bandwidthMaxDown)
                .bandwidthMaxUp(bandwidthMaxUp)
                .externalUrl(externalUrl)
                .permittedIp(permittedIp)
                .policyDown(policyDown)
                .policyUp(policyUp)
                .sessionTimeout(sessionTimeout)
                .startSession(startSession)
                .timeLimit(timeLimit)
                .trafficLimit(trafficLimit)
                .build();
    }

    /**
     * Returns null for a missing key, otherwise the interned instance. Identical values such as
     * SSIDs or policy names therefore reuse one string across all parsed messages.
     */
    @Nullable
    private static String getInterned(String key, JSONObject jsonObject) {
        return Optional.ofNullable(jsonObject.optString(key, null))
                .map(String::intern)
                .orElse(null);
    }

    private Parser() {

    }

}
