/*
 * Integration tests that drive the RADIUS user, accounting and TLS certificate commanders through
 * Northbound.handle against the databases NbiDatabases starts, then check each outcome twice: once
 * in the returned response and once by reading the radius tables directly with SQL. The setup
 * seeds three subdomains of hotel.root, a users limit of one on the lobby domain and a tariff ut1,
 * and builds one operator that every request runs as. All tests share one database and one
 * Northbound instance, and each one works on its own user names or domains. Domain columns in the
 * radius tables are stored reversed, so queries wrap names in REVERSE.
 */
package org.cyberix.radius.nbi;

import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ATTR;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ATTR_LIST;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.CATEGORY;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.CERT_VALIDITY_PERIOD;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.CODE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.COUNT;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.FLAG;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.ID;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.IP;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NAS_FILTER;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.NEW_DOMAIN;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.OPER;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PAGE;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PASSWORD;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PASSWORD_DIGIT;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.PASSWORD_LENGTH;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.TIME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.TLS_CRT_DATA;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.USER;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.USERS;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.USER_CATEGORY;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.USER_NAME;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.USER_NAME_COUNT;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.USER_NAME_LENGTH;
import static org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey.VALUE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.commander.user.*;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctSummaryResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeLightRadiusUserResponse;
import org.cyberix.radius.nbi.object.response.userSessions.NbiUserSessionsResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserGItemResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainArray;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserItem;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUsersFlatResponse;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUsersStatCountersResponse;
import org.cyberix.radius.nbi.object.tls.TlsCrtData;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RADIUS user and TLS certificate commanders, run through Northbound.handle on MariaDB.
 */
class UsersCommandersTest {
    /**
     * Singleton service obtained once in startService and shared by all tests; getBean on it also
     * gives direct access to RadiusStorage.
     */
    private static Northbound northbound;
    /**
     * Caller identity for every request, carrying one Cyberix-Domain attribute per domain it may
     * manage (hotel.root and office.root), installed into RequestInfo before each call.
     */
    private static UserDetails operator;
    /**
     * Temporary root whose files and tomcat subdirectories receive the generated .p12 certificates
     * that the TLS tests look for.
     */
    private static Path certificates;

    @BeforeAll
    static void startService() throws Exception {
        // The database name prefix is set only while NbiDatabases.ems is still null, and it is set
        // before NbiDatabases.start() runs.
        if (NbiDatabases.ems == null) {
            System.setProperty("nbi.test.db.prefix", "nbi_users_");
        }
        NbiDatabases.start();
        // Certificate output is sent into a fresh temporary directory, and the script directory is
        // the test resource folder holding create_user_cert.sh; all three properties are set
        // before Northbound.getInstance() is called below.
        certificates = Files.createTempDirectory("nbi-users-certs");
        System.setProperty("tls.cert.files.path", certificates.resolve("files").toString());
        System.setProperty("tls.cert.tomcat.path", certificates.resolve("tomcat").toString());
        System.setProperty("tls.cert.scripts.dir",
                Paths.get(UsersCommandersTest.class.getResource("/scripts/create_user_cert.sh").toURI()).getParent().toString());
        // Domains 1110 to 1112 hang under parent 2; users_limit 1 on lobby.hotel.root lets exactly
        // one user be created there, which the creation test relies on when its second lobby user
        // is refused.
        sql("cyberix_ems", "INSERT INTO DOMAINS (id, parentId, name, fullName) VALUES (1110, 2, 'lobby', 'lobby.hotel.root'),"
                + " (1111, 2, 'rm', 'rm.hotel.root'), (1112, 2, 'list', 'list.hotel.root');"
                + " INSERT INTO DOMAIN_PARAMS (domain_id, param_name, param_value) VALUES (1110, 'users_limit', '1')");
        // Tariff ut1 named Basic, owned by hotel.root; tests pass its code as CODE, and creation
        // copies its name into radstat.tariff_name.
        sql("radius", "INSERT INTO TARIFF (id, tariff_code, tariff_name, domain_name) VALUES (1110, 'ut1', 'Basic', 'hotel.root')");
        List<RadiusAttrObj> list = new ArrayList<>();
        // One attribute per managed domain, all with the operator taken from RadiusOper.OP4.
        for (String domain : new String[] {"hotel.root", "office.root"}) {
            list.add(new RadiusAttrObj(new RadiusAttr("Cyberix-Domain"), RadiusOper.OP4.getOp(), domain));
        }
        operator = new UserDetails("operator", list);
        northbound = Northbound.getInstance();
    }

