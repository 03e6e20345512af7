/*
 * Drives the tariff, BRAS service, system, auth-service, SSO and mail commanders end to end
 * through Northbound.handle, and checks the response codes together with the rows, users or
 * messages each call produces. startService seeds two domains, raises the TARIFF id counter, and
 * starts the SSO REST server on a free port with the sso.* system properties pointing at it. It
 * then builds an operator limited to hotel.root. Every call goes through handle, which installs
 * that operator as the thread's current RequestInfo, and query flattens result sets for compact
 * checks. The mail test also boots the notification gateway in a class loader of its own, with a
 * temporary SMTP server, and drops the gateway's database afterwards.
 */
package org.cyberix.radius.nbi;

import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ATTR_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.AUTH_ATTR_GROUP;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.CODE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.COUNT;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DOMAINS;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.EMAIL;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.FLEX_FILTER;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.HASH;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NEW_NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PAGE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PASSWORD;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PORTAL;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.SKIP;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.SUBJECT;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.TYPE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.USER_NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.VALUE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.axis2.context.MessageContext;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.GetClientInfoCommander;
import org.cyberix.radius.nbi.commander.GetClientStatisticsCommander;
import org.cyberix.radius.nbi.commander.GetServerInfoCommander;
import org.cyberix.radius.nbi.commander.GetVersionCommander;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthAttrGroupListCmd;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthAttrListCmd;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthRoleListFullCmd;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthUserListCmd;
import org.cyberix.radius.nbi.commander.ngw.SendEmailCommander;
import org.cyberix.radius.nbi.commander.service.RetrieveServiceListCachedCommander;
import org.cyberix.radius.nbi.commander.sso.AddSsoUserCommander;
import org.cyberix.radius.nbi.commander.sso.DeleteSsoUserCommander;
import org.cyberix.radius.nbi.commander.sso.GetSsoUserByEmailCommander;
import org.cyberix.radius.nbi.commander.sso.GetSsoUserByNameCommander;
import org.cyberix.radius.nbi.commander.sso.GetSsoUserByParamCommander;
import org.cyberix.radius.nbi.commander.sys.GetHostNameCommander;
import org.cyberix.radius.nbi.commander.tariff.CreateTariffCommander;
import org.cyberix.radius.nbi.commander.tariff.EditTariffCommander;
import org.cyberix.radius.nbi.commander.tariff.GetCurrentTariffsHashCmd;
import org.cyberix.radius.nbi.commander.tariff.GetFullTariffsPartitionCmd;
import org.cyberix.radius.nbi.commander.tariff.RemoveTariffCommander;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffCachedCommander;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListByTypeCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV1;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV3;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV4;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV5;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListFreeFilterCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListForPortalCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffAttrListCommander;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffCommanderV2;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffFullAttrListCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.authService.AuthRole;
import org.cyberix.radius.nbi.object.authService.AuthUser;
import org.cyberix.radius.nbi.object.authService.NbiAuthUserArrayResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeClientStatistics;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffResponse;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariff;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithPortals;
import org.cyberix.radius.nbi.object.response.sso.NbiSsoUsersResponse;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.storage.sso.SsoConfig;
import org.cyberix.radius.nbi.stub.SsoRestStub;
import org.cyberix.radius.nbi.tools.ManifestManager;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tariff, BRAS service, system, auth-service, SSO and mail commanders, run through
 * Northbound.handle on MariaDB, with the SSO stand-in and the notification gateway in-process.
 */
class TariffsCommandersTest {
    /**
     * Domain for creating, editing and removing tariffs and for the service rows.
     */
    private static final String DOMAIN_T = "tar.hotel.root";
    /**
     * Domain for the listing test only, so paging and totals count just its three tariffs.
     */
    private static final String DOMAIN_L = "tl.hotel.root";
    private static Northbound northbound;
    private static UserDetails operator;
    /**
     * Started once for the class and stopped in stop; the SSO test also expires its tokens.
     */
    private static SsoRestStub sso;

