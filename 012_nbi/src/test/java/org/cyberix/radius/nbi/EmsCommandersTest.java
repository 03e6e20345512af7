/*
 * Runs each EMS-facing command class through Northbound.handle against databases that startService
 * fills once with a small domain tree and EMS object tree: node em.root with AP 501 and ESRs 520
 * and 521, plus node hotel.root. Every call goes through handle, which installs one operator whose
 * Cyberix-Domain attribute is em.root, so the tests expect em.root and sub.em.root to be allowed
 * and hotel.root to be refused with NO_RIGHTS_ON_DOMAIN. Results are checked in three ways: on the
 * response, with direct SQL through query, and with NbiDatabases.ems.lastParams, which returns the
 * arguments of the last call of a named EMS operation.
 */
package org.cyberix.radius.nbi;

import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ATTR;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ATTR_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.CODE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.COUNT;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DOMAINS;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ESR_DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ID;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.IP;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.KEY_NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.MAC;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NESTED;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NE_LATITUDE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NE_LONGITUDE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NODE_DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ORDER_TYPE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PARENT;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PROFILE_PARAMS;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PROFILE_VALUE_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.START_INDEX;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.TYPE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.VALUE_REGEX;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.WS_LATITUDE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.WS_LONGITUDE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.commander.ems.ChangeEsrDomainCmd;
import org.cyberix.radius.nbi.commander.ems.CreateTreeObjectCommander;
import org.cyberix.radius.nbi.commander.ems.EditTreeObjectCommander;
import org.cyberix.radius.nbi.commander.ems.FindObjectIdsByParamCmd;
import org.cyberix.radius.nbi.commander.ems.GeocodeCmd;
import org.cyberix.radius.nbi.commander.ems.GetAddressesListByKladrCmd;
import org.cyberix.radius.nbi.commander.ems.GetApAccessParamListCmd;
import org.cyberix.radius.nbi.commander.ems.GetDynamicTunnelsStationsByClientCmd;
import org.cyberix.radius.nbi.commander.ems.GetGeoObjectsCmd;
import org.cyberix.radius.nbi.commander.ems.GetInitializationApListCmd;
import org.cyberix.radius.nbi.commander.ems.GetMacCellListCmd;
import org.cyberix.radius.nbi.commander.ems.GetTreeObjectListCmd;
import org.cyberix.radius.nbi.commander.ems.RemoveTreeObjectByIdCmd;
import org.cyberix.radius.nbi.commander.ems.RetrieveDomainsIntegralStatusCmd2;
import org.cyberix.radius.nbi.commander.ems.RetrieveDomainsIntegralStatusCmd3;
import org.cyberix.radius.nbi.commander.entityProfile.CreateEntityProfileClassCmd;
import org.cyberix.radius.nbi.commander.entityProfile.CreateEntityProfileCmd;
import org.cyberix.radius.nbi.commander.entityProfile.DeleteEntityProfileByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.DeleteEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.entityProfile.EditEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileClassesByProfileIdAndRelationTypeCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileListCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileValueByClassIdAndKeyCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileValuesByClassIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.SetEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.nbi.RetrieveApGraphicCommander;
import org.cyberix.radius.nbi.commander.nbi.Sorm3GetAndDeleteAbonentsCSVUpdateCommander;
import org.cyberix.radius.nbi.commander.ott.GetOttConfigCmd;
import org.cyberix.radius.nbi.commander.ott.link.CreateOttLinkCmd;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.ems.xml.GeoAddress;
import org.cyberix.radius.nbi.object.ott.NbiOttLinkResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiInitializationApListResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainIntegralStatus;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainsIntegralStatusResponse;
import org.cyberix.radius.nbi.object.response.domains.ProfileValueArray;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValue;
import org.cyberix.radius.nbi.object.response.geo.NbiGeoApResponse;
import org.cyberix.radius.nbi.object.response.sorm3.NbiSorm3CsvFileResponse;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The EMS tree, geo, entity profile, OTT and SORM-3 commanders, run through Northbound.handle on
 * MariaDB with the EMS stand-in, as an operator of em.root.
 */
class EmsCommandersTest {
    /**
     * Shared by every test; set once in startService and then only read through handle.
     */
    private static Northbound northbound;
    /**
     * The one user every request runs as; it is built once and reused for each call.
     */
    private static UserDetails operator;

