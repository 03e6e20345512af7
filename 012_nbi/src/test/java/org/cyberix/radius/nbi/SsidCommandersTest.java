/*
 * Drives the SSID, SSID-link, initialization-rule and AP-profile commanders end to end through
 * Northbound.handle, and checks both the response codes and the rows each call leaves behind.
 * startService runs once before any test. It starts the shared databases, seeds three domains
 * under wifi.root and one NAS in ap.wifi.root, and builds an operator whose only domain attribute
 * is wifi.root. Every call goes through handle or withOperator, which install that operator as the
 * thread's current RequestInfo before dispatch, so each request is judged against wifi.root. query
 * reads results back as one flat string, and removeTestData deletes everything filed under
 * wifi.root afterwards.
 */
package org.cyberix.radius.nbi;

import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ATTR_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.IP;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.KEYS;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.MAC;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NAS_DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NODE_DOMAIN;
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
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.commander.profile.CreateProfileLinkCommander;
import org.cyberix.radius.nbi.commander.profile.CreateTechnicalProfileCommander;
import org.cyberix.radius.nbi.commander.profile.GetInitLinkParamListCommander;
import org.cyberix.radius.nbi.commander.profile.GetInitStatusCommander;
import org.cyberix.radius.nbi.commander.profile.RemoveRuleLinkByNodeDomain;
import org.cyberix.radius.nbi.commander.profile.RemoveRuleLinkCommander;
import org.cyberix.radius.nbi.commander.profile.RemoveTechnicalProfileCommander;
import org.cyberix.radius.nbi.commander.profile.RetrieveRuleLinkListCommander;
import org.cyberix.radius.nbi.commander.profile.RetrieveRulesListCommander;
import org.cyberix.radius.nbi.commander.profile.SetProfileByIpCommander;
import org.cyberix.radius.nbi.commander.profile.SetRuleByDomainCommander;
import org.cyberix.radius.nbi.commander.profile.SetRuleByMacCommander;
import org.cyberix.radius.nbi.commander.ssid.CreateSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.DesyncSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.GetAPDomainListBySSIDCommander;
import org.cyberix.radius.nbi.commander.ssid.GetAsyncProcessStatusCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByIpCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByMacCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveNasListBySsidCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrievePolicyListCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDAttrListCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDByWebPortalCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDListByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDListV2Commander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDListV3Commander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSsidListByNasCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSsidListCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveUserListBySsidCommander;
import org.cyberix.radius.nbi.commander.ssid.SetSSIDByMacCommander;
import org.cyberix.radius.nbi.commander.ssid.SetSsidByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.SyncSsidCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.profile.TechnicalProfileLink;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.NbiKeyArray;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeAsyncTasksResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDomainResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeProfileLinkResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeProfileResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.object.response.NbiSsidArrayResponse;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.storage.pcrf.MongoConfig;
import org.cyberix.radius.nbi.storage.pcrf.ShaperStorage;
import org.cyberix.radius.nbi.storage.wificab.SchedulerStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

/**
 * SSIDs, their links to NAS, initialization rules and their links, and AP profiles, run through
 * Northbound.handle on MariaDB with the EMS stand-in; the PCRF is not running, so its notification
 * takes its error path. All data lives in the domain wifi.root.
 */
class SsidCommandersTest {
    /**
     * Taken only after the seed rows are written; it is shared by every test in the class.
     */
    private static Northbound northbound;
    /**
     * Caller for every request; its single domain attribute decides which domains a call may
     * touch.
     */
    private static UserDetails operator;