    @BeforeAll
    static void startService() throws Exception {
        // The prefix is set only when no earlier test class has started the databases in this JVM.
        if (NbiDatabases.ems == null) {
            System.setProperty("nbi.test.db.prefix", "nbi_tariffs_");
        }
        NbiDatabases.start();
        // Both domains sit under parent id 2 and inside the operator's hotel.root; office.root,
        // used in the refusals, lies outside it.
        sql("cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES (1201, 2, 'tar', '" + DOMAIN_T + "'),"
                + " (1202, 2, 'tl', '" + DOMAIN_L + "')");
        // ids of tariffs made here stay clear of those other tests insert by hand
        sql("radius", "ALTER TABLE TARIFF AUTO_INCREMENT = 1000");
        // Port 0 lets the server take a free port, which getPort reports for the port property;
        // the credentials passed here match those set in the properties below.
        sso = new SsoRestStub(0, "nbi", "secret", "nbi-client", "client-secret").start();
        System.setProperty("sso.enabled", "true");
        System.setProperty("sso.rest.server.port", String.valueOf(sso.getPort()));
        System.setProperty("sso.rest.username", "nbi");
        System.setProperty("sso.rest.password", "secret");
        System.setProperty("sso.clientId", "nbi-client");
        System.setProperty("sso.clientSecret", "client-secret");
        // This redirect URI is read back from SsoConfig at the end of the SSO test.
        System.setProperty("sso.redirectUrl", "http://127.0.0.1/portal");
        System.setProperty("sso.auth.server.path", "auth");
        List<RadiusAttrObj> list = new ArrayList<>();
        // OP4 with hotel.root limits the operator to hotel.root and its subdomains.
        list.add(new RadiusAttrObj(new RadiusAttr("Cyberix-Domain"), RadiusOper.OP4.getOp(), "hotel.root"));
        operator = new UserDetails("operator", list);
        northbound = Northbound.getInstance();
    }

    @AfterAll
    static void stop() {
        // Only the SSO server is stopped; the rows these tests insert are not removed here.
        sso.stop();
    }

    private static <T extends IResponse> T handle(Class<? extends ICommander<T>> commander, INbiRequest request) {
        // Unlike the SSID tests, the locale is not cleared, so a reused request keeps the one its
        // first call resolved; the SSO test clears it by hand.
        RequestInfo.setCurrent(new RequestInfo(operator));
        return northbound.handle(commander, request);
    }

    private static void sql(String db, String sql) throws SQLException {
        NbiDatabases.execute(NbiDatabases.URL + NbiDatabases.name(db), sql);
    }

