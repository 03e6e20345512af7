/*
 * Runs domain, NAS, dashboard and statistics commanders through Northbound.handle. The operator is
 * fixed once in startService, with dm.root as its only domain, and a DOMAINS row for dm.root is
 * inserted under parent id 1. The helpers domain, params and guest build requests. query flattens
 * rows the same way as in CommandersTest, so "" means no rows. The databases are not reset between
 * tests, so each test uses its own domain names and NAS addresses: a and b, gone, pb and xpb, and
 * the 10.7, 10.8 and 10.9 ranges.
 */
package org.cyberix.radius.nbi;

import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ATTR_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.COUNT;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DESCR;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.HASH;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.IP;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PAGE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.SKIP;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.SSID;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.TIME_END;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.TIME_START;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveApSummaryCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveGuestStatisticsCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveOnlineUsersCountCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveTodayTrafficCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveTodayUsersCountCommander;
import org.cyberix.radius.nbi.commander.domain.CreateDomainCommander;
import org.cyberix.radius.nbi.commander.domain.DeleteDomainCommander;
import org.cyberix.radius.nbi.commander.domain.DeleteDomainWithDependenciesCommander;
import org.cyberix.radius.nbi.commander.domain.EditDomainCommander;
import org.cyberix.radius.nbi.commander.domain.GetCurrentDomainCounter;
import org.cyberix.radius.nbi.commander.domain.GetDomainsByParamsCommander;
import org.cyberix.radius.nbi.commander.domain.GetFullDomainsChangedCmd;
import org.cyberix.radius.nbi.commander.domain.GetFullDomainsPartitionCmd;
import org.cyberix.radius.nbi.commander.domain.GetNbiDomainFlat;
import org.cyberix.radius.nbi.commander.domain.IsDomainUsedCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainTimezoneCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainTypeCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainsTreeCommander;
import org.cyberix.radius.nbi.commander.ems.GetGeoObjectsListCmd;
import org.cyberix.radius.nbi.commander.nas.CreateNasCommander;
import org.cyberix.radius.nbi.commander.nas.EditNasIpCommander;
import org.cyberix.radius.nbi.commander.nas.GetNbiApDeviceCommander;
import org.cyberix.radius.nbi.commander.nas.RemoveNasCommander;
import org.cyberix.radius.nbi.commander.nas.RetrieveNasListWithPagesCommander;
import org.cyberix.radius.nbi.commander.nas.SetNasPropsCommander;
import org.cyberix.radius.nbi.commander.statistic.GetAPInfoByMacListCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveAPDomainTimeStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveNasTimeStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveUserLocationHistoryCommander;
import org.cyberix.radius.nbi.commander.statistic.TopActiveRadiusUsersCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.ems.aplist.GetGeoObjectListRequest;
import org.cyberix.radius.nbi.object.ems.aplist.NbiDomainFilter;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNasResponse;
import org.cyberix.radius.nbi.object.response.NbiDomain;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.apList.NbiApDeviceItem;
import org.cyberix.radius.nbi.object.response.geo.list.NbiGeoApListItem;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.object.response.domains.NbiDomain2;
import org.cyberix.radius.nbi.object.response.statistic.NbiAccountStatistics;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The domain, NAS, dashboard and statistics commanders, run through Northbound.handle on MariaDB in
 * the operator's own domain dm.root.
 */
class DomainsCommandersTest {
    private static Northbound northbound;
    private static UserDetails operator;

    @BeforeAll
    static void startService() throws Exception {
        // Sets nbi.test.db.prefix to nbi_domains_ only while NbiDatabases.ems is null. Otherwise
        // the property is left as it is.
        if (NbiDatabases.ems == null) {
            System.setProperty("nbi.test.db.prefix", "nbi_domains_");
        }
        NbiDatabases.start();
        // The operator's domain must exist in DOMAINS before any commander checks rights on it or
        // creates children under it.
        sql("cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES (100, 1, 'dm', 'dm.root')");
        // The operator holds a single OP4 Cyberix-Domain attribute and no other rights.
        operator = new UserDetails("operator", List.of(
                new RadiusAttrObj(new RadiusAttr("Cyberix-Domain"), RadiusOper.OP4.getOp(), "dm.root")));
        northbound = Northbound.getInstance();
    }

