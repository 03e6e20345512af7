/*
 * Runs commanders through Northbound.handle as a synthetic operator. Each test checks the response
 * code, then the rows left in the MariaDB databases, the calls recorded by NbiDatabases.ems, or,
 * in one test, a MongoDB collection. operator fills a shared static UserDetails. handle wraps that
 * user in a new RequestInfo on the calling thread before each call. query flattens result sets
 * into strings for comparison. Every test calls operator before handle, because the static user
 * otherwise keeps the previous test's domains and rights. The databases are not reset between
 * tests, so each test uses its own names.
 */
package org.cyberix.radius.nbi;

import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ACTION;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ATTR_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.COUNT;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DESCR;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.FLEX_FILTER;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.KEYS;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PORTAL;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.START_INDEX;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.TARIFF;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.TYPE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.VALUE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.GetGlobalConfigCommander;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.commander.ems.RemoveTreeObjectsCmd;
import org.cyberix.radius.nbi.commander.portal.SetTariffsForPortalCommander;
import org.cyberix.radius.nbi.commander.profile.CreateTechnicalProfileCommander;
import org.cyberix.radius.nbi.commander.profile.RetrieveProfileListCommander;
import org.cyberix.radius.nbi.commander.ssid.CreateSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.EditSsidCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUsersFreeSearchCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.NbiKeyArray;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUserFlat;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUsersFlatResponse;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The commanders of the service, run through Northbound.handle on MariaDB with the EMS stand-in.
 */
class CommandersTest {
    private static Northbound northbound;
    private static UserDetails operator;

    @BeforeAll
    static void startService() throws Exception {
        NbiDatabases.start();
        northbound = Northbound.getInstance();
    }

    /** An operator who manages the domains, with the given further attributes. */
    private static void operator(String[] domains, String... attrs) {
        List<RadiusAttrObj> list = new ArrayList<>();
        for (String domain : domains) {
            list.add(new RadiusAttrObj(new RadiusAttr("Cyberix-Domain"), RadiusOper.OP4.getOp(), domain));
        }
        for (String attr : attrs) {
            list.add(new RadiusAttrObj(new RadiusAttr(attr), RadiusOper.OP1.getOp(), "true"));
        }
        operator = new UserDetails("operator", list);
    }

    /** Runs the commander as the operator, as the authentication of each SOAP request does. */
    private static <T extends IResponse> T handle(Class<? extends ICommander<T>> commander, INbiRequest request) {
        // A new RequestInfo replaces whatever the thread held, so the commander sees the operator
        // set most recently.
        RequestInfo.setCurrent(new RequestInfo(operator));
        return northbound.handle(commander, request);
    }

    private static void sql(String db, String sql) throws SQLException {
        NbiDatabases.execute(NbiDatabases.URL + NbiDatabases.name(db), sql);
    }