    /**
     * Flattens a result set: columns joined with '|' and rows with ';'; no rows give "".
     */
    private static String query(String db, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(NbiDatabases.URL + NbiDatabases.name(db) + "?user=root");
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // JDBC column indexes start at 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
            return String.join(";", rows);
        }
    }

    /**
     * Groups flat arguments in threes as name, operator and value: attrs("Idle-Timeout", "=",
     * "600") gives one NbiAttr. Integer division drops a trailing group of one or two strings, so
     * seven strings make two attributes.
     */
    private static NbiAttr[] attrs(String... nameOpValues) {
        NbiAttr[] result = new NbiAttr[nameOpValues.length / 3];
        for (int i = 0; i < result.length; i++) {
            result[i] = new NbiAttr(nameOpValues[3 * i], nameOpValues[3 * i + 1], nameOpValues[3 * i + 2]);
        }
        return result;
    }

    /**
     * Returns only the response code, which the tests compare with 0 for success or with a
     * specific error code.
     */
    private static int create(String domain, String code, String name, NbiAttr... attributes) {
        return handle(CreateTariffCommander.class, new NbiRequestImpl(CODE, code).appendParam(NAME, name)
                .appendParam(DOMAIN, domain).appendParam(ATTR_LIST, attributes)).getCode();
    }

    private static String codes(NbiSingleTariff[] tariffs) {
        // Sorted so the result does not depend on the order the service returns, e.g. "tl-a,tl-c".
        return Arrays.stream(tariffs).map(NbiSingleTariff::getTariffCode).sorted().collect(Collectors.joining(","));
    }

    private static void assertOk(NbiResponse response) {
        assertEquals(ErrorCode.SUCCESS.getCode(), response.getCode(), response.getDetail());
    }

    @Test
    void tariffIsCreatedReadEditedAndRemoved() throws SQLException {
        // Four kinds of attribute: only Filter-Id lands in radgroupreply, while Session-Timeout
        // comes back as the first reply attribute and the vendor attribute as a BRAS attribute.
        assertEquals(0, create(DOMAIN_T, "tr-day", "Day", attrs("Session-Timeout", "=", "3600", "Filter-Id", "=", "guest",
                "Cyberix-Tariff-Bras", "=", "true", "Cisco-Attributes", "=", "svc")));
        assertEquals("tr-day|Filter-Id|guest", query("radius", "SELECT groupname, attribute, value FROM radgroupreply"
                + " WHERE groupname = 'tr-day'"));
        // The V2 reader returns the subtype that carries BRAS attributes, which the cast below
        // relies on.
        NbiSingleTariff tariff = handle(RetrieveTariffCommanderV2.class, new NbiRequestImpl(CODE, "tr-day")).getTariff();
        assertEquals("Day|Session-Timeout=3600|svc", tariff.getTariffName() + "|" + tariff.getReply().getAttr()[0].getName()
                + "=" + tariff.getReply().getAttr()[0].getValue() + "|"
                + ((org.cyberix.radius.nbi.object.response.NbiSingleTariffWithBrasAttrs) tariff).getBras().getAttr()[0].getValue());

        // A code may be used only once; the name does not matter.
        assertEquals(ErrorCode.TARIFF_CODE_ALREADY_EXISTS.getCode(), create(DOMAIN_T, "tr-day", "Other"));
        // Unknown attribute names are rejected before anything is stored.
        assertEquals(ErrorCode.INCORRECT_RADIUS_ATTRIBUTE_NAME.getCode(), create(DOMAIN_T, "tr-x", "X", attrs("No-Such", "=", "1")));
        assertEquals(ErrorCode.NO_RIGHTS_ON_DOMAIN.getCode(), handle(CreateTariffCommander.class, new NbiRequestImpl(CODE, "tr-o")
                .appendParam(NAME, "O").appendParam(DOMAIN, "office.root")).getCode());
        // a portal tariff's scenarios must be switched on in order
        assertEquals(ErrorCode.TARIFF_HAS_NO_SCENARIO_BY_INDEX.getCode(), create(DOMAIN_T, "tr-p", "P", attrs("Cyberix-Tariff-Portal-Only", "=",
                "true", "Cyberix-State-Traffic-Limit-2", "=", "10")));

        // The edit replaces the list: afterwards radgroupreply holds only Class=day, and
        // TARIFF_PARAMS holds Class, Idle-Timeout and a creation-date param the service adds
        // itself.
        assertOk(handle(EditTariffCommander.class, new NbiRequestImpl(CODE, "tr-day").appendParam(NEW_NAME, "Full day")
                .appendParam(ATTR_LIST, attrs("Idle-Timeout", "=", "600", "Class", "=", "day"))));
        assertEquals("Full day|Class|day", query("radius", "SELECT t.tariff_name, g.attribute, g.value FROM TARIFF t"
                + " JOIN radgroupreply g ON g.groupname = t.tariff_code WHERE t.tariff_code = 'tr-day'"));
        assertEquals("Class,Cyberix-User-Create-Date,Idle-Timeout", query("radius", "SELECT GROUP_CONCAT(p.param_name ORDER BY p.param_name)"
                + " FROM TARIFF_PARAMS p JOIN TARIFF t ON t.id = p.parent_id WHERE t.tariff_code = 'tr-day'"));

        // One assigned user blocks the removal; deleting the assignment lets it through.
        sql("radius", "INSERT INTO radusergroup (username, userdomain, groupname, groupdomain, priority)"
                + " VALUES ('u1', REVERSE('" + DOMAIN_T + "'), 'tr-day', REVERSE('" + DOMAIN_T + "'), 1)");
        assertEquals(ErrorCode.FAILED_TO_REMOVE_TARIFF_HAS_USERS.getCode(),
                handle(RemoveTariffCommander.class, new NbiRequestImpl(CODE, "tr-day")).getCode());
        sql("radius", "DELETE FROM radusergroup WHERE groupname = 'tr-day'");
        assertOk(handle(RemoveTariffCommander.class, new NbiRequestImpl(CODE, "tr-day")));
        // Both the tariff row and its reply rows are gone, so the union is empty.
        assertEquals("", query("radius", "SELECT id FROM TARIFF WHERE tariff_code = 'tr-day' UNION"
                + " SELECT id FROM radgroupreply WHERE groupname = 'tr-day'"));
        // Removing a second time reports that no tariff has the code.
        assertEquals(ErrorCode.NO_SUCH_TARIFF_BY_CODE.getCode(),
                handle(RemoveTariffCommander.class, new NbiRequestImpl(CODE, "tr-day")).getCode());
    }

    @Test
    void tariffListsFilterPageAndFollowTheChangeCounter() throws SQLException {
        // The change counter is read before the three creates; asking the cache with this old
        // value later returns them.
        Integer before = Integer.valueOf(handle(GetCurrentTariffsHashCmd.class, new NbiRequestImpl()).getResponse());
        // Two BRAS tariffs and one portal-only tariff with scenario 1 switched on.
        assertEquals(0, create(DOMAIN_L, "tl-a", "Alpha", attrs("Cyberix-Tariff-Bras", "=", "true", "Session-Timeout", "=", "60")));
        assertEquals(0, create(DOMAIN_L, "tl-b", "Beta", attrs("Cyberix-Tariff-Portal-Only", "=", "true",
                "Cyberix-State-On-1", "=", "true", "Cyberix-Tariff-Price", "=", "5")));
        assertEquals(0, create(DOMAIN_L, "tl-c", "Gamma", attrs("Cyberix-Tariff-Bras", "=", "true")));
        // The portal's scope is hotel.root, and it links tl-b at position 0.
        sql("portal", "INSERT INTO portals (name, scope) VALUES ('tl-hall', 'hotel.root')");
        sql("portal", "INSERT INTO tariff_links (portal_id, position, code, display_name)"
                + " SELECT id, 0, 'tl-b', 'Beta' FROM portals WHERE name = 'tl-hall'");

        // Filtering on the BRAS flag returns tl-a and tl-c but not the portal-only tl-b.
        assertEquals("tl-a,tl-c", codes(handle(RetrieveRadiusTariffListCommanderV1.class, new NbiRequestImpl(DOMAIN, DOMAIN_L)
                .appendParam(ATTR_LIST, attrs("Cyberix-Tariff-Bras", "=", "true"))).getTariff()));
        // With three tariffs and count 2, page 1 holds just one, so pages start at 0 here, while
        // the total still counts all three.
        NbiCodeTariffResponse page = handle(RetrieveRadiusTariffListCommanderV3.class, new NbiRequestImpl(DOMAIN, DOMAIN_L)
                .appendParam(COUNT, 2).appendParam(PAGE, 1));
        assertEquals(1, page.getTariff().length);
        assertEquals(3, page.getTotalCount());
        // V4 adds to each tariff the names of the portals that link it.
        NbiSingleTariffWithPortals[] withPortals = handle(RetrieveRadiusTariffListCommanderV4.class,
                new NbiRequestImpl(DOMAIN, DOMAIN_L).appendParam(CODE, "tl-b")).getTariff();
        assertEquals(List.of("tl-hall"), withPortals[0].getPortals());
        assertEquals("tl-b", codes(handle(RetrieveRadiusTariffListByTypeCmd.class, new NbiRequestImpl(DOMAIN, DOMAIN_L)
                .appendParam(TYPE, "Portal").appendParam(SKIP, 0).appendParam(COUNT, 10)).getTariff()));
        // The flexible filter matches part of a name, "Gam" for Gamma, restricted to BRAS tariffs
        // in the listed domain.
        assertEquals("tl-c", codes(handle(RetrieveRadiusTariffListFreeFilterCmd.class, new NbiRequestImpl(FLEX_FILTER, "Gam")
                .appendParam(DOMAINS, new String[] {DOMAIN_L}).appendParam(TYPE, "Bras")).getTariff()));
        assertEquals("tl-b", codes(handle(RetrieveRadiusTariffListForPortalCmd.class, new NbiRequestImpl(PORTAL, "tl-hall")
                .appendParam(DOMAINS, new String[] {DOMAIN_L})).getTariff()));
        // Looked up by portal alone, with no domain list.
        assertEquals("tl-b", codes(handle(RetrieveRadiusTariffListCommanderV5.class, new NbiRequestImpl(PORTAL, "tl-hall")).getTariff()));
        assertEquals(ErrorCode.NO_RIGHTS_ON_DOMAIN.getCode(), handle(RetrieveRadiusTariffListCommanderV1.class,
                new NbiRequestImpl(DOMAIN, "office.root")).getCode());

        Integer hash = Integer.valueOf(handle(GetCurrentTariffsHashCmd.class, new NbiRequestImpl()).getResponse());
        // Nothing has changed since the current counter was read, so the cache returns no tariffs
        // at all (null).
        assertNull(handle(RetrieveRadiusTariffCachedCommander.class, new NbiRequestImpl(HASH, hash)).getTariff());
        assertTrue(codes(handle(RetrieveRadiusTariffCachedCommander.class, new NbiRequestImpl(HASH, before)).getTariff())
                .contains("tl-a,tl-b,tl-c"));
        // A partition of one tariff after skipping one carries the same current counter.
        assertEquals(hash, handle(GetFullTariffsPartitionCmd.class, new NbiRequestImpl(SKIP, 1).appendParam(COUNT, 1)).getHash());
        assertEquals(1, handle(GetFullTariffsPartitionCmd.class, new NbiRequestImpl(SKIP, 1).appendParam(COUNT, 1)).getTariff().length);
        // Not in a finally, so a failed assertion above leaves the portal in place.
        sql("portal", "DELETE FROM portals WHERE name = 'tl-hall'");
    }

    @Test
    void tariffAttributesAndBrasServicesAreListed() throws SQLException {
        // A null request is accepted; Filter-Id is described as a groupreply attribute.
        NbiEntryDescr[] entries = handle(RetrieveTariffAttrListCommander.class, null).getResponse();
        assertTrue(Arrays.stream(entries).anyMatch(e -> e.getEntry().equals("Filter-Id") && e.getDescr().equals("groupreply")));
        // The vendor attribute belongs only to the bras group.
        assertTrue(Arrays.stream(handle(RetrieveTariffFullAttrListCommander.class, new NbiRequestImpl()).getAttr())
                .anyMatch(a -> a.getName().equals("Cisco-Attributes") && Arrays.asList(a.getGroups()).equals(List.of("bras"))));

        // Asked with -1 to obtain the current hash before the inserts.
        Integer hash = handle(RetrieveServiceListCachedCommander.class, new NbiRequestImpl(HASH, -1)).getHash();
        // One service in the operator's domain and one in office.root; only the first is returned.
        sql("radius", "INSERT INTO service (username, domain, attribute, op, value) VALUES"
                + " ('svc-web', REVERSE('" + DOMAIN_T + "'), 'Filter-Id', '=', 'web'), ('svc-x', REVERSE('office.root'), 'Filter-Id', '=', 'x')");
        var services = handle(RetrieveServiceListCachedCommander.class, new NbiRequestImpl(HASH, hash));
        assertEquals("svc-web@" + DOMAIN_T + ":Filter-Id=web", Arrays.stream(services.getServices()).map(s -> s.getName() + "@"
                + s.getDomain() + ":" + s.getAttributes().getAttr()[0].getName() + "=" + s.getAttributes().getAttr()[0].getValue())
                .collect(Collectors.joining(";")));
        // Asking again with the returned hash yields null services, since nothing changed.
        assertNull(handle(RetrieveServiceListCachedCommander.class, new NbiRequestImpl(HASH, services.getHash())).getServices());
    }

    @Test
    void systemReportsServerAndCallerCounts() throws Exception {
        // the version of the archive README's start puts there, else "unknown"
        assertEquals(ManifestManager.getParameter("/var/lib/cyberix-axis/services/RadiusNbiService.aar",
                Attributes.Name.IMPLEMENTATION_VERSION), handle(GetVersionCommander.class, null).getResponse());
        // The host name travels in the detail field, not in a response body.
        assertEquals(InetAddress.getLocalHost().getHostName(), handle(GetHostNameCommander.class, null).getDetail());
        var server = handle(GetServerInfoCommander.class, null);
        assertEquals(System.getProperty("java.version"), server.getJavaVersion());
        var client = handle(GetClientInfoCommander.class, null);
        // The operator's name, its single domain and no superuser flag.
        assertEquals("operator|[hotel.root]|false", client.getName() + "|" + Arrays.toString(client.getDomains()) + "|" + client.isSuperuser());

        // An Axis2 message context with a remote address makes the statistics below refer to that
        // caller; it is cleared in finally so later calls on this thread have none.
        MessageContext context = new MessageContext();
        context.setProperty(MessageContext.REMOTE_ADDR, "192.0.2.12");
        MessageContext.setCurrentMessageContext(context);
        try {
            NbiCodeClientStatistics before = handle(GetClientStatisticsCommander.class, null);
            // Fails because no tariff has this code, which adds one to the failed count.
            handle(RemoveTariffCommander.class, new NbiRequestImpl(CODE, "no-such"));
            NbiCodeClientStatistics after = handle(GetClientStatisticsCommander.class, null);
            // Processed grows by 2: the failed removal plus one of the statistics calls; only the
            // removal counts as failed.
            assertEquals("192.0.2.12|2|1", after.getIp() + "|" + (after.getProcessed() - before.getProcessed()) + "|"
                    + (after.getFailed() - before.getFailed()));
        } finally {
            MessageContext.setCurrentMessageContext(null);
        }
    }

    @Test
    void authServiceListsAttributesRolesAndTheOperatorsUsers() throws SQLException {
        // Two operators, one under hotel.root with the role admins and one in office.root, plus
        // two roles, admins and viewers, defined by group reply rows.
        sql("cyberix_auth_service", "INSERT INTO radcheck (username, attribute, op, value) VALUES ('op-hotel', 'Cleartext-Password', ':=', 'a'),"
                + " ('op-office', 'Cleartext-Password', ':=', 'b');"
                + " INSERT INTO radreply (username, attribute, op, value) VALUES ('op-hotel', 'Cyberix-Domain', '+=', 'lobby.hotel.root'),"
                + " ('op-office', 'Cyberix-Domain', '+=', 'office.root');"
                + " INSERT INTO radusergroup (username, groupname, priority) VALUES ('op-hotel', 'admins', 1);"
                + " INSERT INTO radgroupreply (groupname, attribute, op, value) VALUES ('admins', 'Cyberix-Domain', '+=', 'root'),"
                + " ('viewers', 'Cyberix-Domain', '+=', 'root')");
        // Only one attribute group, radius, exists.
        assertEquals("[radius]", Arrays.toString(handle(GetAuthAttrGroupListCmd.class, new NbiRequestImpl()).getResponse().getName()));
        assertTrue(Arrays.stream(handle(GetAuthAttrListCmd.class, new NbiRequestImpl(AUTH_ATTR_GROUP, "radius")).getAttr())
                .anyMatch(a -> a.getName().equals("Cyberix-Domain")));
        // An unknown group is an incorrect request parameter.
        assertEquals(ErrorCode.INCORRECT_REQUEST_PARAM.getCode(),
                handle(GetAuthAttrListCmd.class, new NbiRequestImpl(AUTH_ATTR_GROUP, "nope")).getCode());

        // With two roles, page 1 of size 1 yields viewers, and the total still counts both.
        var roles = handle(GetAuthRoleListFullCmd.class, new NbiRequestImpl(COUNT, 1).appendParam(PAGE, 1));
        assertEquals("2|viewers", roles.getTotalCount() + "|" + Arrays.stream(roles.getRoles()).map(AuthRole::getName)
                .collect(Collectors.joining(",")));
        // The hotel.root operator sees only the user whose domain lies inside it, with admins at
        // priority 1.
        NbiAuthUserArrayResponse users = handle(GetAuthUserListCmd.class, new NbiRequestImpl());
        assertEquals("1|op-hotel|{1=admins}", users.getTotalCount() + "|" + Arrays.stream(users.getUsers()).map(AuthUser::getName)
                .collect(Collectors.joining(",")) + "|" + users.getUsers()[0].getRoles());
        // The password attribute is not exposed in the listed user.
        assertNull(users.getUsers()[0].getAttr("Cleartext-Password"));
        // Ordering by the password column is refused.
        assertEquals(ErrorCode.INCORRECT_ORDER_BY_VALUE.getCode(), handle(GetAuthUserListCmd.class,
                new NbiRequestImpl(org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ORDER_BY, "password")).getCode());
    }

    @Test
    void ssoUsersAreAddedFoundAndDeleted() {
        INbiRequest add = new NbiRequestImpl(USER_NAME, "anna").appendParam(PASSWORD, "pw").appendParam(EMAIL, "anna@example.org")
                .appendParam(org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DESCRIPTION, "front desk");
        assertOk(handle(AddSsoUserCommander.class, add));
        // This handle does not clear the locale, so it is cleared by hand before the request is
        // reused.
        add.setParam(org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.LOCALE, null);
        // Adding the same user again fails.
        assertEquals(ErrorCode.FAILED.getCode(), handle(AddSsoUserCommander.class, add).getCode());
        // Without email and description the add stops at a missing parameter.
        assertEquals(ErrorCode.PARAM_NOT_SPECIFIED.getCode(), handle(AddSsoUserCommander.class,
                new NbiRequestImpl(USER_NAME, "bob").appendParam(PASSWORD, "pw")).getCode());

        // Expires the tokens the SSO server issued, so the lookups below must obtain fresh ones.
        sso.expireTokens();
        NbiSsoUsersResponse byName = handle(GetSsoUserByNameCommander.class, new NbiRequestImpl(USER_NAME, "anna"));
        assertEquals("anna@example.org", NbiParameterArray.toMap(byName.getUsers()[0]).get("email"));
        assertEquals(1, handle(GetSsoUserByEmailCommander.class, new NbiRequestImpl(EMAIL, "anna@example.org")).getUsers().length);
        // The value "desk" is not the user's name but part of the description, yet the search by
        // parameter finds one user.
        assertEquals(1, handle(GetSsoUserByParamCommander.class, new NbiRequestImpl(USER_NAME, "desk")).getUsers().length);

        assertOk(handle(DeleteSsoUserCommander.class, new NbiRequestImpl(USER_NAME, "anna")));
        assertEquals(0, handle(GetSsoUserByNameCommander.class, new NbiRequestImpl(USER_NAME, "anna")).getUsers().length);
        // Deleting an absent user reports it as incorrect.
        assertEquals(ErrorCode.INCORRECT_USER.getCode(), handle(DeleteSsoUserCommander.class, new NbiRequestImpl(USER_NAME, "anna")).getCode());

        // SsoConfig is built from the sso.* properties: the port is the SSO server's and the path
        // is "auth".
        SsoConfig config = northbound.getBean(SsoConfig.class);
        assertEquals("http://127.0.0.1:" + sso.getPort() + "/auth http://127.0.0.1/portal", config.getAuthServerProtocol() + "://"
                + config.getAuthServerAddress() + ":" + config.getAuthServerPort() + "/" + config.getAuthServerPath() + " " + config.getSsoRedirectUri());
    }

    @Test
    void emailIsSentThroughTheNotificationGateway() throws Exception {
        // Port 0 lets GreenMail take a free SMTP port, read back when the gateway is started; the
        // account set below matches the login written to email.conf.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        smtp.setUser("ngw@localhost", "secret");
        // The gateway's database uses the test prefix and is dropped in finally.
        String ngwDb = NbiDatabases.name("ngw");
        int port = NbiDatabases.freePort();
        AutoCloseable ngw = startGateway(smtp.getSmtp().getPort(), port, ngwDb);
        try {
            // Set before the send so the commander reaches the gateway just started on this port.
            System.setProperty("ngw.url", "http://127.0.0.1:" + port);
            assertOk(handle(SendEmailCommander.class, new NbiRequestImpl(EMAIL, "guest@example.org")
                    .appendParam(SUBJECT, "Welcome").appendParam(VALUE, "Your code is 1234")));
            // The first message received is the one just sent; its first body part holds the text.
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("guest@example.org|Welcome|Your code is 1234", mail.getAllRecipients()[0] + "|" + mail.getSubject()
                    + "|" + ((Multipart) mail.getContent()).getBodyPart(0).getContent());
            // An address that does not parse makes the send fail.
            assertEquals(ErrorCode.FAILED.getCode(), handle(SendEmailCommander.class, new NbiRequestImpl(EMAIL, "not an address")
                    .appendParam(VALUE, "x")).getCode());
        } finally {
            // The gateway closes first, then the SMTP server, then the gateway's database is
            // dropped.
            ngw.close();
            smtp.stop();
            NbiDatabases.execute(NbiDatabases.URL, "DROP DATABASE IF EXISTS " + ngwDb);
        }
    }

    /**
     * Starts the notification gateway from its Boot jar (the test dependency) in a class loader of
     * its own over the jar's classes and libraries, which it sees alone. Returns its context.
     */
    private static AutoCloseable startGateway(int smtpPort, int port, String db) throws Exception {
        Path dir = Files.createTempDirectory("nbi-ngw");
        // email.conf points the gateway at the GreenMail server with the account set on it.
        Files.writeString(dir.resolve("email.conf"), "connection { host = 127.0.0.1, port = " + smtpPort
                + ", login = \"ngw@localhost\", password = secret }");
        Path conf = dir.resolve("application.conf");
        // application.conf gives the database URL, the directory holding email.conf, and the name
        // of the outgoing mail config.
        Files.writeString(conf, "database.jdbc.url = \"jdbc:mysql://127.0.0.1:3306/" + db + "\"\n"
                + "gateway.configuration.location = \"" + dir + "\"\nemail.outgoing.config = email.conf\n");
        // Finds the gateway jar on the test class path by its exact file name and throws if it is
        // absent.
        File jar = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(File::new).filter(f -> f.getName().matches("ngw-1\\.0-SNAPSHOT\\.jar")).findFirst().orElseThrow();
        List<URL> urls = new ArrayList<>();
        // Unpacks the Spring Boot layout: an entry under BOOT-INF/lib/ (13 characters) goes to
        // lib/, and anything else under BOOT-INF/ has 17 characters, the length of
        // BOOT-INF/classes/, cut and is placed under classes/; directories and entries outside
        // BOOT-INF/ are skipped.
        try (JarFile boot = new JarFile(jar)) {
            for (JarEntry entry : boot.stream().collect(Collectors.toList())) {
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith("BOOT-INF/")) {
                    continue;
                }
                Path target = dir.resolve(name.startsWith("BOOT-INF/lib/") ? "lib/" + name.substring(13) : "classes/" + name.substring(17));
                Files.createDirectories(target.getParent());
                try (InputStream in = boot.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // Each library jar becomes a class path entry; the classes directory is put in
                // front of them after the loop.
                if (name.startsWith("BOOT-INF/lib/")) {
                    urls.add(target.toUri().toURL());
                }
            }
        }
        urls.add(0, dir.resolve("classes").toUri().toURL());
        // The parent is the platform loader rather than the application loader, so none of the
        // test's own classes or libraries are visible to the gateway.
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Switched for startup because Spring and Tomcat load resources through the context
        // loader; restored in finally.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // Stops the embedded Tomcat from installing its URL stream handler factory, which can
            // be set only once per JVM.
            loader.loadClass("org.apache.catalina.webresources.TomcatURLStreamHandlerFactory").getMethod("disable").invoke(null);
            // Calls SpringApplication.run(NgwServer, args) by reflection; the returned context is
            // closeable, hence the cast.
            AutoCloseable context = (AutoCloseable) loader.loadClass("org.springframework.boot.SpringApplication")
                    .getMethod("run", Class.class, String[].class)
                    .invoke(null, loader.loadClass("org.cyberix.softwlc.notification.NgwServer"), new String[] {
                        "--server.port=" + port, "--config.files=file:" + conf + ",classpath:ngw-defaults.conf"});
            // Closes the context, then the loader, then deletes the temporary files deepest first
            // so each directory is empty when its turn comes.
            return () -> {
                context.close();
                loader.close();
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            };
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
