/*
 * Integration tests that send requests to PCRF and portal commanders through Northbound.handle and
 * check both the response codes and the rows or Mongo documents left behind. Each handle call
 * first installs a RequestInfo for the static operator, whose single Cyberix-Domain attribute
 * decides which domains the caller may touch; operator(...) swaps it, so a test that switches
 * domain must switch back. All tests share the databases started in startService, and only the
 * expired-session test removes its rows, so each test works with its own names and asserts in ways
 * that tolerate rows left by the others.
 */
package org.cyberix.radius.nbi;

import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ACTION;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.APPS_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ATTR_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.FLEX_FILTER;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.HASH;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.LIST_TYPE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NEW_DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NEW_NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PCRF_SERVICES;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PORTAL;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PORTAL_PROPS;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.SSID;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.STRING_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.TYPE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.USER_NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.VRF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.CreateHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.CreateHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.DeleteHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.DeleteHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.EditHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotDefAccessLists;
import org.cyberix.radius.nbi.commander.pcrf.apps.DeleteAppsCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.GetAppsCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.GetAppsListCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.GetAvailableAppsListCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.SetAppsCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.AddScriptCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.DeleteScriptCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.EditScriptCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.GetScriptsListCachedCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.GetScriptsListCmd;
import org.cyberix.radius.nbi.commander.pcrf.service.GetServiceProfileCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.DisconnectDomainCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.DisconnectSessionCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.GetPcrfSessionsStatCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.DeleteVlanShaperDownCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.GetVlanShaperDownCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.GetVlanShaperUpCmd;
import org.cyberix.radius.nbi.commander.pcrf.urlFilters.DeleteUrlFilterCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.DeleteVrfCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.GetVrfCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.GetVrfListCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.SetVrfCmd;
import org.cyberix.radius.nbi.commander.portal.ClonePortalCommander;
import org.cyberix.radius.nbi.commander.portal.EditPortalParamsCommander;
import org.cyberix.radius.nbi.commander.portal.GetPortalParamsCommander;
import org.cyberix.radius.nbi.commander.portal.RetrieveAvailablePortalParamsCommander;
import org.cyberix.radius.nbi.commander.portal.RetrievePortalListCommander;
import org.cyberix.radius.nbi.commander.portal.RetrievePortalTariffListCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiPCRFScript;
import org.cyberix.radius.nbi.object.response.NbiPCRFScriptArrayHashResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiApps;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAppsListResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiSetAppsList;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessListsResponse;
import org.cyberix.radius.nbi.object.response.portal.NbiPortalPropertiesResponse;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.service.elvis.data.portals.PortalEditProperties;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PCRF lists, scripts, shapers, VRF, apps and sessions commanders and the portal commanders, run
 * through Northbound.handle on MariaDB and the in-memory MongoDB.
 */
class PcrfCommandersTest {
    private static Northbound northbound;
    private static MongoDatabase mongo;
    private static UserDetails operator;

    @BeforeAll
    static void startService() throws Exception {
        // Safe to call from every test class; only the first call builds the databases.
        NbiDatabases.start();
        northbound = Northbound.getInstance();
        // Uses the URI published by NbiDatabases.start, and the same database name, pcrf, that the
        // URI path names.
        mongo = MongoClients.create(System.getProperty("mongo.pcrf.uri")).getDatabase("pcrf");
        // Default caller is hotel.root, so objects put in office.root are outside its rights,
        // which the NO_RIGHTS_ON_DOMAIN checks rely on.
        operator("hotel.root");
    }

    private static void operator(String domain) {
        operator = new UserDetails("operator",
                List.of(new RadiusAttrObj(new RadiusAttr("Cyberix-Domain"), RadiusOper.OP4.getOp(), domain)));
    }