    @BeforeAll
    static void startService() throws Exception {
        // The prefix is set only while NbiDatabases.ems is still null, that is, when no earlier
        // test class in this JVM has started the databases; otherwise the running databases and
        // their names are reused.
        if (NbiDatabases.ems == null) {
            System.setProperty("nbi.test.db.prefix", "nbi_ssid_");
        }
        // Must come before the inserts below, because sql and query build their connection URLs
        // from NbiDatabases.URL and name().
        NbiDatabases.start();
        // A three-node tree: wifi (1401) under id 1, with ap (1402) and list (1403) under wifi;
        // removeTestData later drops them with id > 1400.
        sql("cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES (1401, 1, 'wifi', 'wifi.root'),"
                + " (1402, 1401, 'ap', 'ap.wifi.root'), (1403, 1401, 'list', 'list.wifi.root')");
        // The NAS domain column stores the name reversed, so this row holds 'toor.ifiw.pa';
        // radstat rows below are written and cleaned in the same reversed form.
        sql("radius", "INSERT INTO nas (nasname, secret, shortname, domain) VALUES ('10.14.0.1', 's', 'nas14', REVERSE('ap.wifi.root'))");
        // OP4 with the value wifi.root gives rights on wifi.root and, as the tests show, on its
        // subdomains ap and list; office.root lies outside it, which is why calls on it return
        // NO_RIGHTS_ON_DOMAIN.
        operator = new UserDetails("operator", List.of(
                new RadiusAttrObj(new RadiusAttr("Cyberix-Domain"), RadiusOper.OP4.getOp(), "wifi.root")));
        northbound = Northbound.getInstance();
    }

    /** Leaves the shared databases as the other test classes expect them: without wifi.root. */
    @AfterAll
    static void removeTestData() throws SQLException {
        // This subquery is pasted into both child deletes, and the children go first: once the
        // SSID rows are deleted it would match nothing and their params and links would stay
        // behind.
        String ssids = "SELECT id FROM SSID WHERE domain_name LIKE '%wifi.root'";
        sql("wireless", "DELETE FROM SSID_PARAMS WHERE parent_id IN (" + ssids + "); DELETE FROM SSID_LINK WHERE ssid_id IN ("
                + ssids + "); DELETE FROM SSID WHERE domain_name LIKE '%wifi.root'");
        // Same order in this schema: rule params, then rules, then the domains 1401 to 1403 seeded
        // by startService.
        sql("cyberix_ems", "DELETE FROM INIT_RULE_PARAMS WHERE parent_id IN (SELECT id FROM INIT_RULES WHERE domain_name ="
                + " 'wifi.root'); DELETE FROM INIT_RULES WHERE domain_name = 'wifi.root'; DELETE FROM DOMAINS WHERE id > 1400");
        sql("logs", "DELETE FROM LOGS WHERE SUB_DOMAIN LIKE '%wifi.root'");
        // radstat stores domains reversed, so the prefix 'toor.ifiw' matches wifi.root and every
        // one of its subdomains; the NAS seeded in startService is removed by its IP.
        sql("radius", "DELETE FROM radstat WHERE userdomain LIKE 'toor.ifiw%'; DELETE FROM nas WHERE nasname = '10.14.0.1'");
        // The removal test leaves its shaper document in place with an emptied SSID map, so that
        // document is deleted here by its AP domain.
        try (MongoClient mongo = MongoClients.create(System.getProperty("mongo.pcrf.uri"))) {
            mongo.getDatabase("pcrf").getCollection("shapers").deleteMany(Document.parse("{ap_domain: 'ap.wifi.root'}"));
        }
    }

    /** Runs the commander as the operator; a reused request gets its locale read afresh, as a new SOAP call would. */
    private static <T extends IResponse> T handle(Class<? extends ICommander<T>> commander, INbiRequest request) {
        // A reused request still carries the locale that the previous call resolved; clearing it
        // makes Northbound resolve it again. Null requests, such as the one for the attribute
        // list, skip this step.
        if (request != null) {
            request.setParam(NbiRequestKey.LOCALE, null);
        }
        // Northbound takes the caller from the thread's current RequestInfo, so it is set again
        // before every dispatch.
        RequestInfo.setCurrent(new RequestInfo(operator));
        return northbound.handle(commander, request);
    }

    private static void sql(String db, String sql) throws SQLException {
        // Several statements can be chained with semicolons in one call, as removeTestData does.
        NbiDatabases.execute(NbiDatabases.URL + NbiDatabases.name(db), sql);
    }

    /**
     * Flattens a result set into one string: columns joined with '|' and rows with ';'. An empty
     * result gives "", and two one-column rows a and b give "a;b".
     */
    private static String query(String db, String sql) throws SQLException {
        // Opens a fresh connection as root on the prefixed database for every query.
        try (Connection connection = DriverManager.getConnection(NbiDatabases.URL + NbiDatabases.name(db) + "?user=root");
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // JDBC column indexes start at 1, so the loop runs from 1 up to and including the
                // column count.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
            return String.join(";", rows);
        }
    }