    private static <T extends IResponse> T handle(Class<? extends ICommander<T>> commander, INbiRequest request) {
        // A new RequestInfo is set on the calling thread each time, so a call made on another
        // thread sets its own.
        RequestInfo.setCurrent(new RequestInfo(operator));
        return northbound.handle(commander, request);
    }

    private static void sql(String db, String sql) throws SQLException {
        NbiDatabases.execute(NbiDatabases.URL + NbiDatabases.name(db), sql);
    }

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
     * Pairs the arguments as name, value. An odd count silently drops the last name, because the
     * length is halved with integer division: five arguments give two parameters.
     */
    private static NbiParameterArray params(String... nameValues) {
        NbiParameter[] list = new NbiParameter[nameValues.length / 2];
        for (int i = 0; i < list.length; i++) {
            list[i] = new NbiParameter(nameValues[2 * i], nameValues[2 * i + 1]);
        }
        return new NbiParameterArray(list);
    }

    private static INbiRequest domain(String parent, String name, String... params) {
        // With no params, ATTR_LIST holds an empty NbiParameterArray rather than nothing.
        return new NbiRequestImpl(DOMAIN, parent).appendParam(NAME, name).appendParam(ATTR_LIST, params(params));
    }

    private static INbiRequest guest() {
        // The SSID Guest in dm.root is the target of the dashboard counters.
        return new NbiRequestImpl(SSID, "Guest").appendParam(DOMAIN, "dm.root");
    }

    private static void assertOk(NbiResponse response) {
        assertEquals(ErrorCode.SUCCESS.getCode(), response.getCode(), response.getDetail());
    }

    private static void assertCode(ErrorCode code, NbiResponse response) {
        assertEquals(code.getCode(), response.getCode(), response.getDetail());
    }

    @Test
    void domainTreeIsCreatedEditedAndRead() throws SQLException {
        // The counter is read before any domain is created, so the later change query from before
        // covers every domain this test adds.
        int before = Integer.parseInt(handle(GetCurrentDomainCounter.class, new NbiRequestImpl()).getDetail());
        assertOk(handle(CreateDomainCommander.class, domain("dm.root", "a", "users_limit", "10", "time_zone", "Europe/Moscow")));
        assertOk(handle(CreateDomainCommander.class, domain("a.dm.root", "b")));
        // a was given users_limit 10, so a child under a asking for 20 is refused. b asked for no
        // limit and was accepted.
        assertCode(ErrorCode.DOMAIN_USERS_LIMIT_GREATER_THAN_PARENT,
                handle(CreateDomainCommander.class, domain("a.dm.root", "c", "users_limit", "20")));
        NbiResponse badName = handle(CreateDomainCommander.class, domain("dm.root", "-x"));
        assertCode(ErrorCode.INCORRECT_NAME, badName);
        // No LOCALE is set, so the detail comes back in English.
        assertEquals("Incorrect name: -x", badName.getDetail());
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(CreateDomainCommander.class, domain("hotel.root", "x")));
        // Edit locates b by its parent a.dm.root and its short name, then sets domain_type and the
        // description.
        assertOk(handle(EditDomainCommander.class, domain("a.dm.root", "b", "domain_type", "both")
                .appendParam(DESCR, "second")));