    /**
     * Connects as root to the named database. Columns are joined with "|" and rows with ";", so
     * two rows of two columns read "a|b;c|d" and an empty result reads "". A NULL column turns
     * into the text "null".
     */
    private static String query(String db, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(NbiDatabases.URL + NbiDatabases.name(db) + "?user=root");
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
            return String.join(";", rows);
        }
    }

    /**
     * Takes the varargs as name, value pairs. ("a", "1", "b", "2") gives two maps, {NAME=a,
     * VALUE=1} and {NAME=b, VALUE=2}. An odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    private static List<Map<NbiRequestKey, String>> attributes(String... nameValues) {
        List<Map<NbiRequestKey, String>> list = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            list.add(Map.of(NAME, nameValues[i], VALUE, nameValues[i + 1]));
        }
        return list;
    }

    private static void assertOk(NbiResponse response) {
        // The response detail is the assertion message, so a failing code also shows the service's
        // explanation.
        assertEquals(ErrorCode.SUCCESS.getCode(), response.getCode(), response.getDetail());
    }

    @Test
    void globalConfigReportsTheSettings() {
        operator(new String[] {"hotel.root"});
        NbiCodeParameterListResponse response = handle(GetGlobalConfigCommander.class, new NbiRequestImpl());
        assertOk(response);
        // The comparison uses Arrays.toString of the parameter array, so it depends on the order
        // in which the settings are returned.
        assertEquals("[sorm3.enabled=false, pcrf.url=http://127.0.0.1:7070, sorm2.enabled=false]",
                Arrays.toString(response.getResponse().getParameter()));
    }

    @Test
    void profileListHoldsTheProfilesOfTheOperatorsDomainsOnly() {
        // floor1.hotel.root lies under the operator's hotel.root, and office.root does not. So
        // lobby and floor are expected and desk is not. Each entry reads "name:type".
        NbiDatabases.ems.nbi().addProfile("hotel.root", "lobby", "WEP").addProfile("office.root", "desk", "WEP")
                .addProfile("floor1.hotel.root", "floor", "WOP");
        operator(new String[] {"hotel.root"});
        NbiCodeNameResponse response = handle(RetrieveProfileListCommander.class, new NbiRequestImpl());
        assertOk(response);
        List<String> names = Arrays.asList(response.getResponse().getName());
        // containsAll is used rather than equality because other tests also add profiles in
        // hotel.root; the technical-profile test adds tmpl1, for example.
        assertTrue(names.containsAll(List.of("lobby:WEP", "floor:WOP")) && !names.contains("desk:WEP"), names.toString());
    }

    @Test
    void technicalProfileIsStoredLoggedAndAnnouncedToTheEms() throws SQLException {
        NbiDatabases.ems.nbi().addProfile("hotel.root", "tmpl1", "WEP");
        operator(new String[] {"hotel.root"});
        // ConfigurationTemplate names tmpl1, the profile added to the EMS just above. That is what
        // the request is checked against.
        INbiRequest request = new NbiRequestImpl(NAME, "rule1").appendParam(DOMAIN, "hotel.root")
                .appendParam(TYPE, "WEP").appendParam(DESCR, "first floor")
                .appendParam(ATTR_LIST, new NbiParameter[] {new NbiParameter("ConfigurationTemplate", "tmpl1")});
        assertOk(handle(CreateTechnicalProfileCommander.class, request));
        // A single joined row shows that the rule and its one parameter were both stored, linked
        // through parent_id.
        assertEquals("rule1|first floor|hotel.root|WEP|ConfigurationTemplate|tmpl1",
                query("cyberix_ems", "SELECT r.name, r.descr, r.domain_name, r.dev_type, p.param_name, p.param_value"
                        + " FROM INIT_RULES r JOIN INIT_RULE_PARAMS p ON p.parent_id = r.id"));
        // The EMS must have received rereadInitRules once the rule was stored.
        assertTrue(NbiDatabases.ems.received().contains("rereadInitRules"));
        assertEquals("OBJECT|ADD|rule1|hotel.root", query("logs", "SELECT MODE_STR, FUNCTION_STR, SUB_NAME, SUB_DOMAIN FROM LOGS"
                + " WHERE NAME = 'Init rules'"));

        // a template the operator's EMS does not hold is refused
        INbiRequest foreign = new NbiRequestImpl(NAME, "rule2").appendParam(DOMAIN, "hotel.root").appendParam(TYPE, "WEP")
                .appendParam(ATTR_LIST, new NbiParameter[] {new NbiParameter("ConfigurationTemplate", "other")});
        // Only tmpl1 was added for hotel.root, so the template "other" has no match.
        assertEquals(ErrorCode.NO_SUCH_AP_PROFILE.getCode(), handle(CreateTechnicalProfileCommander.class, foreign).getCode());
    }

    @Test
    void freeSearchFindsUsersByTheFreeText() throws SQLException {
        // userdomain is stored reversed. "smith" is expected to match Smith and not Jones. carol's
        // Smithson would also match, but she sits in office.root, outside the operator's domains,
        // so the total is 1.
        sql("radius", "INSERT INTO radstat (username, userdomain, family, create_date) VALUES"
                + " ('alice', REVERSE('hotel.root'), 'Smith', NOW()), ('bob', REVERSE('hotel.root'), 'Jones', NOW()),"
                + " ('carol', REVERSE('office.root'), 'Smithson', NOW())");
        operator(new String[] {"hotel.root"});
        INbiRequest request = new NbiRequestImpl(FLEX_FILTER, "smith").appendParam(COUNT, 10).appendParam(START_INDEX, 0)
                .appendParam(NbiRequestKey.USER_CATEGORY, new String[0]);
        NbiRadiusUsersFlatResponse response = handle(RetrieveRadiusUsersFreeSearchCommander.class, request);
        assertOk(response);
        assertEquals(1, response.getTotalCount());
        // The names are concatenated, so two hits would read "alicebob". The exact value "alice"
        // proves it was the only user returned.
        assertEquals("alice", response.getUsers().stream().map(NbiRadiusUserFlat::getUserName).reduce("", String::concat));
    }

    @Test
    void ssidIsCreatedThenEdited() throws SQLException {
        operator(new String[] {"hotel.root"});
        INbiRequest create = new NbiRequestImpl(NAME, "Guest").appendParam(DOMAIN, "hotel.root").appendParam(DESCR, "lobby")
                .appendParam(ATTR_LIST, attributes("Security_Type", "0", "VAP_Status", "up", "Radio", "ALL",
                        "Broadcast_SSID", "true"));
        assertOk(handle(CreateSsidCommander.class, create));
        // The textual attributes Security_Type, VAP_Status and Radio come back as numeric columns,
        // and DESCR is stored as descr.
        assertEquals("Guest|hotel.root|lobby|0|0|0", query("wireless",
                "SELECT name, domain_name, descr, status, security, ssidtype FROM SSID"));
        create.setParam(NbiRequestKey.LOCALE, null);
        // A second create with the same name and domain is refused.
        assertEquals(ErrorCode.SSID_ALREADY_EXISTS.getCode(), handle(CreateSsidCommander.class, create).getCode());

        INbiRequest edit = new NbiRequestImpl(NAME, "Guest").appendParam(DOMAIN, "hotel.root").appendParam(DESCR, "hall")
                .appendParam(ATTR_LIST, attributes("Broadcast_SSID", "false"));
        assertOk(handle(EditSsidCommander.class, edit));
        // Broadcast_SSID is stored as the parameter broadcastSsid. The edit also replaced descr
        // lobby with hall.
        assertEquals("hall|false", query("wireless", "SELECT s.descr, p.param_value FROM SSID s JOIN SSID_PARAMS p"
                + " ON p.parent_id = s.id WHERE p.param_name = 'broadcastSsid'"));
    }

    @Test
    void renamedSsidKeepsItsShapers() throws Exception {
        operator(new String[] {"hotel.root"});
        assertOk(handle(CreateSsidCommander.class, new NbiRequestImpl(NAME, "Cafe").appendParam(DOMAIN, "hotel.root")
                .appendParam(ATTR_LIST, attributes("Security_Type", "0", "VAP_Status", "up", "Radio", "ALL"))));
        // Connects through the system property mongo.pcrf.uri. The shaper document is keyed by the
        // SSID name, both as a map key and in ssid_name.
        MongoCollection<Document> shapers = MongoClients.create(System.getProperty("mongo.pcrf.uri"))
                .getDatabase("pcrf").getCollection("shapers");
        shapers.insertOne(Document.parse("{ap_domain: 'hotel.root', ssid_shaper_list: {Cafe: {ssid_name: 'Cafe',"
                + " ssid_domain: 'hotel.root', average_down: 512}}}"));
        assertOk(handle(EditSsidCommander.class, new NbiRequestImpl(NAME, "Cafe").appendParam(DOMAIN, "hotel.root")
                .appendParam(NbiRequestKey.NEW_NAME, "Bistro")));
        // Cafe was created without DESCR, so descr is expected to be an empty string after the
        // rename.
        assertEquals("Bistro", query("wireless", "SELECT name FROM SSID WHERE descr = '' AND name LIKE 'Bistro'"));
        Document shaper = (Document) shapers.find().first().get("ssid_shaper_list");
        // After the rename both the map key and ssid_name read Bistro, and average_down is
        // unchanged.
        assertEquals("Document{{Bistro=Document{{ssid_name=Bistro, ssid_domain=hotel.root, average_down=512}}}}", shaper.toString());
    }

    @Test
    void ssidOfAForeignDomainIsRefusedInTheCallersLanguage() {
        // This operator manages only office.root, while the SSID is requested in hotel.root.
        operator(new String[] {"office.root"});
        INbiRequest create = new NbiRequestImpl(NAME, "Staff").appendParam(DOMAIN, "hotel.root")
                .appendParam(ATTR_LIST, attributes("Security_Type", "0", "VAP_Status", "up", "Radio", "ALL"))
                .appendParam(NbiRequestKey.LOCALE, "ru");
        NbiResponse response = handle(CreateSsidCommander.class, create);
        assertEquals(ErrorCode.NO_RIGHTS_ON_DOMAIN.getCode(), response.getCode());
        // The ru locale of the request selects the language of the detail text.
        assertEquals("Нет прав на домен: hotel.root", response.getDetail());
    }

    @Test
    void treeObjectsAreRemovedThroughTheEms() throws SQLException {
        // pid 7 has an IP address and the domain hotel.root. pid 9 has only the domain
        // office.root.
        sql("cyberix_ems", "INSERT INTO CYBERIX_OBJ_PROP (pid, ename, evalue) VALUES (7, 'IpAddress', '10.0.0.7'),"
                + " (7, 'Domain', 'hotel.root'), (9, 'Domain', 'office.root')");
        operator(new String[] {"hotel.root"});
        NbiKeyArray keys = new NbiKeyArray();
        keys.setKey(new String[] {"10.0.0.7"});
        assertOk(handle(RemoveTreeObjectsCmd.class, new NbiRequestImpl(KEYS, keys)));
        assertEquals(List.of("7"), NbiDatabases.ems.lastParams("removeTreeObjects").get("id"));

        // The key office.root resolves to a domain the operator does not manage, so the same
        // commander refuses it.
        keys.setKey(new String[] {"office.root"});
        assertEquals(ErrorCode.NO_RIGHTS_ON_DOMAIN.getCode(),
                handle(RemoveTreeObjectsCmd.class, new NbiRequestImpl(KEYS, keys)).getCode());
    }

    @Test
    void portalTariffsAreAddedOnlyForPortalTariffs() throws SQLException {
        // The portal hall lies in hotel.root. Only tariff 1, day, has Cyberix-Tariff-Portal-Only
        // set to true. Tariff 2, corp, has no parameters.
        sql("portal", "INSERT INTO portals (name, scope) VALUES ('hall', 'hotel.root')");
        sql("radius", "INSERT INTO TARIFF (id, tariff_code, tariff_name, domain_name) VALUES (1, 'day', 'Day', 'hotel.root'),"
                + " (2, 'corp', 'Corporate', 'hotel.root');"
                + " INSERT INTO TARIFF_PARAMS (parent_id, param_type, param_name, param_op, param_value) VALUES"
                + " (1, 'portal', 'Cyberix-Tariff-Portal-Only', '=', 'true')");
        // Besides the domain, the operator gets the portal-constructor read-write attribute for
        // this commander.
        operator(new String[] {"hotel.root"}, "Cyberix-Portal-Constructor-Read-Write");
        NbiEntryDescr day = new NbiEntryDescr();
        day.setEntry("day");
        INbiRequest request = new NbiRequestImpl(PORTAL, "hall").appendParam(ACTION, "ADD")
                .appendParam(TARIFF, new NbiEntryDescr[] {day});
        assertOk(handle(SetTariffsForPortalCommander.class, request));
        // The link row holds the tariff code and takes its display name from tariff_name.
        assertEquals("day|Day", query("portal", "SELECT code, display_name FROM tariff_links"));

        NbiEntryDescr corp = new NbiEntryDescr();
        corp.setEntry("corp");
        // The same request is reused with corp, which lacks the portal-only parameter.
        request.setParam(TARIFF, new NbiEntryDescr[] {corp});
        request.setParam(NbiRequestKey.LOCALE, null);
        assertEquals(ErrorCode.TARIFF_IS_NOT_PORTAL.getCode(),
                handle(SetTariffsForPortalCommander.class, request).getCode());
    }
}