    private static <T extends IResponse> T handle(Class<? extends ICommander<T>> commander, INbiRequest request) {
        // Re-created on every call so that a change made by operator(...) between calls takes
        // effect on the next request.
        RequestInfo.setCurrent(new RequestInfo(operator));
        return northbound.handle(commander, request);
    }

    /**
     * Same as above, but also hands Northbound a bean name for commanders the tests address by
     * name.
     */
    private static <T extends IResponse> T handle(String bean, Class<? extends ICommander<T>> commander, INbiRequest request) {
        RequestInfo.setCurrent(new RequestInfo(operator));
        return northbound.handle(bean, commander, request);
    }

    private static void sql(String db, String sql) throws SQLException {
        NbiDatabases.execute(NbiDatabases.URL + NbiDatabases.name(db), sql);
    }

    /**
     * Returns the first column of every row joined by ";", so no rows give "" and SELECT COUNT(*)
     * on an empty table gives "0".
     */
    private static String query(String db, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(NbiDatabases.URL + NbiDatabases.name(db) + "?user=root");
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return String.join(";", rows);
        }
    }

    private static void assertOk(NbiResponse response) {
        // Passes the response detail as the failure message, so a failed check shows the service's
        // own explanation.
        assertEquals(ErrorCode.SUCCESS.getCode(), response.getCode(), response.getDetail());
    }

    private static void assertCode(ErrorCode code, NbiResponse response) {
        assertEquals(code.getCode(), response.getCode(), response.getDetail());
    }

    /**
     * Builds the NAME, DOMAIN, LIST_TYPE and STRING_LIST request used by the access-list
     * commanders; ids are passed exactly as given, including ones the service should reject.
     */
    private static INbiRequest list(String name, String domain, String type, String... ids) {
        NbiStringList list = new NbiStringList();
        list.setStr(ids);
        return new NbiRequestImpl(NAME, name).appendParam(DOMAIN, domain).appendParam(LIST_TYPE, type).appendParam(STRING_LIST, list);
    }

    private static String names(NbiHotspotAccessListsResponse response) {
        return Arrays.stream(response.getLists().getList()).map(l -> l.getName() + "@" + l.getDomain() + ":" + l.getListType()
                + Arrays.toString(l.getIdList().getStr())).collect(Collectors.joining(","));
    }

    @Test
    void hotspotAccessListsAreCreatedEditedReadAndDeleted() throws SQLException {
        // The ids include "x"; the read that follows expects only [1, 2], so "x" is expected to be
        // dropped without failing the create.
        assertOk(handle(CreateHotspotAccessList.class, list("guests", "hotel.root", "WHITE", "1", "x", "2")));
        // Same name and domain with another type still counts as a duplicate.
        assertCode(ErrorCode.HOTSPOT_ACCESS_LIST_ALREADY_EXISTS,
                handle(CreateHotspotAccessList.class, list("guests", "hotel.root", "BLACK", "3")));
        assertCode(ErrorCode.INCORRECT_HOTSPOT_ACCESS_LIST_TYPE, handle(CreateHotspotAccessList.class, list("g", "hotel.root", "GREY", "3")));
        // office.root is not under the caller's hotel.root.
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(CreateHotspotAccessList.class, list("g", "office.root", "WHITE", "3")));
        assertEquals("guests@hotel.root:WHITE[1, 2]",
                names(handle(RetrieveHotspotAccessList.class, new NbiRequestImpl(NAME, "guests"))));

        // The edit replaces the type and ids and moves the list to a child domain; the domain row
        // is added first, with INSERT IGNORE so an existing id 1601 is skipped.
        INbiRequest edit = list("guests", "hotel.root", "BLACK", "7").appendParam(NEW_DOMAIN, "floor.hotel.root");
        sql("cyberix_ems", "INSERT IGNORE INTO DOMAINS (id, parentId, name, fullName) VALUES (1601, 2, 'floor', 'floor.hotel.root')");
        assertOk(handle(EditHotspotAccessList.class, edit));
        assertEquals("guests@floor.hotel.root:BLACK[7]",
                names(handle(RetrieveHotspotAccessList.class, new NbiRequestImpl(NAME, "guests"))));

        // a list a portal uses stays
        sql("portal", "INSERT INTO portals (name, scope) VALUES ('lists', 'hotel.root');"
                + " INSERT INTO portal_properties (portal_id, module, name, value) SELECT id, 'ACCESS_LIST', 'macListParams',"
                + " '{\"name\": \"guests\", \"domain\": \"floor.hotel.root\"}' FROM portals WHERE name = 'lists'");
        // The list now lives in floor.hotel.root, so the delete must name that domain.
        INbiRequest delete = new NbiRequestImpl(NAME, "guests").appendParam(DOMAIN, "floor.hotel.root");
        assertCode(ErrorCode.HOTSPOT_ACCESS_LIST_IS_USED_AT_PORTAL, handle("DeleteHotspotAccessList", DeleteHotspotAccessList.class, delete));
        sql("portal", "DELETE FROM portals WHERE name = 'lists'");
        // The same request object is sent a second time, so its LOCALE entry is cleared first, as
        // is done wherever these tests resend a request.
        delete.setParam(INbiRequest.NbiRequestKey.LOCALE, null);
        assertOk(handle("DeleteHotspotAccessList", DeleteHotspotAccessList.class, delete));
        assertEquals(0, mongo.getCollection("hotspot_access_lists").countDocuments());

        // default lists, a page of them found by the filter
        assertOk(handle(CreateHotspotDefAccessList.class, list("staff", "hotel.root", "WHITE", "5")));
        assertOk(handle(CreateHotspotDefAccessList.class, list("visitors", "hotel.root", "BLACK", "6")));
        // "STA" matches "staff" but not "visitors", so one entry comes back and the total is 1.
        NbiHotspotAccessListsResponse page = handle(RetrieveHotspotDefAccessLists.class, new NbiRequestImpl(FLEX_FILTER, "STA")
                .appendParam(INbiRequest.NbiRequestKey.COUNT, 10));
        assertEquals("staff@hotel.root:WHITE[5]", names(page));
        assertEquals(1, page.getTotal());
        assertOk(handle(DeleteHotspotDefAccessList.class, new NbiRequestImpl(NAME, "staff").appendParam(DOMAIN, "hotel.root")));
        // Deleting again shows the first delete really removed it.
        assertCode(ErrorCode.NO_SUCH_HOTSPOT_ACCESS_LIST,
                handle(DeleteHotspotDefAccessList.class, new NbiRequestImpl(NAME, "staff").appendParam(DOMAIN, "hotel.root")));
    }

    @Test
    void appsListsAreSetReadListedAndDeleted() {
        // Apps are seeded straight into Mongo; the expected string fixes both their order and
        // their descriptions.
        mongo.getCollection("apps_tags").insertMany(List.of(new Document("name", "mail").append("descr", "E-mail"),
                new Document("name", "video").append("descr", "Video streams")));
        assertEquals("mail:E-mail,video:Video streams", Arrays.stream(handle(GetAvailableAppsListCmd.class, new NbiRequestImpl())
                .getApps()).map(e -> e.getEntry() + ":" + e.getDescr()).collect(Collectors.joining(",")));

        INbiRequest set = new NbiRequestImpl(NAME, "lobby apps").appendParam(DOMAIN, "hotel.root")
                .appendParam(APPS_LIST, new NbiSetAppsList(new String[] {"mail", "video"}));
        assertOk(handle(SetAppsCmd.class, set));
        // "games" is not among the seeded apps_tags, so the set fails with UNKNOWN_OBJECT_KEY and
        // leaves the stored list as mail and video.
        set.setParam(APPS_LIST, new NbiSetAppsList(new String[] {"games"}));
        set.setParam(INbiRequest.NbiRequestKey.LOCALE, null);
        assertCode(ErrorCode.UNKNOWN_OBJECT_KEY, handle(SetAppsCmd.class, set));

        NbiApps apps = handle(GetAppsCmd.class, new NbiRequestImpl(NAME, "lobby apps")).getApps();
        assertEquals("hotel.root[mail, video]", apps.getDomain() + Arrays.toString(apps.getApps().getApp()));
        // "LOBBY" still finds "lobby apps", so the name search is expected to ignore case.
        NbiAppsListResponse page = handle(GetAppsListCmd.class, new NbiRequestImpl(NAME, "LOBBY"));
        assertEquals(1, page.getTotal());
        // As an office.root caller the hotel list can neither be deleted nor seen, so the listing
        // total drops to 0.
        operator("office.root");
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(DeleteAppsCmd.class, new NbiRequestImpl(NAME, "lobby apps")));
        assertEquals(0, handle(GetAppsListCmd.class, new NbiRequestImpl()).getTotal());
        // operator is static; restoring it keeps later tests running as hotel.root.
        operator("hotel.root");
        assertOk(handle(DeleteAppsCmd.class, new NbiRequestImpl(NAME, "lobby apps")));
        assertCode(ErrorCode.PCRF_TITLE_NOT_FOUND, handle(GetAppsCmd.class, new NbiRequestImpl(NAME, "lobby apps")));
    }

    @Test
    void pcrfScriptsAreAddedEditedListedAndDeleted() throws SQLException {
        // The service table stores domains reversed, e.g. 'hotel.root' is stored as 'toor.letoh',
        // so the rows are written with REVERSE.
        sql("radius", "INSERT INTO service (username, domain, attribute, value) VALUES ('video', REVERSE('hotel.root'), 'Cyberix-Service-Name', 'video'),"
                + " ('web', REVERSE('hotel.root'), 'Cyberix-Service-Name', 'web')");
        // HASH -1 just fetches the current hash, taken before any script exists so the later
        // cached read sees a change.
        Integer hash = handle(GetScriptsListCachedCmd.class, new NbiRequestImpl(HASH, -1)).getHash();
        // "again" is accepted after a service; the next requests show an unknown service ("radio")
        // and "again" in first position are both refused.
        INbiRequest add = new NbiRequestImpl(NAME, "night").appendParam(DOMAIN, "hotel.root")
                .appendParam(PCRF_SERVICES, new String[] {"video", "again"});
        assertOk(handle(AddScriptCmd.class, add));
        add.setParam(INbiRequest.NbiRequestKey.LOCALE, null);
        assertCode(ErrorCode.PCRF_TITLE_EXISTS, handle(AddScriptCmd.class, add));
        assertCode(ErrorCode.PCRF_SERVICE_NOT_FOUND, handle(AddScriptCmd.class, new NbiRequestImpl(NAME, "day")
                .appendParam(DOMAIN, "hotel.root").appendParam(PCRF_SERVICES, new String[] {"radio"})));
        assertCode(ErrorCode.PCRF_ITERATION_MARKER_AT_1ST_POSITION, handle(AddScriptCmd.class, new NbiRequestImpl(NAME, "day")
                .appendParam(DOMAIN, "hotel.root").appendParam(PCRF_SERVICES, new String[] {"again", "web"})));

        // The edit replaces the steps, and the read shows each service with its position: web=0,
        // video=1, with "again" gone.
        assertOk(handle(EditScriptCmd.class, new NbiRequestImpl(NAME, "night").appendParam(DOMAIN, "hotel.root")
                .appendParam(PCRF_SERVICES, new String[] {"web", "video"})));
        NbiPCRFScript script = handle(GetScriptsListCmd.class, new NbiRequestImpl(DOMAIN, "hotel.root")).getScripts().getParameter()[0];
        assertEquals("night@hotel.root{web=0, video=1}", script.getTitle() + "@" + script.getDomain()
                + NbiParameterArray.toMap(script.getSteps()));
        // The hash taken before the changes no longer matches, so the script list is returned;
        // asking with the new hash returns no scripts, meaning nothing changed since.
        NbiPCRFScriptArrayHashResponse cached = handle(GetScriptsListCachedCmd.class, new NbiRequestImpl(HASH, hash));
        assertEquals(1, cached.getScripts().getParameter().length);
        assertNull(handle(GetScriptsListCachedCmd.class, new NbiRequestImpl(HASH, cached.getHash())).getScripts());

        assertOk(handle(DeleteScriptCmd.class, new NbiRequestImpl(NAME, "night").appendParam(DOMAIN, "hotel.root")));
        // An empty string means PCRF_SCRIPTS has no rows left.
        assertEquals("", query("radius", "SELECT title FROM PCRF_SCRIPTS"));
        assertCode(ErrorCode.PCRF_TITLE_NOT_FOUND, handle(DeleteScriptCmd.class, new NbiRequestImpl(NAME, "night").appendParam(DOMAIN, "hotel.root")));
    }

    @Test
    void serviceProfileHoldsTheServiceAttributes() throws SQLException {
        // "gold" exists in two domains; only the hotel.root row, value 'gold', may appear in the
        // profile, never 'other'.
        sql("radius", "INSERT INTO service (username, domain, attribute, value) VALUES ('gold', REVERSE('hotel.root'), 'Cyberix-Service-Name', 'gold'),"
                + " ('gold', REVERSE('office.root'), 'Cyberix-Service-Name', 'other')");
        NbiResponse response = handle(GetServiceProfileCmd.class, new NbiRequestImpl(USER_NAME, "gold").appendParam(DOMAIN, "hotel.root"));
        assertOk(response);
        assertEquals("{Cyberix-Service-Name=gold}", NbiParameterArray.toMap(
                ((org.cyberix.radius.nbi.object.response.pcrf.service.NbiServiceProfileResponse) response).getParams()).toString());
        assertCode(ErrorCode.NO_SUCH_RADIUS_USER, handle(GetServiceProfileCmd.class, new NbiRequestImpl(USER_NAME, "silver")
                .appendParam(DOMAIN, "hotel.root")));
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(GetServiceProfileCmd.class, new NbiRequestImpl(USER_NAME, "gold")
                .appendParam(DOMAIN, "office.root")));
    }

    @Test
    void urlFilterIsDeletedWithItsContent() throws SQLException {
        // Filter 1 has a content row that the delete must also remove, while filter 2 sits in
        // office.root.
        sql("pcrf", "INSERT INTO filters (id, name, domain) VALUES (1, 'ads', 'hotel.root'), (2, 'news', 'office.root');"
                + " INSERT INTO filter_content (filter_id, content_type, content) VALUES (1, 'urls', 'http://ads.example')");
        // The delete names only the filter, so it is located by name and its domain checked
        // against the caller.
        assertOk(handle(DeleteUrlFilterCmd.class, new NbiRequestImpl(NAME, "ads")));
        assertEquals("news", query("pcrf", "SELECT name FROM filters"));
        assertEquals("0", query("pcrf", "SELECT COUNT(*) FROM filter_content"));
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(DeleteUrlFilterCmd.class, new NbiRequestImpl(NAME, "news")));
        assertCode(ErrorCode.NO_SUCH_URL_FILTER, handle(DeleteUrlFilterCmd.class, new NbiRequestImpl(NAME, "ads")));
    }

    @Test
    void vlanShapersAreReadAndDeletedPerDirection() {
        // One document per AP domain holds per-SSID limits; the down command is expected to return
        // only the *_down fields and the up command only the *_up ones.
        mongo.getCollection("shapers").insertOne(Document.parse("{ap_domain: 'floor2.hotel.root', ssid_shaper_list: {Lounge:"
                + " {ssid_name: 'Lounge', ssid_domain: 'hotel.root', average_down: 512, peak_down: 1024, average_up: 128}}}"));
        // A Supplier hands each call a fresh request instead of resending one already handled.
        Supplier<INbiRequest> request = () -> new NbiRequestImpl(DOMAIN, "floor2.hotel.root")
                .appendParam(SSID, new NbiNameDomain("Lounge", "hotel.root"));
        assertEquals("{\"average_down\": 512, \"peak_down\": 1024}", handle(GetVlanShaperDownCmd.class, request.get()).getDetail());
        assertOk(handle(DeleteVlanShaperDownCmd.class, request.get()));
        // After deleting the down limits the down read is empty while the up limit, read next, is
        // untouched, so deletion works per direction.
        assertEquals("{}", handle(GetVlanShaperDownCmd.class, request.get()).getDetail());
        assertEquals("{\"average_up\": 128}", handle(GetVlanShaperUpCmd.class, request.get()).getDetail());
        // The AP domain office.root is outside the caller's rights even though the SSID is in
        // hotel.root.
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(GetVlanShaperUpCmd.class, new NbiRequestImpl(DOMAIN, "office.root")
                .appendParam(SSID, new NbiNameDomain("Lounge", "hotel.root"))));
    }

    @Test
    void vrfsAreAddedEditedListedAndDeleted() {
        NbiParameterArray params = new NbiParameterArray(new NbiParameter[] {new NbiParameter("nas_ip", "10.0.0.1")});
        // ACTION false creates: with an existing VRF it gives PCRF_TITLE_EXISTS. ACTION true
        // edits: with a missing one it gives PCRF_TITLE_NOT_FOUND.
        assertOk(handle(SetVrfCmd.class, new NbiRequestImpl(VRF, "guest").appendParam(ATTR_LIST, params).appendParam(ACTION, false)));
        assertCode(ErrorCode.PCRF_TITLE_EXISTS, handle(SetVrfCmd.class, new NbiRequestImpl(VRF, "guest").appendParam(ACTION, false)));
        assertCode(ErrorCode.PCRF_TITLE_NOT_FOUND, handle(SetVrfCmd.class, new NbiRequestImpl(VRF, "staff").appendParam(ACTION, true)));
        // The same parameter array is changed and resent, and the read below expects the new
        // value.
        params.getParameter()[0].setValue("10.0.0.2");
        assertOk(handle(SetVrfCmd.class, new NbiRequestImpl(VRF, "guest").appendParam(ATTR_LIST, params).appendParam(ACTION, true)));
        assertEquals("{nas_ip=10.0.0.2}", NbiParameterArray.toMap(handle(GetVrfCmd.class, new NbiRequestImpl(VRF, "guest")).getParams()).toString());
        // Expects guest to be the only VRF, since no other test creates one.
        assertEquals("[guest]", Arrays.toString(handle(GetVrfListCmd.class, new NbiRequestImpl()).getVrf().getName()));
        assertOk(handle(DeleteVrfCmd.class, new NbiRequestImpl(VRF, "guest")));
        assertCode(ErrorCode.PCRF_TITLE_NOT_FOUND, handle(GetVrfCmd.class, new NbiRequestImpl(VRF, "guest")));
    }

    @Test
    void sessionStatisticsCountThePcrfSessionsOfTheCallersDomains() throws SQLException {
        // Worked counts for a hotel.root caller: s4 is in office.root and is left out, so
        // total_stored=3 (s1, s2, s3); active=2 is s1 and s2 with auth_status 1; active_unique=1
        // because both belong to ann; rejected=1 is s3 with auth_status 2.
        sql("pcrf", "INSERT INTO sessions (session, vrf, nas_ip, user_name, ap_domain, auth_status, stop_date) VALUES"
                + " ('s1', '', '10.0.0.1', 'ann', 'hotel.root', 1, NULL), ('s2', '', '10.0.0.1', 'ann', 'floor.hotel.root', 1, NULL),"
                + " ('s3', '', '10.0.0.1', 'bob', 'hotel.root', 2, NULL), ('s4', '', '10.0.0.1', 'eve', 'office.root', 1, NULL)");
        INbiRequest request = new NbiRequestImpl(TYPE, new String[] {"active", "active_unique", "rejected", "total_stored"})
                .appendParam(ATTR_LIST, new NbiParameter[0]);
        assertEquals("active=2.0,active_unique=1.0,rejected=1.0,total_stored=3.0", Arrays.stream(
                handle(GetPcrfSessionsStatCmd.class, request).getArray().getItem())
                .map(i -> i.getName() + "=" + i.getValue()).collect(Collectors.joining(",")));
        // ignore_empty_domain does not widen the count past the caller's domains
        assertEquals(3.0, handle(GetPcrfSessionsStatCmd.class, new NbiRequestImpl(TYPE, new String[] {"total_stored"}).appendParam(ATTR_LIST,
                new NbiParameter[] {new NbiParameter("ignore_empty_domain", "true")})).getArray().getItem()[0].getValue());
        // "lost" is not a known statistic type and is rejected as a bad parameter.
        assertCode(ErrorCode.INCORRECT_REQUEST_PARAM, handle(GetPcrfSessionsStatCmd.class, new NbiRequestImpl(TYPE, new String[] {"lost"})));
    }

    @Test
    void sessionsPastTheirTimeoutAreCountedAsExpired() throws SQLException {
        // e1 had a 60-second timeout and was authorized an hour ago, so it is expired; e2 has a
        // day left, so expired=1.
        sql("pcrf", "INSERT INTO sessions (session, vrf, nas_ip, user_name, ap_domain, session_timeout, auth_date) VALUES"
                + " ('e1', '', '10.0.0.1', 'kim', 'hotel.root', 60, NOW() - INTERVAL 1 HOUR),"
                + " ('e2', '', '10.0.0.1', 'lee', 'hotel.root', 86400, NOW())");
        try {
            assertEquals("expired=1.0", Arrays.stream(handle(GetPcrfSessionsStatCmd.class, new NbiRequestImpl(TYPE,
                    new String[] {"expired"}).appendParam(ATTR_LIST, new NbiParameter[0])).getArray().getItem())
                    .map(i -> i.getName() + "=" + i.getValue()).collect(Collectors.joining(",")));
        } finally {
            // Removing the rows in finally keeps them out of the other session test's counts,
            // whichever of the two runs first.
            sql("pcrf", "DELETE FROM sessions WHERE session IN ('e1', 'e2')");
        }
    }

    @Test
    void disconnectsReportAnUnreachablePcrf() {
        // No PCRF API is reachable in these tests, so a valid disconnect ends in PCRF_API_ERROR; a
        // short MAC such as "00:11" is expected to give INCORRECT_MAC instead.
        assertCode(ErrorCode.PCRF_API_ERROR, handle(DisconnectSessionCmd.class, new NbiRequestImpl(NAME, "ann").appendParam(DOMAIN, "hotel.root")));
        assertCode(ErrorCode.INCORRECT_MAC, handle(DisconnectSessionCmd.class, new NbiRequestImpl(NAME, "ann").appendParam(DOMAIN, "hotel.root")
                .appendParam(INbiRequest.NbiRequestKey.MAC, "00:11")));
        // For a domain outside the caller the rights error is what comes back.
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(DisconnectDomainCmd.class, new NbiRequestImpl(DOMAIN, "office.root")));
        assertCode(ErrorCode.PCRF_API_ERROR, handle(DisconnectDomainCmd.class, new NbiRequestImpl(DOMAIN, "hotel.root")));
    }

    @Test
    void portalsAreListedEditedAndClonedWithTheirTariffs() throws SQLException {
        // Three portals: one with an empty scope, one in the caller's domain, one outside it; only
        // pool gets a tariff link, which the clone must carry over.
        sql("portal", "INSERT INTO portals (name, scope) VALUES ('default', ''), ('pool', 'hotel.root'), ('desk', 'office.root');"
                + " INSERT INTO tariff_links (portal_id, position, code, display_name) SELECT id, 0, 'day', 'Day pass' FROM portals"
                + " WHERE name = 'pool'");
        // containsAll is used because other tests also add portals; the empty-scope portal renders
        // as "default@".
        List<String> portals = Arrays.stream(handle("RetrievePortalList", RetrievePortalListCommander.class, new NbiRequestImpl())
                .getResponse().getNameDomain()).map(NbiNameDomain::toString).collect(Collectors.toList());
        assertTrue(portals.containsAll(List.of("default@", "pool@hotel.root")) && !portals.contains("desk@office.root"), portals.toString());
        // This commander is given a null request and is expected to return three available
        // parameters.
        assertEquals(3, handle(RetrieveAvailablePortalParamsCommander.class, null).getResponse().length);

        // Property names are MODULE.name; the next request shows an unknown name such as
        // ALFA_ID.colour is refused.
        PortalEditProperties properties = new PortalEditProperties(new NbiParameter[] {new NbiParameter("ALFA_ID.enabled", "true"),
                new NbiParameter("ACCESS_LIST.macListParams", "{\"name\":\"guests\",\"domain\":\"hotel.root\"}")});
        assertOk(handle(EditPortalParamsCommander.class, new NbiRequestImpl(PORTAL, "pool").appendParam(PORTAL_PROPS, properties)));
        assertCode(ErrorCode.INCORRECT_PORTAL_PARAMETER_NAME_IN_REQUEST, handle(EditPortalParamsCommander.class, new NbiRequestImpl(PORTAL, "pool")
                .appendParam(PORTAL_PROPS, new PortalEditProperties(new NbiParameter[] {new NbiParameter("ALFA_ID.colour", "1")}))));
        // desk is scoped to office.root, so reading its parameters is refused.
        assertCode(ErrorCode.NO_RIGHTS_ON_PORTAL, handle(GetPortalParamsCommander.class, new NbiRequestImpl(PORTAL, "desk")));

        assertOk(handle(ClonePortalCommander.class, new NbiRequestImpl(PORTAL, "pool").appendParam(NEW_NAME, "spa")
                .appendParam(DOMAIN, "hotel.root")));
        // A clone named "desk" is refused even though desk lives in another domain, so portal
        // names are expected to be unique across domains.
        assertCode(ErrorCode.OBJECT_WITH_NAME_ALREADY_EXISTS, handle(ClonePortalCommander.class, new NbiRequestImpl(PORTAL, "pool")
                .appendParam(NEW_NAME, "desk").appendParam(DOMAIN, "hotel.root")));
        NbiPortalPropertiesResponse spa = handle(GetPortalParamsCommander.class, new NbiRequestImpl(PORTAL, "spa"));
        // The clone keeps the edited properties. The expected JSON is built with JSONObject so it
        // matches how the value is serialized, and ACCESS_LIST.defListParams is listed with a null
        // value.
        assertEquals("spa@hotel.root {ACCESS_LIST.macListParams=" + new JSONObject("{\"name\":\"guests\",\"domain\":\"hotel.root\"}")
                + ", ACCESS_LIST.defListParams=null, ALFA_ID.enabled=true}", spa.getName() + "@" + spa.getDomain() + " "
                + NbiParameterArray.toMap(new NbiParameterArray(spa.getProperties().getParameter())));
        // The tariff link added for pool must have been copied to spa by the clone.
        NbiEntryDescr tariff = handle("RetrievePortalTariffList", RetrievePortalTariffListCommander.class,
                new NbiRequestImpl(PORTAL, "spa")).getResponse()[0];
        assertEquals("day:Day pass", tariff.getEntry() + ":" + tariff.getDescr());
    }
}