    /**
     * Seeds the cyberix_ems schema in one multi-statement string; the ESR and AP rows get
     * IpAddress and OttMode properties that the station, OTT and access-parameter tests look up
     * later.
     */
    @BeforeAll
    static void startService() throws Exception {
        // The prefix property is set only when NbiDatabases.ems is still null, so that it is in
        // place before NbiDatabases.start runs.
        if (NbiDatabases.ems == null) {
            System.setProperty("nbi.test.db.prefix", "nbi_ems_");
        }
        NbiDatabases.start();
        sql("cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES (200, 1, 'em', 'em.root'), (201, 200, 'sub', 'sub.em.root');"
                // node em.root with an AP and two OTT ESRs (one of a subtype without OTT capacity), node hotel.root
                + "INSERT INTO CYBERIX_MAIN_TREE (id, pid, etype, esubtype, ename) VALUES (500, 0, 'NODE', NULL, 'em'),"
                + " (501, 500, 'WEP', 'WEP-2ac', 'ap1'), (520, 500, 'ESR', 'ESR-10', 'esr1'), (521, 500, 'ESR', 'ESR-X', 'esr2'),"
                + " (510, 0, 'NODE', NULL, 'hotel');"
                + "INSERT INTO CYBERIX_OBJ_PROP (pid, ename, evalue) VALUES (500, 'Domain', 'em.root'), (510, 'Domain', 'hotel.root'),"
                + " (501, 'IpAddress', '10.9.0.1'), (501, 'MacAddress', 'AA:BB:CC:00:00:01'),"
                + " (520, 'IpAddress', '10.9.0.254'), (520, 'OttMode', 'ServiceProvider'), (520, 'OutOfService', '0'),"
                + " (521, 'IpAddress', '10.9.0.253'), (521, 'OttMode', 'ServiceProvider'), (521, 'OutOfService', '0')");
        // The attribute uses RadiusOper.OP4 with value em.root, and the tests expect it to grant
        // rights on em.root and on its subdomain sub.em.root.
        operator = new UserDetails("operator", List.of(
                new RadiusAttrObj(new RadiusAttr("Cyberix-Domain"), RadiusOper.OP4.getOp(), "em.root")));
        northbound = Northbound.getInstance();
    }

    /**
     * Installs a fresh RequestInfo for the operator immediately before every dispatch, so each
     * command sees the same user however the tests are ordered.
     */
    private static <T extends IResponse> T handle(Class<? extends ICommander<T>> commander, INbiRequest request) {
        RequestInfo.setCurrent(new RequestInfo(operator));
        return northbound.handle(commander, request);
    }

    private static void sql(String db, String sql) throws SQLException {
        NbiDatabases.execute(NbiDatabases.URL + NbiDatabases.name(db), sql);
    }

    /**
     * Connects as root and returns the first column of every row joined with ';', so an empty
     * result gives an empty string and a COUNT(*) gives its number as text.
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

    /**
     * Turns alternating name and value strings into parameters, e.g. ("a","1","b","2") gives a=1
     * and b=2; because of integer division an odd trailing name is dropped.
     */
    private static NbiParameterArray params(String... nameValues) {
        NbiParameter[] list = new NbiParameter[nameValues.length / 2];
        for (int i = 0; i < list.length; i++) {
            list[i] = new NbiParameter(nameValues[2 * i], nameValues[2 * i + 1]);
        }
        return new NbiParameterArray(list);
    }

    /**
     * The response detail is passed as the failure message, so a wrong code also shows the
     * server's explanation.
     */
    private static void assertOk(NbiResponse response) {
        assertEquals(ErrorCode.SUCCESS.getCode(), response.getCode(), response.getDetail());
    }

    private static void assertCode(ErrorCode code, NbiResponse response) {
        assertEquals(code.getCode(), response.getCode(), response.getDetail());
    }

    @Test
    void treeObjectsAreListedFoundAndChangedThroughTheEms() {
        // Of the listed objects only AP 501 has both an IP and a MAC in the seed data, so the
        // filter is expected to leave exactly that one entry.
        assertEquals("WEP 501 10.9.0.1", Arrays.stream(handle(GetTreeObjectListCmd.class, new NbiRequestImpl(DOMAIN, "em.root"))
                .getTreeObj()).filter(o -> o.getIp() != null && o.getMac() != null)
                .map(o -> o.getType() + " " + o.getId() + " " + o.getIp()).collect(Collectors.joining(",")));
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(GetTreeObjectListCmd.class, new NbiRequestImpl(DOMAIN, "hotel.root")));