    /**
     * Creates an SSID with security type 0, VAP status up and the given radio, and asserts success
     * so that later steps can rely on the SSID existing.
     */
    private static void createSsid(String name, String domain, String radio) {
        List<Map<NbiRequestKey, String>> attrs = new ArrayList<>();
        for (String[] attr : new String[][] {{"Security_Type", "0"}, {"VAP_Status", "up"}, {"Radio", radio}}) {
            attrs.add(Map.of(NAME, attr[0], VALUE, attr[1]));
        }
        // Fails the calling test at once if the create is refused, with the response detail as the
        // message.
        assertOk(handle(CreateSsidCommander.class, new NbiRequestImpl(NAME, name).appendParam(DOMAIN, domain)
                .appendParam(ATTR_LIST, attrs)));
    }

    /**
     * Identifies an SSID in wifi.root; callers append further params to the returned request.
     */
    private static INbiRequest ssid(String name) {
        return new NbiRequestImpl(NAME, name).appendParam(DOMAIN, "wifi.root");
    }

    /**
     * Same as ssid but in list.wifi.root, which keeps the listing test's SSIDs apart from those in
     * wifi.root.
     */
    private static INbiRequest listed(String name) {
        return new NbiRequestImpl(NAME, name).appendParam(DOMAIN, "list.wifi.root");
    }

    private static void assertOk(NbiResponse response) {
        // The response detail serves as the failure message, so a refused call reports its reason.
        assertEquals(ErrorCode.SUCCESS.getCode(), response.getCode(), response.getDetail());
    }

    private static String names(NbiCodeNameDomainResponse response) {
        assertOk(response);
        return Arrays.stream(response.getResponse().getNameDomain()).map(Object::toString).sorted()
                .collect(Collectors.joining(","));
    }

    /**
     * Wraps device keys in the array type the KEYS parameter takes.
     */
    private static NbiKeyArray keys(String... keys) {
        NbiKeyArray array = new NbiKeyArray();
        array.setKey(keys);
        return array;
    }