    /**
     * Installs the operator as the current RequestInfo right before dispatch, so each commander
     * call sees a caller; tests that call RadiusNbiService directly must do the same themselves
     * first.
     */
    private static <T extends IResponse> T handle(Class<? extends ICommander<T>> commander, INbiRequest request) {
        RequestInfo.setCurrent(new RequestInfo(operator));
        return northbound.handle(commander, request);
    }

    /**
     * Runs a statement on the named database, whose full name comes from NbiDatabases.name, so the
     * prefix chosen in setup applies.
     */
    private static void sql(String db, String sql) throws SQLException {
        NbiDatabases.execute(NbiDatabases.URL + NbiDatabases.name(db), sql);
    }

    /**
     * Flattens a result from the radius database into one string: columns joined with "|", rows
     * with ";", and "" when no row matches. For example, two rows (a, 1) and (b, 2) give
     * "a|1;b|2". A SQL NULL comes back from getString as null and is written as the text "null".
     */
    private static String query(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(NbiDatabases.URL + NbiDatabases.name("radius") + "?user=root");
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // JDBC columns are numbered from 1, hence the inclusive upper bound.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
            return String.join(";", rows);
        }
    }

    /** Attributes as the service passes them: name, operator, value triples. */
    private static List<Map<NbiRequestKey, String>> attributes(String... nameOpValues) {
        List<Map<NbiRequestKey, String>> list = new ArrayList<>();
        // Consumes the varargs three at a time, so the count must be a multiple of three or
        // indexing throws. For example, ("Session-Timeout", ":=", "60") yields one map
        // {NAME=Session-Timeout, OPER=:=, VALUE=60}.
        for (int i = 0; i < nameOpValues.length; i += 3) {
            Map<NbiRequestKey, String> attr = new HashMap<>();
            attr.put(NAME, nameOpValues[i]);
            attr.put(OPER, nameOpValues[i + 1]);
            attr.put(VALUE, nameOpValues[i + 2]);
            list.add(attr);
        }
        return list;
    }

    /**
     * Base request naming one user; callers chain further parameters onto it with appendParam.
     */
    private static INbiRequest user(String name, String domain) {
        return new NbiRequestImpl(USER_NAME, name).appendParam(DOMAIN, domain);
    }

    /**
     * Creates a user through the V2 commander with three default attributes: password "pw" plus
     * the name, category hotspot and Operator-SSID == Guest. Any extra triples follow them. Later
     * tests depend on these defaults, for example the SSID search on Guest and the hotspot
     * category counters.
     */
    private static NbiCodeRadiusUserItemSingleResponse create(String name, String domain, String... attrs) {
        return handle(CreateRadiusUserCommanderV2.class, user(name, domain).appendParam(ATTR_LIST, join(attributes(
                "Cleartext-Password", ":=", "pw" + name, "Cyberix-User-Category", ":=", "hotspot", "Operator-SSID", "==", "Guest"),
                attributes(attrs))));
    }

    @SafeVarargs
    private static List<Map<NbiRequestKey, String>> join(List<Map<NbiRequestKey, String>>... lists) {
        List<Map<NbiRequestKey, String>> all = new ArrayList<>();
        Arrays.stream(lists).forEach(all::addAll);
        return all;
    }

    /**
     * Compares against the SUCCESS code and uses the response detail as the failure message, so a
     * failing call shows the service's own reason.
     */
    private static void assertOk(NbiResponse response) {
        assertEquals(ErrorCode.SUCCESS.getCode(), response.getCode(), response.getDetail());
    }

    @Test
    void userIsCreatedWithTariffHashedPasswordAndAttributesWithinTheUsersLimit() throws SQLException {
        NbiCodeRadiusUserItemSingleResponse created = handle(CreateRadiusUserCommanderV2.class, user("anna", "hotel.root")
                .appendParam(CODE, "ut1").appendParam(ATTR_LIST, attributes("Cleartext-Password", ":=", "secret",
                        "Encryption-Type", ":=", "MD5", "Session-Timeout", ":=", "3600", "Operator-Family", "==", "Smith")));
        assertOk(created);
        assertEquals("ut1", created.getResponse().getTariffCode());
        assertEquals("MD5-Password|:=|5ebe2294ecd0e0f08eab7690d2a6ee69", query("SELECT attribute, op, value FROM radcheck"
                + " WHERE username = 'anna'"));
        assertTrue(query("SELECT attribute FROM radreply WHERE username = 'anna'").contains("Session-Timeout"));
        assertEquals("ut1|1|Smith|Basic", query("SELECT u.groupname, u.priority, s.family, s.tariff_name FROM radusergroup u"
                + " JOIN radstat s ON s.username = u.username WHERE u.username = 'anna'"));
        assertEquals(ErrorCode.OBJECT_WITH_NAME_ALREADY_EXISTS.getCode(), create("anna", "hotel.root").getCode());
        assertEquals(ErrorCode.NO_MANDATORY_RADIUS_ATTRIBUTE.getCode(), handle(CreateRadiusUserCommanderV2.class,
                user("nopw", "hotel.root").appendParam(ATTR_LIST, attributes("Session-Timeout", ":=", "1"))).getCode());

        assertOk(create("first", "lobby.hotel.root"));
        assertEquals(ErrorCode.DOMAIN_USERS_LIMIT_EXCEED.getCode(), create("secnd", "lobby.hotel.root").getCode());
    }

    @Test
    void deprecatedCreationIssuesTheCertificateOfTheUser() throws SQLException {
        TlsCrtData tls = new TlsCrtData();
        tls.setPeriod(30);
        tls.setCountry("DE");
        tls.setEmailDomain("example.org");
        assertOk(handle(CreateRadiusUserCommander.class, user("tls1", "hotel.root").appendParam(TLS_CRT_DATA, tls)
                .appendParam(ATTR_LIST, attributes("Cleartext-Password", ":=", "pw1"))));
        assertTrue(new File(certificates.toFile(), "files/tls1_hotel.root.p12").isFile());
        assertTrue(new File(certificates.toFile(), "tomcat/tls1_hotel.root.p12").isFile());
        assertEquals("DE|tls1@example.org", query("SELECT country, email FROM radstat WHERE username = 'tls1'"));
        assertTrue(query("SELECT value FROM radcommon WHERE username = 'tls1' AND attribute = 'TLS-Client-Cert-Serial'")
                .matches("[0-9A-F]+"));
    }

    @Test
    void certificateIsIssuedForAnExistingUserOnly() throws SQLException {
        assertOk(create("tls2", "hotel.root"));
        assertOk(handle(GenerateUserTLSCertificateCommanderV2.class, certificate("tls2", 365)));
        assertTrue(new File(certificates.toFile(), "files/tls2_hotel.root.p12").isFile());
        assertEquals(1, query("SELECT value FROM radcommon WHERE username = 'tls2' AND attribute = 'TLS-Client-Cert-Serial'")
                .split(";").length);
        assertEquals("No such RADIUS user: nobody@hotel.root", handle(GenerateUserTLSCertificateCommanderV2.class,
                certificate("nobody", 365)).getDetail());
        assertEquals("Incorrect certificate period: 0", handle(GenerateUserTLSCertificateCommanderV2.class,
                certificate("tls2", 0)).getDetail());
    }

    /**
     * Certificate request for a user in hotel.root with a fixed .p12 password, office.root as
     * NEW_DOMAIN and the given validity in days.
     */
    private static INbiRequest certificate(String name, int days) {
        return user(name, "hotel.root").appendParam(NEW_DOMAIN, "office.root").appendParam(PASSWORD, "p12pass")
                .appendParam(CERT_VALIDITY_PERIOD, days);
    }

    @Test
    void userIsEditedMovedAndLosesAttributes() throws SQLException {
        assertOk(create("ben", "hotel.root", "Session-Timeout", ":=", "60", "Idle-Timeout", ":=", "30"));
        assertOk(handle(EditRadiusUserCommander.class, user("ben", "hotel.root").appendParam(ATTR_LIST,
                join(attributes("Session-Timeout", ":=", "7200"), List.of(Map.of(NAME, "Idle-Timeout"))))));
        assertEquals("Session-Timeout|7200", query("SELECT attribute, value FROM radreply WHERE username = 'ben'"
                + " AND attribute LIKE '%Timeout'"));

        assertOk(handle(RemoveRadiusUserAttributesCommander.class, user("ben", "hotel.root")
                .appendParam(ATTR_LIST, new String[] {"Session-Timeout"})));
        assertEquals("", query("SELECT value FROM radreply WHERE username = 'ben' AND attribute = 'Session-Timeout'"));

        // Moving the user rewrites the reversed domain in both radcheck and radstat. After the
        // move, looking the user up in hotel.root gives NO_SUCH_RADIUS_USER, and a request with no
        // DOMAIN at all gives INCORRECT_DOMAIN.
        assertOk(handle(EditRadiusUserDomainCommander.class, user("ben", "hotel.root").appendParam(NEW_DOMAIN, "office.root")));
        assertEquals("office.root", query("SELECT DISTINCT REVERSE(domain) FROM radcheck WHERE username = 'ben'"));
        assertEquals("office.root", query("SELECT REVERSE(userdomain) FROM radstat WHERE username = 'ben'"));
        assertEquals(ErrorCode.NO_SUCH_RADIUS_USER.getCode(), handle(EditRadiusUserCommander.class, user("ben", "hotel.root")
                .appendParam(ATTR_LIST, attributes("Session-Timeout", ":=", "1"))).getCode());
        assertEquals(ErrorCode.INCORRECT_DOMAIN.getCode(), handle(EditRadiusUserCommander.class, new NbiRequestImpl(USER_NAME, "ben")
                .appendParam(ATTR_LIST, attributes("Session-Timeout", ":=", "1"))).getCode());
    }

    @Test
    void userIsDeactivatedForeverOrUntilATime() throws SQLException {
        assertOk(create("cora", "hotel.root"));
        RequestInfo.setCurrent(new RequestInfo(operator));
        assertOk(new RadiusNbiService().DeactivateRadiusUser("cora", "hotel.root", true));
        // A permanent deactivation adds a Cyberix-User-Deactivated == true check and sets
        // radstat.deactivated to 1.
        assertEquals("Cyberix-User-Deactivated|==|true|1", query("SELECT c.attribute, c.op, c.value, s.deactivated FROM radcheck c"
                + " JOIN radstat s ON s.username = c.username WHERE c.username = 'cora' AND c.attribute LIKE '%Deactivat%'"));
        RequestInfo.setCurrent(new RequestInfo(operator));
        // The time is given as day.month.year hours:minutes:seconds. Afterwards the %Deactivat%
        // filter returns only one row: the Deactivation-Expires check with operator ">", while
        // radstat.deactivated is back to 0. A time text such as "tomorrow" is rejected with
        // INCORRECT_TIME.
        assertOk(new RadiusNbiService().DeactivateRadiusUserTemporarily("cora", "hotel.root", false, "31.12.2030 23:59:59"));
        assertEquals("Cyberix-User-Deactivation-Expires|>|0", query("SELECT c.attribute, c.op, s.deactivated FROM radcheck c"
                + " JOIN radstat s ON s.username = c.username WHERE c.username = 'cora' AND c.attribute LIKE '%Deactivat%'"));
        assertEquals(ErrorCode.INCORRECT_TIME.getCode(), handle(DeactivateRadiusUserTemporarilyCommander.class,
                user("cora", "hotel.root").appendParam(FLAG, false).appendParam(TIME, "tomorrow")).getCode());
        assertEquals(ErrorCode.NO_SUCH_RADIUS_USER.getCode(), handle(DeactivateRadiusUserCommander.class,
                user("nobody", "hotel.root").appendParam(FLAG, true)).getCode());
    }

    @Test
    void usersAreRemovedOneByOneInGroupsByTariffAndByDomain() throws SQLException {
        for (String name : new String[] {"r1", "r2", "r3", "r4", "r5"}) {
            assertOk(create(name, "rm.hotel.root"));
        }
        assertOk(handle(RemoveRadiusUserCommander.class, user("r1", "rm.hotel.root")));
        assertOk(handle(GroupRemoveRadiusUsersCommander.class, new NbiRequestImpl(USERS, new NbiNameDomainArray(
                new NbiNameDomain[] {new NbiNameDomain("r2", "rm.hotel.root"), new NbiNameDomain("r3", "rm.hotel.root")}))));
        assertOk(handle(AddRadiusUserGroupCommander.class, new NbiRequestImpl(USER, new NbiNameDomain("r4", "rm.hotel.root"))
                .appendParam(CODE, "ut1")));
        assertEquals("r4|ut1", query("SELECT username, groupname FROM radusergroup WHERE userdomain = REVERSE('rm.hotel.root')"));
        // The query after this removal is limited to the rm domain, so it shows only that r5
        // survived there.
        assertOk(handle(RemoveRadiusUserByGroupCommander.class, new NbiRequestImpl(CODE, "ut1")));
        assertEquals("r5", query("SELECT DISTINCT username FROM radcheck WHERE domain = REVERSE('rm.hotel.root')"));
        assertOk(handle(RemoveRadiusUserByDomainCommander.class, new NbiRequestImpl(DOMAIN, "rm.hotel.root")));
        assertEquals("", query("SELECT username FROM radcheck WHERE domain = REVERSE('rm.hotel.root')")
                + query("SELECT username FROM radstat WHERE userdomain = REVERSE('rm.hotel.root')"));
        assertEquals(ErrorCode.NO_SUCH_RADIUS_USER.getCode(), handle(RemoveRadiusUserCommander.class, user("r5", "rm.hotel.root")).getCode());
    }

    @Test
    void usersAreGeneratedWithDigitPasswordsAndTheTariff() throws SQLException {
        NbiCodeRadiusUserGItemResponse response = handle(GenerateRadiusUserCommanderV2.class, new NbiRequestImpl(USER_NAME_COUNT, 3)
                .appendParam(DOMAIN, "office.root").appendParam(USER_NAME_LENGTH, 8).appendParam(PASSWORD_LENGTH, 6)
                .appendParam(PASSWORD_DIGIT, true).appendParam(CODE, "ut1"));
        assertOk(response);
        assertEquals(3, response.getResponse().length);
        for (var item : response.getResponse()) {
            assertTrue(item.getName().matches("[a-z0-9]{8}") && item.getPassword().matches("\\d{6}"), item.getName());
            assertEquals(item.getPassword(), query("SELECT value FROM radcheck WHERE attribute = 'Cleartext-Password'"
                    + " AND username = '" + item.getName() + "'"));
        }
        assertEquals("3", query("SELECT COUNT(*) FROM radusergroup WHERE groupname = 'ut1' AND userdomain = REVERSE('office.root')"));
        assertEquals(ErrorCode.INCORRECT_COUNT_VALUE.getCode(), handle(GenerateRadiusUserCommanderV2.class,
                new NbiRequestImpl(USER_NAME_COUNT, 0).appendParam(DOMAIN, "office.root")).getCode());
    }

    @Test
    void usersAndTheirListsCountersAttributesAndOperatorsAreRetrieved() throws Exception {
        for (String name : new String[] {"l1", "l2", "l3"}) {
            assertOk(create(name, "list.hotel.root", "Session-Timeout", ":=", "60"));
        }
        sql("radius", "UPDATE radstat SET category = 'voucher' WHERE username = 'l3'");
        NbiCodeRadiusUserItemSingleResponse one = handle(RetrieveRadiusUserCommander.class, user("l1", "list.hotel.root"));
        assertOk(one);
        assertTrue(Arrays.stream(one.getResponse().getAttributes().getAttr()).map(NbiAttr::getName).toList()
                .contains("Session-Timeout"));

        // With two users per page, page 2 holds only the third user, l3, while the total count
        // still reports all 3. ATTR_LIST limits the returned attributes, so Session-Timeout comes
        // first.
        NbiCodeRadiusUserItemResponse page = handle(RetrieveRadiusUserListCommander.class, new NbiRequestImpl(DOMAIN, "list.hotel.root")
                .appendParam(COUNT, 2).appendParam(PAGE, 2).appendParam(ATTR_LIST, new String[] {"Session-Timeout"}));
        assertOk(page);
        assertEquals(3, page.getTotalCount());
        assertEquals("l3", page.getResponse()[0].getName());
        assertEquals("Session-Timeout", page.getResponse()[0].getAttributes().getAttr()[0].getName());
        assertOk(handle(RetrieveRadiusUserListCommander.class, new NbiRequestImpl(DOMAIN, "list.hotel.root").appendParam(CODE, "ut1")
                .appendParam(COUNT, 10).appendParam(PAGE, 1)));
        // without a domain filter the storage lists the users of the caller's domains
        assertEquals("l1", northbound.getBean(RadiusStorage.class).getRadiusUsers(new RadiusUser("l1", null), null, operator, null, false)
                .stream().map(RadiusUser::getName).collect(Collectors.joining(",")));

        assertOk(handle(DeactivateRadiusUserCommander.class, user("l2", "list.hotel.root").appendParam(FLAG, true)));
        // Combining FLAG true with an attribute filter that all three users match narrows the
        // result to the one deactivated user, l2, so name, total and page length give "l2/1/1".
        NbiCodeRadiusUserItemResponse blocked = handle(RetrieveRadiusUserListCommander.class, new NbiRequestImpl(DOMAIN,
                "list.hotel.root").appendParam(COUNT, 10).appendParam(PAGE, 1).appendParam(FLAG, true)
                .appendParam(NbiRequestKey.ATTR_FILTER, new NbiAttr("Session-Timeout", ":=", "60")));
        assertEquals("l2/1/1", blocked.getResponse()[0].getName() + "/" + blocked.getTotalCount() + "/"
                + blocked.getResponse().length);

        NbiCodeRadiusUserItemResponse shortInfo = handle(RetrieveRadiusUserShortInfoListCommander.class,
                new NbiRequestImpl(DOMAIN, "list.hotel.root").appendParam(NbiRequestKey.SSID, "Guest"));
        // All three users carry Operator-SSID Guest from create, so the SSID filter returns them
        // all in name order.
        assertEquals("l1,l2,l3", Arrays.stream(shortInfo.getResponse()).map(NbiRadiusUserItem::getName).collect(Collectors.joining(",")));

        // The free search takes field/value parameters; ssid Guest together with username l2
        // matches exactly one user. An empty category array is passed as USER_CATEGORY.
        NbiRadiusUsersFlatResponse byFields = handle(RetrieveRadiusUsersFreeSearchCommander.class, new NbiRequestImpl(DOMAIN,
                "list.hotel.root").appendParam(COUNT, 10).appendParam(NbiRequestKey.START_INDEX, 0).appendParam(USER_CATEGORY,
                new String[0]).appendParam(ATTR_LIST, new NbiParameterArray(new NbiParameter[] {new NbiParameter("ssid", "Guest"),
                new NbiParameter("username", "l2")})));
        assertEquals(1, byFields.getTotalCount());

        NbiRadiusUsersStatCountersResponse counters = handle(RetrieveRadiusUsersStatCountersCommander.class,
                new NbiRequestImpl(DOMAIN, "list.hotel.root").appendParam(USER_CATEGORY, new String[] {"hotspot"}));
        // Only l1 and l2 are still hotspot users, and both were created during this run, so the
        // total and the today counter are both 2.
        assertEquals("2/2", counters.getTotalCount() + "/" + counters.getTodayCount());

        NbiCodeLightRadiusUserResponse last = handle(RetrieveLastRadiusUserListCommander.class, new NbiRequestImpl(DOMAIN,
                "list.hotel.root").appendParam(COUNT, 10).appendParam(PAGE, 1));
        assertEquals("3 list.hotel.root", last.getResponse().length + " " + last.getResponse()[0].getDomain());
        NbiCodeLightRadiusUserResponse vouchers = handle(RetrieveLastRadiusUserListByCategoryCommander.class, new NbiRequestImpl(
                DOMAIN, "list.hotel.root").appendParam(COUNT, 10).appendParam(PAGE, 1).appendParam(CATEGORY, "voucher"));
        // A "+" is appended when more than one entry comes back, so the equality fails unless l3
        // is the only voucher user.
        assertEquals("l3", vouchers.getResponse()[0].getName() + (vouchers.getResponse().length == 1 ? "" : "+"));
        RequestInfo.setCurrent(new RequestInfo(operator));
        NbiCodeLightRadiusUserResponse hotspot = new RadiusNbiService().RetrieveLastRadiusUserListByCategory("list.hotel.root",
                "", 10, 1, "hotspot", 0);
        assertEquals("list.hotel.root", hotspot.getResponse()[0].getDomain());

        // The attribute catalogue offered to callers includes Cleartext-Password but leaves out
        // Cyberix-User-Expires. Asking for the operators of Session-Timeout returns exactly ":="
        // and "=", in that order, and an unknown attribute name is refused.
        NbiCodeEntryDescrResponse attrs = handle(RetrieveRadiusUserAttrListCommander.class, new NbiRequestImpl());
        List<String> names = Arrays.stream(attrs.getResponse()).map(NbiEntryDescr::getEntry).toList();
        assertTrue(names.contains("Cleartext-Password") && !names.contains("Cyberix-User-Expires"), names.toString());
        NbiCodeEntryDescrResponse opers = handle(RetrieveRadiusOperListCommander.class, new NbiRequestImpl(ATTR, "Session-Timeout"));
        assertEquals("[:=, =]", Arrays.stream(opers.getResponse()).map(NbiEntryDescr::getEntry).toList().toString());
        assertEquals(ErrorCode.INCORRECT_RADIUS_ATTRIBUTE_NAME.getCode(),
                handle(RetrieveRadiusOperListCommander.class, new NbiRequestImpl(ATTR, "No-Such")).getCode());
    }

    @Test
    void accountingSessionsAreRetrievedByUserTimeAndAddress() throws SQLException {
        sql("radius", "INSERT INTO radacct (username, domain, nasipaddress, acctstarttime, acctstoptime, acctinputoctets,"
                + " acctoutputoctets, framedipaddress) VALUES ('dave', REVERSE('hotel.root'), '10.0.0.1', '2030-01-01 10:00:00',"
                + " '2030-01-01 11:00:00', 100, 200, '192.168.1.5'), ('dave', REVERSE('hotel.root'), '10.0.0.2',"
                + " '2030-01-02 10:00:00', NULL, 10, 20, '192.168.1.6'), ('erin', REVERSE('office.root'), '10.0.0.1',"
                + " '2030-01-01 10:30:00', NULL, 1, 1, '192.168.1.5')");
        Calendar at = Calendar.getInstance();
        at.set(2030, Calendar.JANUARY, 1, 10, 45, 0);
        NbiCodeAcctResponse open = handle(RetrieveRadiusAcctDataCommander.class, user("dave", "hotel.root").appendParam(TIME, at));
        assertOk(open);
        assertEquals(1, open.getResponse().length);
        assertEquals("10.0.0.1", open.getResponse()[0].getNasIP());

        NbiCodeAcctResponse byIp = handle(RetrieveRadiusUserAcctDataCommander.class, new NbiRequestImpl(IP, "192.168.1.5"));
        assertEquals(2, byIp.getResponse().length);

        NbiCodeAcctSummaryResponse summary = handle(RetrieveRadiusUserAcctDataCommander2.class, user("dave", "hotel.root")
                .appendParam(COUNT, 1).appendParam(PAGE, 1));
        assertOk(summary);
        assertEquals(2, summary.getTotalCount());
        assertEquals("10.0.0.2", summary.getResponse()[0].getNasIP());
        assertEquals(110, summary.getSummary().getInputOctets().intValue());
        NbiCodeAcctSummaryResponse onNas = handle(RetrieveRadiusUserAcctDataCommander2.class, user("dave", "hotel.root")
                .appendParam(COUNT, 10).appendParam(PAGE, 1).appendParam(NAS_FILTER, "10.0.0.1"));
        assertEquals(1, onNas.getTotalCount());

        // Every seeded row gets ssidtype 0 before the sessions call, which filters on the hotspot
        // type.
        sql("radius", "UPDATE radacct SET ssidtype = 0");
        RequestInfo.setCurrent(new RequestInfo(operator));
        NbiUserSessionsResponse sessions = new RadiusNbiService().RetrieveUserSessions("dave", null, null, "2030-01-01",
                "2030-01-03", "hotspot", "ascending", 10, 0, true);
        assertOk(sessions);
        assertEquals(2, sessions.getTotal());
        // In ascending order, the second item is the open Jan 2 session; its missing end time
        // becomes the text "null" when concatenated.
        assertEquals("10.0.0.2 null", sessions.getItems().get(1).getNasIp() + " " + sessions.getItems().get(1).getEndTime());
    }

    @Test
    void activityAndPortalScenarioIndexAreUpdated() throws SQLException {
        assertOk(create("frank", "hotel.root"));
        NbiNameDomain frank = new NbiNameDomain("frank", "hotel.root");
        assertOk(handle(UpdateRadiusUserActivityCmd.class, new NbiRequestImpl(USER, frank)));
        assertEquals("1", query("SELECT COUNT(*) FROM radstat WHERE username = 'frank' AND user_update_date IS NOT NULL"));
        NbiCodeRadiusUserItemSingleResponse moved = handle(UpdateRadiusUserPortalScenarioIndexCommander.class,
                new NbiRequestImpl(USER, frank).appendParam(ID, 2));
        assertOk(moved);
        assertEquals("2", query("SELECT value FROM radreply WHERE username = 'frank' AND attribute = 'Cyberix-User-State'"));
        assertEquals(ErrorCode.NO_SUCH_RADIUS_USER.getCode(), handle(UpdateRadiusUserActivityCmd.class,
                new NbiRequestImpl(USER, new NbiNameDomain("ghost", "hotel.root"))).getCode());
    }
}