        // Creating under node 500 (em.root) must return a numeric id; the same request under node
        // 510 (hotel.root) is refused on domain rights.
        INbiRequest create = new NbiRequestImpl(PARENT, 500).appendParam(TYPE, "WEP").appendParam(NAME, "ap2").appendParam(IP, "10.9.0.2");
        assertTrue(handle(CreateTreeObjectCommander.class, create).getResponse().matches("\\d+"));
        assertEquals("[500]", NbiDatabases.ems.lastParams("createTreeObject").get("pid").toString());
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(CreateTreeObjectCommander.class,
                new NbiRequestImpl(PARENT, 510).appendParam(TYPE, "WEP").appendParam(NAME, "ap3")));

        // The edit is checked through the parameters the EMS received under editTreeObject rather
        // than by reading the database.
        assertOk(handle(EditTreeObjectCommander.class, new NbiRequestImpl(ID, 501).appendParam(ATTR_LIST, params("location", "hall"))));
        assertEquals("[hall]", NbiDatabases.ems.lastParams("editTreeObject").get("location").toString());
        // Lookup works both by a stored property (IpAddress) and by the object's own name column
        // (ename); both resolve to 501.
        assertEquals("[501]", Arrays.toString(handle(FindObjectIdsByParamCmd.class,
                new NbiRequestImpl(ATTR, new NbiParameter("IpAddress", "10.9.0.1"))).getResponse()));
        assertEquals("[501]", Arrays.toString(handle(FindObjectIdsByParamCmd.class,
                new NbiRequestImpl(ATTR, new NbiParameter("ename", "ap1"))).getResponse()));
        // AP 501 has no Domain property of its own, yet Domain=em.root is expected, so the access
        // parameters include the domain of its parent node 500.
        assertEquals("[Domain=em.root, IpAddress=10.9.0.1, MacAddress=AA:BB:CC:00:00:01]", Arrays.toString(
                handle(GetApAccessParamListCmd.class, new NbiRequestImpl(IP, "10.9.0.1")).getResponse().getParameter()));

        // Removal is checked by the id passed to removeTreeObjects; unknown id 999 gives
        // TREE_OBJECT_NOT_FOUND, while node 510 exists but is outside the operator's rights.
        assertOk(handle(RemoveTreeObjectByIdCmd.class, new NbiRequestImpl(ID, 501)));
        assertEquals("[501]", NbiDatabases.ems.lastParams("removeTreeObjects").get("id").toString());
        assertCode(ErrorCode.TREE_OBJECT_NOT_FOUND, handle(RemoveTreeObjectByIdCmd.class, new NbiRequestImpl(ID, 999)));
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(RemoveTreeObjectByIdCmd.class, new NbiRequestImpl(ID, 510)));
    }

    @Test
    void geoObjectsOfTheOperatorsDomainsAreAggregatedAndCounted() throws SQLException {
        // Three geo rows all lie inside the box built by area; g1 is available and g2 is not, and
        // the expected totals of one online and one offline leave g3 out of the count.
        sql("cyberix_ems", "INSERT INTO CYBERIX_OBJ_GEO (pid, name, domain, type, lat, lon, coordinates, available, status,"
                + " user24, user50, vap24, vap50, maxUsers, maxTraffic) VALUES"
                + " (601, 'g1', 'toor.me', 'WEP', 55.10, 37.10, Point(55.10, 37.10), 1, 0, 2, 1, 1, 1, 3, 1.5),"
                + " (602, 'g2', 'toor.me.bus', 'WEP', 55.11, 37.11, Point(55.11, 37.11), 0, 3, 0, 0, 0, 0, 0, 0),"
                + " (603, 'g3', 'toor.letoh', 'WEP', 55.12, 37.12, Point(55.12, 37.12), 1, 0, 5, 5, 1, 1, 9, 9)");
        NbiGeoApResponse geo = handle(GetGeoObjectsCmd.class, area("lonn", "1"));
        assertOk(geo);
        assertEquals(1, geo.getTotal().getApOnline());
        assertEquals(1, geo.getTotal().getApOffline());
        // A non-numeric value for the lonn filter is rejected as an incorrect request parameter.
        assertCode(ErrorCode.INCORRECT_REQUEST_PARAM, handle(GetGeoObjectsCmd.class, area("lonn", "x")));

        // With the leading dot, ".em.root" covers em.root and its subdomain, which is why a total
        // of two domains is expected.
        NbiDomainsIntegralStatusResponse status = handle(RetrieveDomainsIntegralStatusCmd2.class,
                new NbiRequestImpl(DOMAINS, ".em.root").appendParam(COUNT, 10).appendParam(START_INDEX, 0));
        assertEquals(2, status.getTotalSize());
        // The result is sorted by name before comparing, so the check does not depend on the order
        // the command returns; sub.em.root is counted offline from g2.
        assertEquals("em.root ok=1 offline=0,sub.em.root ok=0 offline=1", Arrays.stream(status.getDomains())
                .sorted((a, b) -> a.getDomain().compareTo(b.getDomain()))
                .map(d -> d.getDomain() + " ok=" + d.getOk() + " offline=" + d.getOffline()).collect(Collectors.joining(",")));
        // The version-3 command with NESTED set to false returns em.root alone, without
        // sub.em.root.
        NbiDomainsIntegralStatusResponse v3 = handle(RetrieveDomainsIntegralStatusCmd3.class,
                new NbiRequestImpl(DOMAINS, new String[]{"em.root"}).appendParam(NESTED, false).appendParam(COUNT, 10));
        assertEquals("[em.root]", Arrays.toString(Arrays.stream(v3.getDomains()).map(NbiDomainIntegralStatus::getDomain).toArray()));
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(RetrieveDomainsIntegralStatusCmd3.class,
                new NbiRequestImpl(DOMAINS, new String[]{"hotel.root"}).appendParam(COUNT, 10)));
    }

    /**
     * Builds a box from (55.0, 37.0) to (56.0, 38.0), which holds every geo row inserted above,
     * e.g. g1 at 55.10, 37.10; the filters become the ATTR parameter list.
     */
    private static INbiRequest area(String... filters) {
        return new NbiRequestImpl(WS_LATITUDE, 55.0).appendParam(WS_LONGITUDE, 37.0)
                .appendParam(NE_LATITUDE, 56.0).appendParam(NE_LONGITUDE, 38.0).appendParam(ATTR, params(filters));
    }

    @Test
    void addressesAndInitializationApsComeFromTheEms() {
        // Adds two addresses and three initialization APs to the EMS; the AP in hotel.root is the
        // one expected to stay hidden from the operator.
        NbiDatabases.ems.nbi().objects().addAddress("7700000000000", "Moscow, Tverskaya 1", 55.757, 37.611)
                .addAddress("7800000000000", "Saint Petersburg, Nevsky 2", 59.93, 30.33)
                .addInitializationAp("AA:00:00:00:00:01", "10.9.1.1", "WEP", "a", "em.root", "new")
                .addInitializationAp("AA:00:00:00:00:02", "10.9.1.2", "WEP", "b", "sub.em.root", "new")
                .addInitializationAp("AA:00:00:00:00:03", "10.9.1.3", "WEP", "c", "hotel.root", "new");
        // The lower-case locality "moscow" is expected to match the address "Moscow, Tverskaya 1",
        // giving code 7700000000000 at latitude 55.757.
        GeoAddress[] found = handle(GeocodeCmd.class, new NbiRequestImpl(ATTR_LIST, params("locality", "moscow", "street", "Tverskaya")))
                .getAddress();
        assertEquals("7700000000000 55.757", found[0].getKladr() + " " + found[0].getLatitude());
        // An attribute name the geocoder does not accept gives INCORRECT_REQUEST_PARAM.
        assertCode(ErrorCode.INCORRECT_REQUEST_PARAM, handle(GeocodeCmd.class, new NbiRequestImpl(ATTR_LIST, params("planet", "x"))));
        // Searching by the prefix 78 finds the address whose code starts with 78.
        assertEquals("Saint Petersburg, Nevsky 2", handle(GetAddressesListByKladrCmd.class,
                new NbiRequestImpl(ATTR_LIST, params("ID", "78"))).getAddress()[0].getAddress());

        // One item from index 0 in descending order gives AA:00:00:00:00:02 before 01, and the
        // total is 2 because the hotel.root AP is not counted.
        NbiInitializationApListResponse page = handle(GetInitializationApListCmd.class,
                new NbiRequestImpl(COUNT, 1).appendParam(START_INDEX, 0).appendParam(ORDER_TYPE, "DESC"));
        assertEquals("AA:00:00:00:00:02 of 2", page.getAp()[0].getMac() + " of " + page.getTotal());
        // An order value other than the accepted ones, here "UP", gives INCORRECT_ORDER_BY_VALUE.
        assertCode(ErrorCode.INCORRECT_ORDER_BY_VALUE, handle(GetInitializationApListCmd.class, new NbiRequestImpl(ORDER_TYPE, "UP")));
    }

    @Test
    void esrStationsCellsDomainChangeAndGraphic() throws SQLException {
        sql("ott", "INSERT INTO xauth (ipsec_login, ipsec_pass, mac, esr_ip, ap_domain) VALUES"
                + " ('l1', 'p', 'BB:00:00:00:00:01', '10.9.0.254', 'em.root'), ('l2', 'p', 'BB:00:00:00:00:02', '10.9.0.254', 'hotel.root')");
        sql("cyberix_ems", "INSERT INTO CYBERIX_OBJ_CELL (domain, cell, nas_mac, pid) VALUES ('em.root', 'C1', 'CC:00:00:00:00:01', 501),"
                + " ('hotel.root', 'C2', 'CC:00:00:00:00:02', 510)");
        // Stations of ESR 520 must include the em.root client and leave out the hotel.root one,
        // although both rows share the same ESR IP.
        String stations = Arrays.stream(handle(GetDynamicTunnelsStationsByClientCmd.class, new NbiRequestImpl(ID, 520))
                .getStations()).map(s -> s.getMac()).collect(Collectors.joining(","));
        assertTrue(stations.contains("BB:00:00:00:00:01") && !stations.contains("BB:00:00:00:00:02"), stations);
        // Of the two cells only the em.root one, C1 on object 501, is expected in the list.
        assertEquals("501 C1", Arrays.stream(handle(GetMacCellListCmd.class, new NbiRequestImpl(COUNT, 10).appendParam(START_INDEX, 0))
                .getMacCellList()).map(c -> c.getPid() + " " + c.getCell()).collect(Collectors.joining(",")));

        // Moving the ESR domain to sub.em.root is allowed and is checked by the esrDomain argument
        // the EMS received; moving to hotel.root is refused.
        assertOk(handle(ChangeEsrDomainCmd.class, new NbiRequestImpl(NODE_DOMAIN, "em.root").appendParam(ESR_DOMAIN, "sub.em.root")));
        assertEquals("[sub.em.root]", NbiDatabases.ems.lastParams("changeEsrDomain").get("esrDomain").toString());
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(ChangeEsrDomainCmd.class,
                new NbiRequestImpl(NODE_DOMAIN, "em.root").appendParam(ESR_DOMAIN, "hotel.root")));

        // The graphic comes back Base64-encoded; the decoded text is expected to name both the
        // CODE value and the object id.
        String graphic = handle(RetrieveApGraphicCommander.class, new NbiRequestImpl(ID, 520).appendParam(CODE, "users")).getResponse();
        assertTrue(new String(Base64.getDecoder().decode(graphic), StandardCharsets.UTF_8).contains("users of 520"));
    }

    @Test
    void entityProfilesClassesAndValues() throws SQLException {
        // The create commands return new ids as text, so they are parsed before being used as ID
        // parameters.
        String profile = handle(CreateEntityProfileCmd.class, new NbiRequestImpl(NAME, "billing")).getResponse();
        int classId = Integer.parseInt(handle(CreateEntityProfileClassCmd.class, new NbiRequestImpl(ID, Integer.parseInt(profile))
                .appendParam(NAME, "contract").appendParam(VALUE_REGEX, "^\\d+$").appendParam(TYPE, "domain")).getResponse());
        // An unbalanced regex "(" is rejected with INCORRECT_PATTERN when the class is created.
        assertCode(ErrorCode.INCORRECT_PATTERN, handle(CreateEntityProfileClassCmd.class, new NbiRequestImpl(ID, Integer.parseInt(profile))
                .appendParam(NAME, "x").appendParam(VALUE_REGEX, "(").appendParam(TYPE, "domain")));
        assertEquals("contract", handle(GetEntityProfileClassesByProfileIdAndRelationTypeCmd.class,
                new NbiRequestImpl(ID, Integer.parseInt(profile)).appendParam(TYPE, "domain")).getClasses()[0].getName());

        // Id 0 and a null key are given, so the target key comes from the KEY_NAME parameter of
        // each request; this one object is changed and wrapped again for each of the next three
        // calls.
        EntityProfileValue value = new EntityProfileValue(0, classId, null, "42");
        assertOk(handle(SetEntityProfileValuesCmd.class, new NbiRequestImpl(KEY_NAME, "sub.em.root")
                .appendParam(PROFILE_PARAMS, value(value))));
        // The row stored for sub.em.root has key_name toor.me.bus, so the table keeps a different
        // form of the domain name than the one used in requests.
        assertEquals("toor.me.bus", query("cyberix_ems", "SELECT key_name FROM PROFILE_VALUES WHERE class_id = " + classId));
        value.setValue("x");
        // "x" fails the class pattern ^\d+$; em.root is used so that domain rights cannot be the
        // reason for the refusal.
        assertCode(ErrorCode.INCORRECT_ATTR_VALUE, handle(SetEntityProfileValuesCmd.class, new NbiRequestImpl(KEY_NAME, "em.root")
                .appendParam(PROFILE_PARAMS, value(value))));
        value.setValue("7");
        // "7" matches the pattern, so the refusal for hotel.root comes from domain rights alone.
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(SetEntityProfileValuesCmd.class, new NbiRequestImpl(KEY_NAME, "hotel.root")
                .appendParam(PROFILE_PARAMS, value(value))));
        // This row is written straight into the table, and the list that follows is expected to
        // leave it out and return only sub.em.root.
        sql("cyberix_ems", "INSERT INTO PROFILE_VALUES (key_name, class_id, value) VALUES ('toor.letoh', " + classId + ", '9')");
        assertEquals("[sub.em.root]", Arrays.toString(Arrays.stream(handle(GetEntityProfileValuesByClassIdCmd.class,
                new NbiRequestImpl(ID, classId)).getValues()).map(EntityProfileValue::getKeyName).toArray()));

        // The value is read back so that its stored id is known, then it is edited to 43 and
        // deleted by that id; after deletion the same lookup returns a null value.
        EntityProfileValue stored = handle(GetEntityProfileValueByClassIdAndKeyCmd.class,
                new NbiRequestImpl(ID, classId).appendParam(NAME, "sub.em.root")).getValue();
        stored.setValue("43");
        assertOk(handle(EditEntityProfileValuesCmd.class, new NbiRequestImpl(PROFILE_VALUE_LIST, new EntityProfileValue[]{stored})));
        assertEquals("43", handle(GetEntityProfileValueByClassIdAndKeyCmd.class,
                new NbiRequestImpl(ID, classId).appendParam(NAME, "sub.em.root")).getValue().getValue());
        assertOk(handle(DeleteEntityProfileValuesCmd.class, new NbiRequestImpl(ID, new Integer[]{stored.getId()})));
        assertNull(handle(GetEntityProfileValueByClassIdAndKeyCmd.class,
                new NbiRequestImpl(ID, classId).appendParam(NAME, "sub.em.root")).getValue());

        // At least one profile is expected, not an exact count, because other profiles may also
        // exist.
        assertTrue(handle(GetEntityProfileListCmd.class, new NbiRequestImpl(COUNT, 10).appendParam(START_INDEX, 0)).getTotal() >= 1);
        // Deleting the profile is expected to delete its classes as well, leaving a count of 0 for
        // that profile id.
        assertOk(handle(DeleteEntityProfileByIdCmd.class, new NbiRequestImpl(ID, Integer.parseInt(profile))));
        assertEquals("0", query("cyberix_ems", "SELECT COUNT(*) FROM PROFILE_CLASSES WHERE profile_id = " + profile));
    }

    /**
     * Wraps one value in the array type that the PROFILE_PARAMS parameter takes.
     */
    private static ProfileValueArray value(EntityProfileValue value) {
        ProfileValueArray array = new ProfileValueArray();
        array.setProfileValue(new EntityProfileValue[]{value});
        return array;
    }

    @Test
    void ottLinksGoToTheLeastLoadedEsrWithRoom() throws SQLException {
        // The configuration is expected to give ESR-10 a capacity of 50 links; ESR 520 has that
        // subtype.
        assertEquals("ESR-10=50", handle(GetOttConfigCmd.class, new NbiRequestImpl()).getDocument().getCapacity().stream()
                .filter(c -> c.getSubtype().equals("ESR-10")).map(c -> c.getSubtype() + "=" + c.getLinks()).findFirst().orElse(""));
        NbiOttLinkResponse link = handle(CreateOttLinkCmd.class, new NbiRequestImpl(MAC, "dd:00:00:00:00:01")
                .appendParam(ATTR, params("ap_domain", "em.root")));
        assertEquals("10.9.0.254", link.getOttLink().getEsrIp());
        assertEquals("10.9.0.254|em.root", query("ott", "SELECT CONCAT(esr_ip, '|', ap_domain) FROM xauth WHERE ipsec_login = '"
                + link.getOttLink().getLogin() + "'"));
        // Asking again for the same MAC gives OTT_LINK_ALREADY_EXISTS.
        assertCode(ErrorCode.OTT_LINK_ALREADY_EXISTS, handle(CreateOttLinkCmd.class, new NbiRequestImpl(MAC, "dd:00:00:00:00:01")
                .appendParam(ATTR, params("ap_domain", "em.root"))));
        // With onlyCheck true a login is returned but no xauth row is written for it, so the count
        // is 0.
        NbiOttLinkResponse check = handle(CreateOttLinkCmd.class, new NbiRequestImpl(MAC, "dd:00:00:00:00:02")
                .appendParam(ATTR, params("ap_domain", "em.root", "onlyCheck", "true")));
        assertEquals("0", query("ott", "SELECT COUNT(*) FROM xauth WHERE ipsec_login = '" + check.getOttLink().getLogin() + "'"));
        assertCode(ErrorCode.NO_LINKS_FOUND, handle(CreateOttLinkCmd.class, new NbiRequestImpl(MAC, "dd:00:00:00:00:03")
                .appendParam(IP, "10.9.0.253").appendParam(ATTR, params("ap_domain", "em.root"))));
        // A MAC that is too short is rejected with INCORRECT_MAC before any ESR is chosen.
        assertCode(ErrorCode.INCORRECT_MAC, handle(CreateOttLinkCmd.class, new NbiRequestImpl(MAC, "dd:00")));
    }

    @Test
    void sorm3UpdateFilesAreHandedOutAndDeleted() throws Exception {
        // The command reads its directory from the sorm3.csv.dir system property, which is set
        // here before the first call.
        Path dir = Files.createTempDirectory("sorm3");
        System.setProperty("sorm3.csv.dir", dir.toString());
        Files.writeString(dir.resolve("2024-01-02.csv"), "login;domain\nb;em.root\n");
        Files.writeString(dir.resolve("2024-01-01.csv"), "login;domain\na;em.root\n");
        // With no name given, the file whose name sorts first is handed out, regardless of the
        // order the files were written in.
        NbiSorm3CsvFileResponse first = handle(Sorm3GetAndDeleteAbonentsCSVUpdateCommander.class, new NbiRequestImpl());
        assertEquals("2024-01-01.csv", first.getFileName());
        assertTrue(first.getContent().contains("a;em.root"));
        // A name containing ../ is rejected, and the file it points at is still handed out by the
        // next request.
        assertCode(ErrorCode.INCORRECT_REQUEST_PARAM, handle(Sorm3GetAndDeleteAbonentsCSVUpdateCommander.class,
                new NbiRequestImpl(NAME, "../2024-01-02.csv")));
        assertEquals("2024-01-02.csv", handle(Sorm3GetAndDeleteAbonentsCSVUpdateCommander.class,
                new NbiRequestImpl(NAME, "2024-01-02.csv")).getFileName());
        // DIRECTORY_IS_EMPTY shows that both handed-out files were deleted; Files.delete then
        // succeeds only because the directory is empty.
        assertCode(ErrorCode.DIRECTORY_IS_EMPTY, handle(Sorm3GetAndDeleteAbonentsCSVUpdateCommander.class, new NbiRequestImpl()));
        Files.delete(dir);
    }
}