    @Test
    void ssidIsLinkedToNasAndDomainsSyncedAndUnlinked() throws SQLException {
        // Linked below in three ways: by MAC, by domain, and by NAS IP through a direct insert.
        createSsid("Hall", "wifi.root", "ALL");
        // Linking by MAC returns process ids; the first one is polled for its status next.
        NbiCodeAsyncTasksResponse byMac = handle(SetSSIDByMacCommander.class, ssid("Hall").appendParam(MAC, "00:14:22:C2:35:4C"));
        assertOk(byMac);
        assertEquals("done", handle(GetAsyncProcessStatusCommander.class,
                new NbiRequestImpl(NbiRequestKey.PROCESS_ID, byMac.getProcessId()[0])).getStatus());
        // An unknown process id yields EMS_ERROR instead of a status.
        assertEquals(ErrorCode.EMS_ERROR.getCode(), handle(GetAsyncProcessStatusCommander.class,
                new NbiRequestImpl(NbiRequestKey.PROCESS_ID, 999999)).getCode());
        // ap.wifi.root lies under the operator's domain and is accepted; office.root in the next
        // call is refused.
        assertOk(handle(SetSsidByDomainCommander.class, ssid("Hall").appendParam(NAS_DOMAIN, "ap.wifi.root")));
        assertEquals(ErrorCode.NO_RIGHTS_ON_DOMAIN.getCode(),
                handle(SetSsidByDomainCommander.class, ssid("Hall").appendParam(NAS_DOMAIN, "office.root")).getCode());
        // A direct insert links the SSID to the seeded NAS by IP, which gives three links in all.
        sql("wireless", "INSERT INTO SSID_LINK (nas_ip, ssid_id) SELECT '10.14.0.1', id FROM SSID WHERE name = 'Hall'");
        // The MAC link is stored lower-cased with dashes and the domain link as the plain domain
        // name, so the three sorted nas_ip values come out as MAC, IP, domain.
        assertEquals("00-14-22-c2-35-4c;10.14.0.1;ap.wifi.root", query("wireless",
                "SELECT l.nas_ip FROM SSID_LINK l JOIN SSID s ON s.id = l.ssid_id WHERE s.name = 'Hall' ORDER BY l.nas_ip"));

        // Of the three links, only the NAS nas14 is expected back by name.
        assertEquals("nas14", Arrays.stream(handle(RetrieveNasListBySsidCommander.class, ssid("Hall")).getResponse())
                .map(nas -> nas.getName()).collect(Collectors.joining()));
        assertEquals(List.of("ap.wifi.root"),
                Arrays.asList(handle(GetAPDomainListBySSIDCommander.class, ssid("Hall")).getResponse().getName()));
        // The MAC is given here in the stored dashed, lower-case form.
        assertEquals("Hall@wifi.root", names(handle(RetrieveSsidListByNasCommander.class,
                new NbiRequestImpl(MAC, "00-14-22-c2-35-4c"))));
        // the NAS of the IP also carries the SSIDs of its domain
        assertEquals("Hall@wifi.root", names(handle(RetrieveSsidListByNasCommander.class, new NbiRequestImpl(IP, "10.14.0.1")
                .appendParam(DOMAIN, "wifi.root"))));
        // Sync returns three task ids, the same as the number of links.
        assertEquals(3, handle(SyncSsidCommander.class, ssid("Hall")).getTaskId().length);
        // The NAS key is only a MAC prefix; one task comes back, and the EMS receives the SSID
        // name in its disassociate call.
        assertEquals(1, handle(DesyncSsidCommander.class, ssid("Hall").appendParam(NbiRequestKey.NAS_KEY, "00:14:22"))
                .getTaskId().length);
        assertEquals(List.of("Hall"), NbiDatabases.ems.lastParams("disassociateSsidNas").get("ssidName"));

        // While any link remains, the SSID itself cannot be removed.
        assertEquals(ErrorCode.SSID_LINKED_DELETE_ERROR.getCode(), handle(RemoveSsidCommander.class, ssid("Hall")).getCode());
        // The named-operation overload is called directly, so withOperator sets the caller and the
        // locale is not cleared; each request here is new, so nothing stale carries over.
        assertOk(northbound.handle("RemoveSSIDByIp", RemoveSsidByIpCommander.class, withOperator(ssid("Hall").appendParam(IP, "10.14.0.1"))));
        assertOk(northbound.handle("RemoveSSIDByMac", RemoveSsidByMacCommander.class,
                withOperator(ssid("Hall").appendParam(MAC, "00:14:22:c2:35:4c"))));
        // Repeating the MAC removal now finds no link, which shows the first call deleted it even
        // though the MAC was given with colons rather than dashes.
        assertEquals(ErrorCode.SSID_LINK_NOT_FOUND.getCode(), northbound.handle("RemoveSSIDByMac", RemoveSsidByMacCommander.class,
                withOperator(ssid("Hall").appendParam(MAC, "00:14:22:c2:35:4c"))).getCode());
        // With the domain link removed as well, the final query finds no links for Hall.
        assertOk(handle(RemoveSsidByDomainCommander.class, ssid("Hall").appendParam(NAS_DOMAIN, "ap.wifi.root")));
        assertEquals("", query("wireless", "SELECT l.nas_ip FROM SSID_LINK l JOIN SSID s ON s.id = l.ssid_id WHERE s.name = 'Hall'"));
    }

    /**
     * Sets the current caller as a side effect and returns the request unchanged, so it can wrap a
     * request argument inline; unlike handle, it does not clear the locale.
     */
    private static INbiRequest withOperator(INbiRequest request) {
        RequestInfo.setCurrent(new RequestInfo(operator));
        return request;
    }