        List<NbiDomain> tree = Arrays.asList(handle(RetrieveDomainsTreeCommander.class, new NbiRequestImpl(DOMAIN, "a.dm.root"))
                .getResponse().getItem());
        // The tree of a.dm.root lists a first and then b, by full name. So tree.get(1) is b.
        assertEquals("a.dm.root, b.a.dm.root", tree.stream().map(NbiDomain::getName).collect(Collectors.joining(", ")));
        assertEquals("second", tree.get(1).getDescr());
        // RadiusNbiService is called directly here rather than through handle, so the operator
        // must be set on the thread first.
        RequestInfo.setCurrent(new RequestInfo(operator));
        assertCode(ErrorCode.NO_SUCH_DOMAIN, new RadiusNbiService().RetrieveDomainTree("none.dm.root"));
        NbiDomain a = handle(RetrieveDomainCommander.class, new NbiRequestImpl(DOMAIN, "a.dm.root")).getResponse();
        // a holds exactly the two parameters it was created with, users_limit and time_zone.
        assertEquals(2, a.getParams().getParameter().length);
        // b was created without a time_zone, so Europe/Moscow must come from its parent a.
        assertEquals("Europe/Moscow", handle(RetrieveDomainTimezoneCommander.class,
                new NbiRequestImpl(DOMAIN, "b.a.dm.root")).getResponse());
        assertEquals("both", handle(RetrieveDomainTypeCommander.class, new NbiRequestImpl(DOMAIN, "b.a.dm.root")).getResponse());
        // Only a carries time_zone itself, so b, which only inherits it, is not listed.
        assertEquals("[a.dm.root]", Arrays.toString(handle(GetDomainsByParamsCommander.class,
                new NbiRequestImpl(ATTR_LIST, params("time_zone", "Europe/Moscow"))).getResponse().getName()));
        // The domain is passed here in reversed form, root.dm. The first item returned has the
        // short name a.
        assertEquals("a", handle(GetNbiDomainFlat.class, new NbiRequestImpl(DOMAIN, "root.dm")).getDomains()[0].getName());