    @Test
    void removedSsidTakesItsShapersAndSchedulesAlongWhileThePcrfIsUnreachable() throws SQLException {
        createSsid("Pool", "wifi.root", "ALL");
        // The shaper document nests the SSID by name under ssid_shaper_list, and the schedule is
        // keyed by SSID name and domain; removal must clear both.
        try (MongoClient mongo = MongoClients.create(System.getProperty("mongo.pcrf.uri"))) {
            mongo.getDatabase("pcrf").getCollection("shapers").insertOne(Document.parse("{ap_domain: 'ap.wifi.root',"
                    + " ssid_shaper_list: {Pool: {ssid_name: 'Pool', ssid_domain: 'wifi.root', average_down: 256}}}"));
            mongo.getDatabase("wificab").getCollection("schedules")
                    .insertOne(Document.parse("{ssid_name: 'Pool', ssid_domain: 'wifi.root'}"));
            // Succeeds even though the PCRF notification takes its error path.
            assertOk(handle(RemoveSsidCommander.class, ssid("Pool")));
            assertEquals("", query("wireless", "SELECT id FROM SSID WHERE name = 'Pool' AND domain_name = 'wifi.root'"));
            // Removal empties the nested map but keeps the document, which prints as
            // "Document{{}}"; removeTestData deletes the document later.
            assertEquals("Document{{}}", mongo.getDatabase("pcrf").getCollection("shapers")
                    .find(Document.parse("{ap_domain: 'ap.wifi.root'}")).first().get("ssid_shaper_list").toString());
            assertEquals(0, mongo.getDatabase("wificab").getCollection("schedules")
                    .countDocuments(Document.parse("{ssid_name: 'Pool'}")));
        }
        // A second removal finds no SSID, which confirms the row is gone.
        assertEquals(ErrorCode.NO_SUCH_SSID.getCode(), handle(RemoveSsidCommander.class, ssid("Pool")).getCode());

        // with Mongo disabled, as README starts the service, the SSID goes without its shapers and schedules
        ShaperStorage shapers = northbound.getBean("pcrfShapersStorage", ShaperStorage.class);
        SchedulerStorage schedules = northbound.getBean("schedulerStorage", SchedulerStorage.class);
        shapers.setMongoConfig(new MongoConfig(null, false, 0));
        schedules.setMongoConfig(new MongoConfig(null, false, 0));
        try {
            createSsid("Pool", "wifi.root", "ALL");
            assertOk(handle(RemoveSsidCommander.class, ssid("Pool")));
        } finally {
            shapers.setMongoConfig(northbound.getBean("pcrfMongodbConfig", MongoConfig.class));
            schedules.setMongoConfig(northbound.getBean("wificabMongodbConfig", MongoConfig.class));
        }
    }

    @Test
    void ssidsSortedByAnAttributeAreOnlyTheCallersOnes() throws SQLException {
        // This SSID lies in office.root, outside the operator's domain, so the sorted list must
        // not include it.
        sql("wireless", "INSERT INTO SSID (name, domain_name, descr, status, security, ssidtype, create_date, update_date)"
                + " VALUES ('Lobby', 'office.root', '', 0, 0, 0, NOW(), NOW())");
        try {
            // No domain is given, so the list covers what the operator may see; sorting by the
            // Radio attribute must not widen that set.
            NbiSsidArrayResponse list = handle(RetrieveSSIDListV2Commander.class, new NbiRequestImpl(NbiRequestKey.ORDER_BY, "Radio"));
            assertOk(list);
            assertTrue(Arrays.stream(list.getSsids().getItem()).allMatch(ssid -> ssid.getDomain().endsWith("wifi.root")));
        } finally {
            sql("wireless", "DELETE FROM SSID WHERE name = 'Lobby' AND domain_name = 'office.root'");
        }
    }