        int counter = Integer.parseInt(handle(GetCurrentDomainCounter.class, new NbiRequestImpl()).getDetail());
        // Asking with the current counter returns no changes. Asking with the earlier counter
        // includes dm.root along with a and b.
        assertEquals(0, handle(GetFullDomainsChangedCmd.class, new NbiRequestImpl(HASH, counter)).getDomains().length);
        List<String> changed = Arrays.stream(handle(GetFullDomainsChangedCmd.class, new NbiRequestImpl(HASH, before)).getDomains())
                .map(NbiDomain2::getDomain).collect(Collectors.toList());
        assertTrue(changed.containsAll(List.of("dm.root", "a.dm.root", "b.a.dm.root")), changed.toString());
        // SKIP 1 with COUNT 1 asks for the second domain only, so the page holds exactly one item.
        NbiDomain2[] page = handle(GetFullDomainsPartitionCmd.class, new NbiRequestImpl(SKIP, 1).appendParam(COUNT, 1)).getDomains();
        assertEquals(1, page.length);
    }

    @Test
    void usedDomainIsDeletedOnlyWithItsDependencies() throws SQLException {
        // hotel_id 37 gives gone a DOMAIN_PARAMS row, which must disappear with the domain.
        assertOk(handle(CreateDomainCommander.class, domain("dm.root", "gone", "hotel_id", "37")));
        assertOk(handle(CreateNasCommander.class, new NbiRequestImpl(IP, "10.9.0.1").appendParam(NAME, "ap1")
                .appendParam(DOMAIN, "gone.dm.root").appendParam(NbiRequestKey.SECRET, "s")));
        // IsDomainUsed takes the parent and the short name separately. The NAS created above is
        // reported as a usage, by its IP.
        var usage = handle(IsDomainUsedCommander.class, new NbiRequestImpl(DOMAIN, "dm.root").appendParam(NAME, "gone"));
        assertTrue(usage.isUsed() && Arrays.asList(usage.getUsages()).contains("NAS name='10.9.0.1'"),
                Arrays.toString(usage.getUsages()));
        // A plain delete is refused while the NAS still links to the domain.
        assertCode(ErrorCode.DOMAIN_HAVE_LINK, handle(DeleteDomainCommander.class, new NbiRequestImpl(DOMAIN, "gone.dm.root")));

        // Deleting with dependencies removes the NAS, the DOMAINS row and its parameters. The
        // three empty query results below check each of them.
        assertOk(handle(DeleteDomainWithDependenciesCommander.class, new NbiRequestImpl(DOMAIN, "gone.dm.root")));
        assertEquals("", query("radius", "SELECT nasname FROM nas WHERE nasname = '10.9.0.1'"));
        assertEquals("", query("cyberix_ems", "SELECT id FROM DOMAINS WHERE fullName = 'gone.dm.root'"));
        assertEquals("", query("cyberix_ems", "SELECT domain_id FROM DOMAIN_PARAMS WHERE param_name = 'hotel_id'"));
    }

    @Test
    void nasIsCreatedEditedListedAndRemoved() throws SQLException {
        for (String ip : new String[] {"10.8.0.1", "10.8.0.2", "10.8.0.3"}) {
            // charAt(7) is the last digit of each address, so the names are nas1, nas2 and nas3.
            assertOk(handle(CreateNasCommander.class, new NbiRequestImpl(IP, ip).appendParam(NAME, "nas" + ip.charAt(7))
                    .appendParam(DOMAIN, "dm.root").appendParam(NbiRequestKey.SECRET, "s").appendParam(DESCR, "hall")));
        }
        assertCode(ErrorCode.NAS_ALREADY_EXISTS, handle(CreateNasCommander.class, new NbiRequestImpl(IP, "10.8.0.1")
                .appendParam(DOMAIN, "dm.root")));
        assertCode(ErrorCode.NO_RIGHTS_ON_DOMAIN, handle(CreateNasCommander.class, new NbiRequestImpl(IP, "10.8.0.9")
                .appendParam(DOMAIN, "hotel.root")));
        assertOk(handle(EditNasIpCommander.class, new NbiRequestImpl(IP, "10.8.0.3").appendParam(NbiRequestKey.NAS_IP, "10.8.0.4")));
        // FirmwareName is set twice. The later query expects the single value 2.0, so the second
        // call replaces the first rather than adding a row.
        assertOk(handle(SetNasPropsCommander.class, new NbiRequestImpl(IP, "10.8.0.4")
                .appendParam(ATTR_LIST, new NbiParameter[] {new NbiParameter("FirmwareName", "1.0")})));
        assertOk(handle(SetNasPropsCommander.class, new NbiRequestImpl(IP, "10.8.0.4")
                .appendParam(ATTR_LIST, new NbiParameter[] {new NbiParameter("FirmwareName", "2.0")})));

        NbiCodeNasResponse list = handle(RetrieveNasListWithPagesCommander.class, new NbiRequestImpl(DOMAIN, "dm.root")
                .appendParam(NbiRequestKey.SEARCH, "10.8.").appendParam(COUNT, 2).appendParam(PAGE, 1)
                .appendParam(NbiRequestKey.ORDER_BY, "nasname").appendParam(NbiRequestKey.ORDER_TYPE, "desc"));
        assertOk(list);
        assertEquals(3, list.getTotalCount());
        NbiNas last = list.getResponse()[0];
        assertEquals("10.8.0.1", last.getIp());
        assertEquals("2.0", query("radius", "SELECT p.param_value FROM nas_props p JOIN nas n ON n.id = p.pid"
                + " WHERE n.nasname = '10.8.0.4'"));

        assertOk(handle(RemoveNasCommander.class, new NbiRequestImpl(IP, "10.8.0.4")));
        assertCode(ErrorCode.NO_SUCH_NAS_ERROR, handle(RemoveNasCommander.class, new NbiRequestImpl(IP, "10.8.0.4")));
        // No nas_props row may remain without its NAS, so removing a NAS also removes its
        // properties.
        assertEquals("", query("radius", "SELECT id FROM nas_props WHERE pid NOT IN (SELECT id FROM nas)"));
    }

    @Test
    void dashboardAndStatisticsCountTheSeededSessions() throws SQLException {
        // Sessions seeded on the Guest SSID: alice has a closed session from two to one hour ago
        // (100 in, 200 out) and an open one from 50 minutes ago (10, 20). bob has an open one (1,
        // 2), and dave an open one in sub.dm.root (1, 0). carol's session on Staff ended three
        // days ago. In radstat, alice is deactivated with category guest, and bob is active with
        // category staff.
        sql("radius", "INSERT INTO nas (nasname, shortname, secret, domain) VALUES ('10.7.0.1', 'n1', 's', REVERSE('dm.root'));"
                + " INSERT INTO radacct (username, domain, nasipaddress, acctstarttime, acctstoptime, acctinputoctets,"
                + " acctoutputoctets, callingstationid, calledstationid, acctapdomain, acctapid, acctssid, outputpacketlost) VALUES"
                + " ('alice', REVERSE('dm.root'), '10.7.0.1', NOW() - INTERVAL 2 HOUR, NOW() - INTERVAL 1 HOUR, 100, 200,"
                + " 'aa-aa-aa-aa-aa-01', 'ap1', REVERSE('dm.root'), 'ap1', 'Guest', 0),"
                + " ('alice', REVERSE('dm.root'), '10.7.0.1', NOW() - INTERVAL 50 MINUTE, NULL, 10, 20,"
                + " 'aa-aa-aa-aa-aa-01', 'ap1', REVERSE('dm.root'), 'ap1', 'Guest', 0),"
                + " ('bob', REVERSE('dm.root'), '10.7.0.1', NOW() - INTERVAL 30 MINUTE, NULL, 1, 2,"
                + " 'bb-bb-bb-bb-bb-02', 'ap2', REVERSE('dm.root'), 'ap2', 'Guest', 0),"
                + " ('carol', REVERSE('dm.root'), '10.7.0.1', NOW() - INTERVAL 3 DAY, NOW() - INTERVAL 3 DAY, 5, 5,"
                + " 'cc-cc-cc-cc-cc-03', 'ap1', REVERSE('dm.root'), 'ap1', 'Staff', 0),"
                + " ('dave', REVERSE('sub.dm.root'), '10.7.0.2', NOW() - INTERVAL 10 MINUTE, NULL, 1, 0,"
                + " 'dd-dd-dd-dd-dd-04', 'ap3', REVERSE('sub.dm.root'), 'ap3', 'Guest', 0);"
                + " INSERT INTO radstat (username, userdomain, deactivated, category) VALUES"
                + " ('alice', REVERSE('dm.root'), 1, 'guest'), ('bob', REVERSE('dm.root'), 0, 'staff')");
        sql("cyberix_ems", "INSERT INTO CYBERIX_OBJ_GEO (pid, name, mac, ip, type, domain, startTime) VALUES"
                + " (501, 'lobby', 'a8-f9-4b-00-00-01', '10.7.1.1', 'WEP', REVERSE('dm.root'), NOW()),"
                + " (502, 'other', 'a8-f9-4b-00-00-02', '10.7.1.2', 'WEP', REVERSE('hotel.root'), NOW()),"
                + " (503, 'sub', 'a8-f9-4b-00-00-03', '10.7.1.3', 'WEP', REVERSE('sub.dm.root'), NOW())");
        // The three open Guest sessions belong to alice, bob and dave, so sub.dm.root counts here.
        // Traffic 334 is 100+200+10+20+1+2+1+0, which includes dave and leaves out carol's Staff
        // session.
        assertEquals(3, handle(RetrieveOnlineUsersCountCommander.class, guest()).getResponse().intValue());
        assertEquals(3, handle(RetrieveTodayUsersCountCommander.class, guest()).getResponse().intValue());
        assertEquals(334, handle(RetrieveTodayTrafficCommander.class, guest()).getResponse().intValue());
        var summary = handle(RetrieveApSummaryCommander.class, new NbiRequestImpl(DOMAIN, "dm.root"));
        // Unlike the Guest counters, the summary expects only 2 online users, alice and bob, and 1
        // AP: lobby is the only geo object in dm.root itself.
        assertEquals("1|2|2", summary.getApCount() + "|" + summary.getActiveApCount() + "|" + summary.getOnlineUsers());

        // The window runs from one day back to one minute ahead, so sessions that start now are
        // inside and carol's three-day-old session is outside.
        java.util.Calendar from = java.util.Calendar.getInstance();
        from.add(java.util.Calendar.DAY_OF_MONTH, -1);
        java.util.Calendar to = java.util.Calendar.getInstance();
        to.add(java.util.Calendar.MINUTE, 1);
        var domainStats = handle(RetrieveAPDomainTimeStatisticsCommander.class, new NbiRequestImpl(DOMAIN, "dm.root")
                .appendParam(TIME_START, from).appendParam(TIME_END, to)).getResponse();
        // In dm.root alone there are 3 connections (alice twice, bob), with 2 MACs and 2 accounts.
        assertEquals("3|2|2", domainStats.getConnections() + "|" + domainStats.getUniqueMAC() + "|" + domainStats.getUniqueAccount());
        // The leading dot in ".dm.root" adds subdomains, so dave's session raises the count to 4.
        assertEquals(4, handle(RetrieveAPDomainTimeStatisticsCommander.class, new NbiRequestImpl(DOMAIN, ".dm.root")
                .appendParam(TIME_START, from).appendParam(TIME_END, to)).getResponse().getConnections());
        var nasStats = handle(RetrieveNasTimeStatisticsCommander.class, new NbiRequestImpl(DOMAIN, "dm.root")
                .appendParam(TIME_START, from).appendParam(TIME_END, to)).getResponse();
        var nas = Arrays.stream(nasStats).filter(s -> s.getIpAddress().equals("10.7.0.1")).findFirst().orElseThrow();
        assertEquals("10.7.0.1|3|2", nas.getIpAddress() + "|" + nas.getConnections() + "|" + nas.getUniqueAccounts());

        // alice's first session ended 60 minutes ago and her second began 50 minutes ago. That
        // 600-second gap is under the 900-second pause, which fits the expected total of 1.
        var history = handle(RetrieveUserLocationHistoryCommander.class, new NbiRequestImpl(NbiRequestKey.TRACK_TYPE, "user")
                .appendParam(NbiRequestKey.USER_NAME, "alice").appendParam(TIME_START, "2000-01-01 00:00:00")
                .appendParam(NbiRequestKey.PAUSE_BETWEEN_SESSIONS, "900").appendParam(NbiRequestKey.QUERY_TOTAL, true));
        assertOk(history);
        assertEquals(1, history.getTotalCount());
        // With COUNT 1 the single top user is alice, who has 330 octets against bob's 3.
        var top = handle(TopActiveRadiusUsersCommander.class, new NbiRequestImpl(DOMAIN, "dm.root").appendParam(COUNT, 1));
        assertEquals("alice", top.getUsers()[0].getUsername());
        // DEACTIVATED false leaves only bob, because alice's radstat row is deactivated.
        top = handle(TopActiveRadiusUsersCommander.class, new NbiRequestImpl(DOMAIN, "dm.root")
                .appendParam(NbiRequestKey.DEACTIVATED, false));
        assertEquals("bob", Arrays.stream(top.getUsers()).map(NbiAccountStatistics::getUsername).collect(Collectors.joining(",")));
        // The category guest selects only alice.
        top = handle(TopActiveRadiusUsersCommander.class, new NbiRequestImpl(DOMAIN, "dm.root")
                .appendParam(NbiRequestKey.USER_CATEGORY, new String[] {"guest"}));
        assertEquals("alice", Arrays.stream(top.getUsers()).map(NbiAccountStatistics::getUsername).collect(Collectors.joining(",")));

        NbiStringList macs = new NbiStringList();
        // The MACs are given in upper case with colons, while the rows store lower case with
        // hyphens. The second MAC belongs to hotel.root, outside the operator's domains, so one AP
        // is expected.
        macs.setStr(new String[] {"A8:F9:4B:00:00:01", "A8:F9:4B:00:00:02"});
        var aps = handle(GetAPInfoByMacListCommander.class, new NbiRequestImpl(NbiRequestKey.MAC_LIST, macs)).getItems();
        assertEquals("1|lobby|dm.root", aps.length + "|" + aps[0].getName() + "|" + aps[0].getDomain());

        GetGeoObjectListRequest geo = new GetGeoObjectListRequest();
        // A filter on dm.root with true is expected to reach sub.dm.root as well, since sub is
        // among the results. The macList parameter is comma-separated.
        geo.setDomains(new NbiDomainFilter[] {new NbiDomainFilter("dm.root", true)});
        geo.setParams(params("macList", "a8-f9-4b-00-00-01,a8-f9-4b-00-00-03"));
        assertEquals("lobby,sub", Arrays.stream(handle(GetGeoObjectsListCmd.class, new NbiRequestImpl(NbiRequestKey.BODY, geo))
                .getPortion().getItems()).map(NbiGeoApListItem::getName).collect(Collectors.joining(",")));
        // ".dm.root" yields devices in dm.root and in sub.dm.root, but not the one in hotel.root.
        assertEquals("dm.root,sub.dm.root", Arrays.stream(handle(GetNbiApDeviceCommander.class, new NbiRequestImpl(DOMAIN, ".dm.root"))
                .getDevices()).map(NbiApDeviceItem::getDomain).collect(Collectors.joining(",")));
    }

    @Test
    void nestedDomainIsReadWhileTheOtherPooledConnectionsAreHeld() throws Exception {
        // Seven connections of emsPool are taken and held before the domain is read.
        ConnectionPool pool = northbound.getBean("emsPool", ConnectionPool.class);
        List<Connection> held = new ArrayList<>();
        try {
            for (int i = 0; i < 7; i++) {
                held.add(pool.getConnection());
            }
            // handle runs inside the lambda, so RequestInfo is set on the thread that
            // assertTimeoutPreemptively uses. A hang fails the test after 20 seconds instead of
            // blocking.
            assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> assertOk(handle(RetrieveDomainCommander.class, new NbiRequestImpl(DOMAIN, "dm.root"))));
        } finally {
            // The held connections are returned in finally, so later tests get them back even
            // after a failure.
            held.forEach(pool::returnConnection);
        }
    }

    @Test
    void guestStatisticsOfAMissingDomainAnswerNoSuchDomain() {
        // none.dm.root has no DOMAINS row, so the statistics commander answers NO_SUCH_DOMAIN.
        assertCode(ErrorCode.NO_SUCH_DOMAIN, handle(RetrieveGuestStatisticsCommander.class,
                new NbiRequestImpl(SSID, "Guest").appendParam(DOMAIN, "none.dm.root")));
    }

    @Test
    void profileOfADomainWhoseNameEndsInAnothersIsSet() {
        // xpb's name ends in pb. Both domains are given profile_id 5, and the edit and both
        // deletes must succeed.
        assertOk(handle(CreateDomainCommander.class, domain("dm.root", "pb", "profile_id", "5")));
        assertOk(handle(CreateDomainCommander.class, domain("dm.root", "xpb")));
        assertOk(handle(EditDomainCommander.class, domain("dm.root", "xpb", "profile_id", "5")));
        assertOk(handle(DeleteDomainCommander.class, new NbiRequestImpl(DOMAIN, "xpb.dm.root")));
        assertOk(handle(DeleteDomainCommander.class, new NbiRequestImpl(DOMAIN, "pb.dm.root")));
    }
}