    @Test
    void ssidsAreListedInEachForm() throws SQLException {
        // The two radios differ, ALL for Alpha and ALL5 for Beta, so the filter and the sort below
        // can tell the SSIDs apart.
        createSsid("Alpha", "list.wifi.root", "ALL");
        createSsid("Beta", "list.wifi.root", "ALL5");
        // A cross join with an inline two-row table gives Beta alone both captive-portal params,
        // naming its web portal beta_portal.
        sql("wireless", "INSERT INTO SSID_PARAMS (parent_id, param_name, param_value) SELECT id, p.n, p.v FROM SSID,"
                + " (SELECT 'apCaptivePortalVirtualPortalName' n, 'beta_portal' v UNION SELECT 'apCaptivePortalAdminMode', 'true') p"
                + " WHERE name = 'Beta' AND domain_name = 'list.wifi.root'");
        // Sessions with the reversed domain tie one user to Beta and another to Alpha; only Beta's
        // user is listed later.
        sql("radius", "INSERT INTO radstat (username, userdomain, ssid, create_date) VALUES ('ann', REVERSE('list.wifi.root'),"
                + " 'Beta', NOW()), ('tom', REVERSE('list.wifi.root'), 'Alpha', NOW())");

        NbiSsid beta = handle(RetrieveSsidCommander.class, listed("Beta")).getResponse();
        // On failure the message prints every attribute, which shows what the radio came back as.
        assertTrue(Arrays.asList(beta.getAttr()).toString().contains("Radio=ALL5"), Arrays.toString(beta.getAttr()));
        assertEquals(ErrorCode.NO_SUCH_SSID.getCode(), handle(RetrieveSsidCommander.class, listed("Gamma")).getCode());
        // An attribute filter with no domain: Radio=ALL5 matches Beta only.
        assertEquals("Beta@list.wifi.root", names(handle(RetrieveSsidListCommander.class, new NbiRequestImpl(ATTR_LIST,
                List.of(Map.of(NAME, "Radio", VALUE, "ALL5"))))));
        assertEquals("Alpha@list.wifi.root,Beta@list.wifi.root",
                names(handle(RetrieveSSIDListByDomainCommander.class, new NbiRequestImpl(DOMAIN, "list.wifi.root"))));
        // A leading dot lists subdomains too; contains is used because other tests may leave SSIDs
        // elsewhere under wifi.root.
        assertTrue(names(handle(RetrieveSSIDListByDomainCommander.class, new NbiRequestImpl(DOMAIN, ".wifi.root")))
                .contains("Alpha@list.wifi.root,Beta@list.wifi.root"));
        assertEquals("Beta@list.wifi.root", names(handle(RetrieveSSIDByWebPortalCommander.class, new NbiRequestImpl(NAME, "beta_portal"))));
        // An unknown portal name is an error by default, while NOERROR turns it into an empty
        // list.
        assertEquals(ErrorCode.NO_CPI_WITH_WEB_PORTAL.getCode(),
                handle(RetrieveSSIDByWebPortalCommander.class, new NbiRequestImpl(NAME, "none")).getCode());
        assertEquals("", names(handle(RetrieveSSIDByWebPortalCommander.class, new NbiRequestImpl(NAME, "none")
                .appendParam(NbiRequestKey.NOERROR, "true"))));
        // Only the user whose session names Beta is returned.
        assertEquals("ann@list.wifi.root", names(handle(RetrieveUserListBySsidCommander.class, listed("Beta"))));

        // page 2 of one, sorted by the radio attribute descending: ALL5 (Beta) first, then ALL (Alpha)
        NbiSsidArrayResponse page = handle(RetrieveSSIDListV2Commander.class, new NbiRequestImpl(DOMAIN, "list.wifi.root").appendParam(NbiRequestKey.COUNT, 1).appendParam(NbiRequestKey.PAGE, 2)
                .appendParam(NbiRequestKey.ORDER_BY, "Radio").appendParam(NbiRequestKey.ORDER_TYPE, "DESC"));
        // Page 2 with count 1 holds the second of two SSIDs, and total still counts both; pages
        // start at 1 here.
        assertOk(page);
        assertEquals(2, page.getTotal());
        assertEquals("Alpha", page.getSsids().getItem()[0].getName());
        // A sort key that is not a known attribute is rejected.
        assertEquals(ErrorCode.INCORRECT_ORDER_BY_VALUE.getCode(), handle(RetrieveSSIDListV2Commander.class,
                new NbiRequestImpl(NbiRequestKey.ORDER_BY, "colour")).getCode());
        // the storage does not list SSIDs this way yet
        assertEquals(ErrorCode.NOT_IMPLEMENTED.getCode(), handle(RetrieveSSIDListV3Commander.class,
                new NbiRequestImpl(ATTR_LIST, new Properties())).getCode());

        // A null request is accepted, and VAP_Status, one of the attributes createSsid sets,
        // appears among the entries.
        assertTrue(Stream.of(handle(RetrieveSSIDAttrListCommander.class, null).getResponse())
                .anyMatch(entry -> entry.getEntry().equals("VAP_Status")));
        // The policy is added straight on the EMS side, then listed back for wifi.root.
        NbiDatabases.ems.nbi().addPolicy("wifi.root", "gold");
        assertEquals(List.of("gold"), Arrays.asList(handle(RetrievePolicyListCommander.class,
                new NbiRequestImpl(DOMAIN, "wifi.root")).getResponse().getName()));
    }

    @Test
    void initRulesAreLinkedToDevicesListedAndRemoved() throws SQLException {
        // Rule key used by the removal steps at the end; it has no attribute list, unlike the
        // create request below.
        INbiRequest rule = new NbiRequestImpl(NAME, "r14").appendParam(DOMAIN, "wifi.root").appendParam(TYPE, "WEP");
        assertOk(handle(CreateTechnicalProfileCommander.class, new NbiRequestImpl(NAME, "r14").appendParam(DOMAIN, "wifi.root")
                .appendParam(TYPE, "WEP").appendParam(ATTR_LIST, new NbiParameter[] {new NbiParameter("FirmwareName", "fw1")})));
        // Filtered by name, so rules left by other tests do not join the string.
        NbiCodeProfileResponse rules = handle(RetrieveRulesListCommander.class, new NbiRequestImpl(DOMAIN, "wifi.root")
                .appendParam(NAME, "r14"));
        assertEquals("r14 WEP [FirmwareName=fw1]", Arrays.stream(rules.getResponse())
                .map(r -> r.getName() + " " + r.getDevType() + " " + Arrays.toString(r.getParams())).collect(Collectors.joining()));

        // Two device keys, one MAC in upper case and one IP, so one create yields two links;
        // NEW_NAME becomes the device name.
        INbiRequest link = new NbiRequestImpl(KEYS, keys("MAC=00:14:22:AA:BB:01", "ip=10.14.0.9")).appendParam(NAME, "r14")
                .appendParam(DOMAIN, "wifi.root").appendParam(NODE_DOMAIN, "ap.wifi.root").appendParam(NbiRequestKey.NEW_NAME, "ap1")
                .appendParam(ATTR_LIST, new NbiParameter[] {new NbiParameter("apCaptivePortalAdminMode", "true")});
        NbiCodeProfileLinkResponse links = handle(CreateProfileLinkCommander.class, link);
        assertOk(links);
        assertEquals(2, links.getResponse().length);
        // The same keys a second time are refused as existing links.
        assertEquals(ErrorCode.RULE_LINK_ALREADY_EXIST.getCode(), handle(CreateProfileLinkCommander.class, link).getCode());
        // A fresh key gets past the duplicate check, so the next error comes from the unknown
        // parameter colour.
        link.setParam(KEYS, keys("mac=00:14:22:aa:bb:02"));
        link.setParam(ATTR_LIST, new NbiParameter[] {new NbiParameter("colour", "red")});
        assertEquals(ErrorCode.UNKNOWN_PROFILE_PARAM.getCode(), handle(CreateProfileLinkCommander.class, link).getCode());
        link.setParam(NAME, "r15");
        // The parameter is still unknown, yet the missing rule r15 is reported, so the rule is
        // checked before the parameters.
        assertEquals(ErrorCode.TECHNICAL_PROFILE_NOT_EXISTS.getCode(), handle(CreateProfileLinkCommander.class, link).getCode());

        // A plain-string key in upper case finds the link stored as lower-case "mac=...", along
        // with its device name and parameter.
        TechnicalProfileLink[] listed = handle(RetrieveRuleLinkListCommander.class, new NbiRequestImpl(KEYS, "MAC=00:14:22:AA:BB:01"))
                .getResponse();
        assertEquals("mac=00:14:22:aa:bb:01 ap1 [apCaptivePortalAdminMode=true]",
                listed[0].getDeviceKey() + " " + listed[0].getDeviceName() + " " + Arrays.toString(listed[0].getParams()));
        // Every init-link parameter comes back in a fixed order, each rendered as name=false.
        assertEquals("[FirmwareName=false, apCaptivePortalVirtualPortalName=false, apCaptivePortalAdminMode=false]",
                Arrays.toString(handle(GetInitLinkParamListCommander.class, new NbiRequestImpl()).getResponse().getParameter()));

        assertOk(handle(RemoveRuleLinkCommander.class, new NbiRequestImpl(KEYS, keys("mac=00:14:22:aa:bb:01"))));
        // Removing the same key twice reports NO_LINKS_FOUND the second time.
        assertEquals(ErrorCode.NO_LINKS_FOUND.getCode(),
                handle(RemoveRuleLinkCommander.class, new NbiRequestImpl(KEYS, keys("mac=00:14:22:aa:bb:01"))).getCode());
        // Removing by node domain drops the remaining IP link; the query then counts r14's links
        // and the 'true' params together, giving "0|0".
        assertOk(handle(RemoveRuleLinkByNodeDomain.class, new NbiRequestImpl(DOMAIN, "ap.wifi.root")));
        assertEquals("0|0", query("cyberix_ems", "SELECT (SELECT COUNT(*) FROM INIT_LINK WHERE rule_name = 'r14'),"
                + " (SELECT COUNT(*) FROM INIT_LINK_PARAMS WHERE param_value = 'true')"));

        // A fresh link just before the rule is removed shows, through the query below, that
        // removing a rule drops its links too.
        assertOk(handle(CreateProfileLinkCommander.class, new NbiRequestImpl(KEYS, keys("mac=00:14:22:aa:bb:03"))
                .appendParam(NAME, "r14").appendParam(DOMAIN, "wifi.root").appendParam(NODE_DOMAIN, "ap.wifi.root")));
        assertOk(handle(RemoveTechnicalProfileCommander.class, rule));
        assertEquals(ErrorCode.TECHNICAL_PROFILE_NOT_EXISTS.getCode(), handle(RemoveTechnicalProfileCommander.class, rule).getCode());
        assertEquals("", query("cyberix_ems", "SELECT id FROM INIT_RULES WHERE name = 'r14' UNION SELECT id FROM INIT_LINK"
                + " WHERE rule_name = 'r14'"));
        // Changing the rules makes the service ask the EMS to reread them.
        assertTrue(NbiDatabases.ems.received().contains("rereadInitRules"));
    }

    @Test
    void profilesAndRulesAreSetOnDevicesThroughTheEms() {
        // The EMS is given profile p14 and an init status for one MAC only; the other MAC queried
        // at the end has none, hence EMS_ERROR there.
        NbiDatabases.ems.nbi().addProfile("wifi.root", "p14", "WEP").setInitStatus("00:14:22:aa:bb:03", "initialized");
        // A rule with an empty attribute array, set on a device below.
        assertOk(handle(CreateTechnicalProfileCommander.class, new NbiRequestImpl(NAME, "r16").appendParam(DOMAIN, "wifi.root")
                .appendParam(TYPE, "WOP").appendParam(ATTR_LIST, new NbiParameter[0])));

        assertOk(handle(SetProfileByIpCommander.class, new NbiRequestImpl(IP, "10.14.0.1").appendParam(NAME, "p14")));
        // The EMS receives every parameter as a single-item list, e.g. profile -> [p14].
        assertEquals(Map.of("ip", List.of("10.14.0.1"), "profile", List.of("p14")),
                NbiDatabases.ems.lastParams("associateProfileNas"));
        assertEquals(ErrorCode.NO_SUCH_AP_PROFILE.getCode(),
                handle(SetProfileByIpCommander.class, new NbiRequestImpl(IP, "10.14.0.1").appendParam(NAME, "p99")).getCode());

        assertOk(handle(SetRuleByMacCommander.class, new NbiRequestImpl(MAC, "00:14:22:aa:bb:03").appendParam(NAME, "r16")
                .appendParam(DOMAIN, "wifi.root")));
        assertEquals(Map.of("mac", List.of("00:14:22:aa:bb:03"), "rulename", List.of("r16"), "ruledomain", List.of("wifi.root")),
                NbiDatabases.ems.lastParams("associateRuleNas"));
        // A NAS domain outside wifi.root is refused even though the rule's own domain is allowed.
        assertEquals(ErrorCode.NO_RIGHTS_ON_DOMAIN.getCode(), handle(SetRuleByDomainCommander.class,
                new NbiRequestImpl(NAS_DOMAIN, "office.root").appendParam(NAME, "r16").appendParam(DOMAIN, "wifi.root")).getCode());

        assertEquals("initialized", handle(GetInitStatusCommander.class, new NbiRequestImpl(MAC, "00:14:22:aa:bb:03")).getResponse());
        assertEquals(ErrorCode.EMS_ERROR.getCode(),
                handle(GetInitStatusCommander.class, new NbiRequestImpl(MAC, "00:14:22:aa:bb:04")).getCode());
    }

    @Test
    void ssidTakesAMinimalSignalTimeoutOfOneMinute() {
        // A timeout of 60 is accepted alongside the three attributes createSsid sets.
        assertOk(handle(CreateSsidCommander.class, ssid("Timeout").appendParam(ATTR_LIST, List.of(Map.of(NAME, "Security_Type",
                VALUE, "0"), Map.of(NAME, "VAP_Status", VALUE, "up"), Map.of(NAME, "Radio", VALUE, "ALL"),
                Map.of(NAME, "Minimal_Signal_Timeout", VALUE, "60")))));
    }
}
