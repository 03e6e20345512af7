/*
 * Stores PCRF URL filters in two MySQL tables: filters holds one row per filter (id, name, domain,
 * access_type), and filter_content holds its items (filter_id, content_type, content). The public
 * methods read one filter with its items, list filters with name and domain matching, sorting and
 * paging plus a total, create or update a filter and replace its items, look up a filter's domain,
 * and delete by name. As a DomainAwareStorage it also finds the filters whose domain matches a
 * given domain and deletes them. Each public method takes its own connection from the pool. Most
 * SQL errors are logged and rethrown as CyberixException with SYSTEM_ERROR, but deleteUrlFilter
 * returns them as a response.
 */
package org.cyberix.radius.nbi.storage.pcrf.filters;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.commander.pcrf.urlFilters.DeleteUrlFilterCmd;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiTypedStringList;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiUrlFilter;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiUrlFilterSimple;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiUrlFilterSimpleArray;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.storage.CyberixStorage;
import org.cyberix.radius.nbi.storage.MySqlStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.softwlc.pcrf.common.filters.CommonUrlUtils;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 *  Хранилище фильтров для PCRF
 */
public class FiltersStorage extends MySqlStorage implements DomainAwareStorage {

    ///**********************************Queries to Data Base*****************************************

    private final String selectAllFilters = "SELECT * FROM filters";
    /**
     * Combined with createFiltersWhere in getUrlFilterList, so the total uses the same conditions
     * and placeholder order as the page query.
     */
    private final String countAllFilters = "SELECT COUNT(*) FROM filters";
    private final String selectFilterByName = "SELECT * FROM filters WHERE name=?";
    private final String selectFilterDomainByName = "SELECT domain FROM filters WHERE name=?";
    private final String selectContentByFilterId = "SELECT * FROM filter_content WHERE filter_id = ?";
    /**
     * The placeholder receives a pattern's source text, so the regular expression is evaluated by
     * MySQL against the domain column.
     */
    private final String selectFiltersByDomainRegexp = "SELECT * FROM filters WHERE domain REGEXP ?";
    private final String deleteFilterByName = "DELETE FROM filters WHERE name=?";
    /**
     * The id of the new row is generated by the database and read back through
     * RETURN_GENERATED_KEYS in setUrlFilter.
     */
    private final String insertFilterPrepared = "INSERT INTO filters(name,domain,access_type) VALUES(?,?,?)";
    /**
     * Keyed by name, not id, so an update always targets the row found by the same name lookup.
     */
    private final String updateFilterPrepared = "UPDATE filters set domain=?, access_type=? WHERE name =?";
    /**
     * When a row collides with a unique key of filter_content, the ON DUPLICATE KEY clause leaves
     * the existing row unchanged and raises no error, so repeated items in one request do not fail
     * the insert.
     */
    private final String insertFilterContentPrepared = "INSERT INTO filter_content(filter_id, content_type, content) VALUES(?,?,?) ON DUPLICATE KEY UPDATE content = content";
    /**
     * Clears every item of one filter; insertFilterContents runs it before writing the new set,
     * which makes saving a replacement rather than a merge.
     */
    private final String deleteFilterContentById ="DELETE FROM filter_content WHERE filter_id =?";
    //**********************************************************************************************

    public FiltersStorage() {
    }

    /**
     * Returns one label per filter whose domain matches, e.g. UrlFilter name='f1'. The labels come
     * out sorted by filter name because the names come from a TreeSet, and the list is empty when
     * nothing matches.
     */
    @Override
    public List<String> getDomainDependentObjects(final String domain) throws CyberixException {
        final List<String> dependent = new ArrayList<>();
        for (String filter : checkDomainNameUsed(domain)) {
            dependent.add("UrlFilter name='" + filter + "'");
        }
        return dependent;
    }

    /**
     * Returns the names of filters whose domain column matches the pattern built from the given
     * domain. The names are sorted and deduplicated by the TreeSet, and the set is empty when no
     * row matches.
     */
    private Set<String> checkDomainNameUsed(final String domain) throws CyberixException {

        final Set<String> filterNames = new TreeSet<>();
        // The domain is passed as a one-element list with a dot prepended;
        // DomainUtils.domainsToRegexp decides what the resulting pattern matches.
        final Pattern domainRegexpPattern = DomainUtils.domainsToRegexp(Collections.singletonList("." + domain));
        ResultSet resultSet;

        try (Connection connection = getConnectionPool().getConnection()) {
            try (PreparedStatement selectRegexp = connection.prepareStatement(selectFiltersByDomainRegexp)) {
                // String.valueOf on a Pattern yields its source string, so the regex is sent as
                // text and run by MySQL, not by Java.
                selectRegexp.setString(1, String.valueOf(domainRegexpPattern));

                try (ResultSet rs = selectRegexp.executeQuery()) {
                    resultSet = rs;
                    while (resultSet.next()) {
                        filterNames.add(resultSet.getString(JsonMsgLabel.name.name()));
                    }

                }
            }
        } catch (SQLException e) {
            // The SQL text and driver message are logged before the error is rethrown with the
            // generic SYSTEM_ERROR code.
            Log.db.error(() -> "Error while select by query %s ,\n%s".formatted(selectFiltersByDomainRegexp, e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
        return filterNames;
    }

    /**
     * Removes exactly the filters that the same name query reports in getDomainDependentObjects.
     */
    @Override
    public void deleteDomainDependencies(final String domainName) throws CyberixException {

        // The names are collected before any deletion. Each filter is then removed through the
        // DeleteUrlFilterCmd handler, one request per name, and every response is passed to
        // CyberixStorage.checkResponse.
        for (String nameOfFilter : checkDomainNameUsed(domainName)) {
            final INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, nameOfFilter);

            final NbiResponse response = Northbound.getInstance().handle(DeleteUrlFilterCmd.class, request, true);

            CyberixStorage.checkResponse(response);
        }
    }
    ///************************************Get url filters by name****************************************

    /**
     * Получение определенного фильтра по его имени
     * @param name - имя фильтра
     * @return - фильтр, найденный по его имени
     * @throws CyberixException
     */
    public ErrorCodeWith<NbiUrlFilter> getUrlFilter(String name) throws CyberixException {

        // Aliases the current result set; the filter's id is read through it once a row is found.
        ResultSet resultSetOne;
        try (Connection connection = getConnectionPool().getConnection()) {
            try (PreparedStatement selectUrlFilter = connection.prepareStatement(selectFilterByName)) {
                try (PreparedStatement selectContent = connection.prepareStatement(selectContentByFilterId)) {

                    selectUrlFilter.setString(1, name);
                    try (ResultSet resultSet = selectUrlFilter.executeQuery()) {
                        resultSetOne = resultSet;

                        // Only the first row for the name is used. A missing filter is reported as
                        // a NO_SUCH_URL_FILTER response wrapped in ErrorCodeWith, not as an
                        // exception.
                        if (resultSet.next()) {
                            //если нашли фильтр
                            final NbiUrlFilter nbiUrlFilter = new NbiUrlFilter();

                            nbiUrlFilter.setName(resultSet.getString(JsonMsgLabel.name.name()));
                            nbiUrlFilter.setDomain(resultSet.getString(JsonMsgLabel.domain.name()));
                            nbiUrlFilter.setAccessType(resultSet.getString("access_type"));

                            // The id of the found filter row, read as a string, is bound to the
                            // filter_id placeholder of the content query.
                            selectContent.setString(1, resultSetOne.getString("id"));

                            final ResultSet contentResultSet = selectContent.executeQuery();
                            final ArrayList<NbiTypedStringList> list = new ArrayList<>();

                            // Each content row becomes its own NbiTypedStringList holding one
                            // string. A filter with three url rows therefore yields three entries
                            // of type urls, each with one element, rather than one grouped list.
                            while (contentResultSet.next()) {
                                NbiTypedStringList typedList = fromDBObject(contentResultSet);
                                list.add(typedList);
                            }
                            // A filter without content rows gets a zero-length array, not null.
                            NbiTypedStringList[] array = new NbiTypedStringList[list.size()];
                            list.toArray(array);
                            nbiUrlFilter.setList(array);

                            return new ErrorCodeWith<>(nbiUrlFilter);

                        } else {
                            return new ErrorCodeWith<>(new NbiResponse(ErrorCode.NO_SUCH_URL_FILTER));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // The log line carries only the driver message; the caller receives SYSTEM_ERROR.
            Log.db.error(() -> "Error while getting url filters,\n%s".formatted(e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Converts one filter_content row. The stored content_type must name a FilterContentType
     * constant; otherwise Optional.orElseThrow throws NoSuchElementException, which the
     * SQLException handlers do not catch.
     */
    private NbiTypedStringList fromDBObject(ResultSet filterContentRs) throws SQLException {

        FilterContentType contentType = FilterContentType.findByName(filterContentRs.getString("content_type")).orElseThrow();

        final NbiTypedStringList nbiList = new NbiTypedStringList();
        nbiList.setType(contentType.name());

        String content = filterContentRs.getString(JsonMsgLabel.content.name());

        switch (contentType) {
            case urls: {
                // Url items are stored as written and passed through CommonUrlUtils.humanize only
                // when they are read back; the other types are returned verbatim.
                nbiList.setStr(new String[]{CommonUrlUtils.humanize(content)});
                break;
            }
            case regexps: case ipmasks: case tcpipmasks: {
                nbiList.setStr(new String[]{ content });
                break;
            }
        }
        return nbiList;
    }
    ///********************************Get Url filter list******************************************

    /**
     * Получение списка URL фильтров
     * @return - список фильтров и их общее количество
     * @throws CyberixException
     */
    public CyberixPair<NbiUrlFilterSimpleArray, Integer> getUrlFilterList(
            String nameFilter,
            Collection<String> domains,
            Integer limit,
            Integer offset,
            String sortColumn,
            int sortType
    ) throws CyberixException {

        // The page query and the count query share createFiltersWhere, so both expect the same
        // placeholders in the same order. domains must not be null, because isEmpty is called on
        // it unconditionally.
        String buffer = buildGetUrlFilterListQuery(nameFilter, domains, limit, offset, sortColumn, sortType);
        String countQuery = countAllFilters + createFiltersWhere(nameFilter, domains);

        Log.db.debug("Get url list query: %s", buffer);

        final LinkedHashMap<String, NbiUrlFilterSimple> result = new LinkedHashMap<>();
        int total = 0;

        try (Connection connection = getConnectionPool().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(buffer);
                 PreparedStatement statementForCount = connection.prepareStatement(countQuery);) {
                // Placeholders are bound in clause order: the name first, then the domains. With a
                // name and domains, the name goes to 1 and the domains to 2; with no name, the
                // domains go to 1.
                int index = 1;
                if (!(nameFilter == null || nameFilter.trim().isEmpty())) {
                    // For name "abc" the bound pattern is ^(.*)abc(.*)$, so any name containing
                    // abc matches. The name is inserted as regex text, so "a.c" also matches
                    // "abc".
                    statementForCount.setString(index, nameFilterPattern(nameFilter, true));
                    statement.setString(index++, nameFilterPattern(nameFilter, true));
                }
                if (!domains.isEmpty()) {
                    // All domains are folded into one pattern, so a single placeholder covers the
                    // whole collection.
                    statement.setString(index, String.valueOf(DomainUtils.domainsToRegexp(domains)));
                    statementForCount.setString(index, String.valueOf(DomainUtils.domainsToRegexp(domains)));
                }
                // The total counts the filters matching the name and domain arguments,
                // independent of the limit and offset arguments.
                ResultSet totalRS = statementForCount.executeQuery();
                // COUNT(*) returns exactly one row, so total is set whenever the query succeeds,
                // and is 0 when nothing matches.
                if (totalRS.next()) {
                    total = totalRS.getInt(1);
                }
                ResultSet resultSet = statement.executeQuery();
                // GROUP BY f.id yields one row per filter, in the query's ORDER BY order.
                while (resultSet.next()) {

                    final NbiUrlFilterSimple nbiUrlFilterSimple = new NbiUrlFilterSimple();
                    nbiUrlFilterSimple.setDomain(resultSet.getString(JsonMsgLabel.domain.name()));
                    nbiUrlFilterSimple.setName(resultSet.getString(JsonMsgLabel.name.name()));
                    nbiUrlFilterSimple.setType(resultSet.getString("access_type"));
                    // list_size is the alias computed in buildGetUrlFilterListQuery: the number of
                    // content rows of the filter.
                    nbiUrlFilterSimple.setListSize(resultSet.getLong("list_size"));

                    // LinkedHashMap keeps insertion order, so the array below follows the
                    // database's sort order.
                    result.put(nbiUrlFilterSimple.getName(), nbiUrlFilterSimple);
                }

            }

        } catch (SQLException e) {
            Log.db.error(() -> "Error while getting url filter list,\n%s".formatted(e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }

        NbiUrlFilterSimple[] nbiUrlFiltersSimpleArray = new NbiUrlFilterSimple[result.size()];
        result.values().toArray(nbiUrlFiltersSimpleArray);

        // The total can exceed the page size. With 25 matching filters, limit 10 and offset 20,
        // the array holds 5 filters and the total is 25.
        return new CyberixPair<>(new NbiUrlFilterSimpleArray(nbiUrlFiltersSimpleArray), total);
    }

    /**
     * Example: name "abc", one domain, orderBy "name", orderType 1, limit 10, offset null gives
     * ... LEFT JOIN filter_content fc on f.id=fc.filter_id WHERE 1=1 AND name REGEXP ? AND domain
     * REGEXP ? GROUP BY f.id ORDER BY `name` ASC LIMIT 10 OFFSET 0.
     */
    private static String buildGetUrlFilterListQuery(String name,
                                                Collection<String> domains,
                                                Integer limit,
                                                Integer offset,
                                                String orderBy,
                                                int orderType) {

        // GROUP BY f.id collapses the joined content rows to one row per filter, and list_size is
        // the number of joined content rows in that group.
        StringBuilder sb = new StringBuilder("SELECT f.*, COUNT(fc.filter_id) AS list_size FROM filters f ")
                .append("LEFT JOIN filter_content fc on f.id=fc.filter_id")
                .append(createFiltersWhere(name, domains)).append(" ");

        // Filters with no content rows still appear through the LEFT JOIN. COUNT over fc.filter_id
        // skips the NULLs there, so their list_size is 0.
        sb.append("GROUP BY f.id ");
        // The sort column is inserted as a backtick-quoted identifier rather than bound, since
        // placeholders cannot stand for identifiers.
        sb.append("ORDER BY ").append(quoteOrderColumn(orderBy)).append(" ");
        // Only orderType 1 sorts ascending; any other value, such as 0 or -1, sorts descending.
        sb.append((orderType == 1) ? "ASC" : "DESC").append(" ");

        // A null or non-positive limit returns all matching rows and ignores offset. With a limit,
        // a null offset becomes 0.
        if(limit != null && limit > 0) {
            sb.append("LIMIT ").append(limit).append(" ");
            sb.append("OFFSET ").append((offset != null) ? offset : 0);
        }
        return sb.toString();
    }
    /**
     * Trims the name, splits it on dots and backtick-quotes each part, doubling any backtick
     * inside. "f.name" becomes `f`.`name` and na`me becomes `na``me`. The -1 split limit keeps
     * empty parts, so "a." becomes `a`.``.
     */
    private static String quoteOrderColumn(String column) {
        if (column == null) {
            // Null yields ORDER BY NULL, a constant ordering, which leaves MySQL's row order
            // unspecified.
            return "NULL";
        }
        String[] parts = column.trim().split("\\.", -1);
        StringBuilder quoted = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                quoted.append('.');
            }
            quoted.append('`').append(parts[i].replace("`", "``")).append('`');
        }
        return quoted.toString();
    }

    private static String nameFilterPattern(String nameFilter, boolean useRegexp) {
        // With useRegexp, "abc" becomes ^(.*)abc(.*)$; without it, ^abc$. Compiling checks the
        // syntax first, so a name that is not a valid regex throws the unchecked
        // PatternSyntaxException.
        Pattern p = Pattern.compile("^" + (useRegexp ? "(.*)" : "") + nameFilter + (useRegexp ? "(.*)" : "") + "$");
        return p.pattern();
    }

    /**
     * Returns the name condition with its placeholder for a non-blank name, or an empty string for
     * a null or blank one.
     */
    private static String createNameFilter(String nameFilter, boolean useRegexp){

        StringBuilder stringBuilder = new StringBuilder();

        if(!(nameFilter == null || nameFilter.trim().isEmpty())) {

            // Compiling the pattern here makes an invalid name fail with PatternSyntaxException
            // while the clause is being built, before any query runs.
            nameFilterPattern(nameFilter, useRegexp);
            return stringBuilder.append("name REGEXP ?").toString();

        } else {
            return "";
        }
    }

    /** The WHERE clause of the list and of its total: the name and the domains, where given. */
    private static String createFiltersWhere(String name, Collection<String> domains) {
        // WHERE 1=1 lets each condition be appended with AND. With no name and no domains, the
        // clause matches every row. The name condition must stay before the domain condition to
        // match the binding order in getUrlFilterList.
        return " WHERE 1=1" + ((name == null || name.trim().isEmpty()) ? "" : " AND " + createNameFilter(name, true))
                + (domains.isEmpty() ? "" : " AND " + createDomainsFilter(domains));
    }

    /**
     * Emits a single placeholder for the whole collection, because the caller binds one pattern
     * built from all the domains.
     */
    private static String createDomainsFilter(Collection<String> domains){

        StringBuilder stringBuilder = new StringBuilder();
        if (domains.isEmpty()) return "";

        return stringBuilder.append("domain REGEXP ?").toString();
    }

    ///***********************************Set url filters**********************************************

    /**
     * Добавление фильтра с занесением его в таблицу filters, а его содержимое в таблицу filter_content
     * Если фильтр был найден- выполняется метод update
     * @param filter - дополнительная обболчка для фильтра
     * @return - ответ о состоянии добавления фильтра
     * @throws CyberixException
     */
    public NbiResponse setUrlFilter(final NbiUrlFilter filter) throws CyberixException {

        try (Connection connection = getConnectionPool().getConnection()) {

            try (PreparedStatement findFiltersByName = connection.prepareStatement(selectFilterByName)) {
                try (PreparedStatement insertFilterPrepared = connection.prepareStatement(this.insertFilterPrepared, Statement.RETURN_GENERATED_KEYS)) {

                    findFiltersByName.setString(1, filter.getName());
                    ResultSet findFiltersByNameRS = findFiltersByName.executeQuery();

                    // An existing name means update. The header row is changed by name, and the
                    // items are replaced under the id already stored.
                    if (findFiltersByNameRS.next()) {
                        int id = findFiltersByNameRS.getInt("id");

                        PreparedStatement updateFilterPrepared = connection.prepareStatement(this.updateFilterPrepared);
                        updateFilterPrepared.setString(1, filter.getDomain());
                        updateFilterPrepared.setString(2, filter.getAccessType());
                        updateFilterPrepared.setString(3, filter.getName());

                        updateFilterPrepared.executeUpdate();

                        // Item replacement runs after the header update, on the same connection.
                        insertFilterContents(id, filter, connection);
                        updateFilterPrepared.close();

                        return new NbiResponse();
                    } else {
                        insertFilterPrepared.setString(1, filter.getName());
                        insertFilterPrepared.setString(2, filter.getDomain());
                        insertFilterPrepared.setString(3, filter.getAccessType());

                        insertFilterPrepared.executeUpdate();

                        // The generated key is the new filter's id. If no key is returned, the
                        // item step is skipped and success is still returned below.
                        ResultSet generatedKeys = insertFilterPrepared.getGeneratedKeys();
                        if (generatedKeys.next()) {
                            insertFilterContents(generatedKeys.getInt(1), filter, connection);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Log.db.error(() -> "Error while inserting url filter,\n%s".formatted(e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
        // Reached after a fresh insert; both branches report success with a default NbiResponse.
        return new NbiResponse();
    }

    /**
     * Внесение содержимое фильтров в таблицу filter_content
     * @param filterId - id фильтра
     * @param filter - обертка фильтра для содержимого
     * @param connection - соединение с базой
     * @throws CyberixException
     */
    private void insertFilterContents(int filterId, final NbiUrlFilter filter, Connection connection) throws CyberixException {

        try {
            try(PreparedStatement insertFilterContentPrepared = connection.prepareStatement(this.insertFilterContentPrepared)) {

                // The first pass validates every item of every non-null list before anything is
                // deleted. An invalid item therefore throws while the stored items are still
                // untouched. An unknown type name throws NoSuchElementException.
                for (NbiTypedStringList listByType : filter.getList()) {
                    if (listByType != null) {
                        for (String content : listByType.getStr()) {
                            validateContentDependingOnType(content, FilterContentType.findByName(listByType.getType()).orElseThrow());
                        }
                    }
                }

                // Deleting every old item before inserting makes the stored set equal the request.
                // A request whose lists are all empty removes all items.
                deleteFilterContentsBeforeInserting(filterId, connection);

                for (NbiTypedStringList filterContentListByType : filter.getList()) {
                    if (filterContentListByType != null) {
                        for (String content : filterContentListByType.getStr()) {
                            FilterContentType filterContentType = FilterContentType.findByName(filterContentListByType.getType()).orElseThrow();
                            // Validation runs again on the same item; by this point the first pass
                            // has already accepted it.
                            validateContentDependingOnType(content, filterContentType);

                            insertFilterContentPrepared.setInt(1, filterId);
                            insertFilterContentPrepared.setString(2, filterContentType.name());
                            // The raw text is stored, not the CommonUrlUtils.normalize result,
                            // which serves only as a validity check.
                            insertFilterContentPrepared.setString(3, content);

                            // A duplicate item within one request is absorbed by the ON DUPLICATE
                            // KEY clause of the insert.
                            insertFilterContentPrepared.execute();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Log.db.error(() -> "Error while inserting url filter contents,\n%s".formatted(e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Удаляет все записи о содержимом фильтра в таблице filter_content перед тем,
     * как произвести вставку новых данных о содержимом фильтра с данным id
     * @param filterId - id фильтра
     * @param connection - соединение с базой
     * @throws CyberixException
     */
    private void deleteFilterContentsBeforeInserting(int filterId, Connection connection) throws CyberixException {
        try (PreparedStatement deleteFilterContentById = connection.prepareStatement(this.deleteFilterContentById)){
            deleteFilterContentById.setInt(1, filterId);
            deleteFilterContentById.executeUpdate();

        } catch (SQLException e) {
            Log.db.error(() -> "Error while deleting url filter contents,\n%s".formatted(e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Валидация данных контента фильтра
     * @param content - содержимое фильтра
     * @param contentType - тип содержимого
     * @throws CyberixException
     */
    private void validateContentDependingOnType(String content, FilterContentType contentType) throws CyberixException {

        switch (contentType) {
            case urls: {
                try {
                    // The java.net.URL constructor rejects text without a known protocol, e.g.
                    // host/path without a scheme, and that becomes INCORRECT_URL.
                    new URL(content);
                    final String normalUrl = CommonUrlUtils.normalize(content);
                    // CommonUrlUtils.normalize must also accept the text; a null result is
                    // reported with the same INCORRECT_URL code.
                    if (normalUrl == null) {
                        throw CyberixException.localized(ErrorCode.INCORRECT_URL, content);
                    }
                } catch (MalformedURLException e) {
                    throw CyberixException.localized(ErrorCode.INCORRECT_URL, content);
                }
                break;
            }
            case regexps: {
                // A regexp item must be non-null, start with ^, contain only ASCII characters and
                // compile in Java. "^abc" passes, "abc" is rejected for the missing anchor, and
                // "^[" fails to compile.
                if (content == null || !content.startsWith("^") || nonASCIICharsPresent(content)) {
                    throw CyberixException.localized(ErrorCode.INCORRECT_PATTERN, content);
                } else {
                    try {
                        Pattern.compile(content);
                    } catch (PatternSyntaxException pe) {
                        Log.l.error(String.format("Malformed pattern: %s", content), pe);
                        throw CyberixException.localized(ErrorCode.INCORRECT_PATTERN, content);
                    }
                }
                break;
            }
            case ipmasks:
            case tcpipmasks: {
                // Either a plain IPv4 address or an IPv4 mask, as checked by CommonUrlUtils, is
                // accepted for both mask types.
                if (!(CommonUrlUtils.checkIPv4(content) || CommonUrlUtils.checkIPv4Mask(content))) {
                    throw CyberixException.localized(ErrorCode.INCORRECT_IP_MASK, content);
                }
                break;
            }
        }
    }

    private boolean nonASCIICharsPresent(final String value) {
        // \P{ASCII} matches any character outside 0 to 127, so find returns true as soon as one
        // appears, e.g. for "^café".
        final Pattern nonASCII = Pattern.compile("\\P{ASCII}");
        final Matcher matcher = nonASCII.matcher(value);
        return matcher.find();
    }

    ///***********************************Further supplementary methods********************************

    /**
     * Возвращает значение домена внутри таблицы filters по имени фильтра
     * @param nameFilter - имя фильтра
     * @return - домен фильтра или пустая строка, если фильтр не найден
     * @throws CyberixException
     */
    public String getUlrFilterDomainByName(String nameFilter) throws CyberixException {
        try (Connection connection = getConnectionPool().getConnection()) {
            try (PreparedStatement getDomainStatement = connection.prepareStatement(selectFilterDomainByName)) {
                getDomainStatement.setString(1, nameFilter);
                ResultSet resultSet = getDomainStatement.executeQuery();
                if (resultSet.next()) {
                    return resultSet.getString("domain");
                } else {
                    return "";
                }
            }
        } catch (SQLException e) {
            Log.db.error(() -> "Error while getting domain by filter name,\n%s".formatted(e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    ///*******************************************Delete url filter************************************
    /**
     * метод для удаления фильтра по его имени
     * @param name - имя фильтра
     * @return - ответ о состоянии удаления
     * @throws CyberixException
     */
    public NbiResponse deleteUrlFilter(String name) throws CyberixException {
        try (Connection connection = getConnectionPool().getConnection()) {
            try (PreparedStatement findByName = connection.prepareStatement(selectFilterByName)) {
                try (PreparedStatement deleteByName = connection.prepareStatement(deleteFilterByName)) {

                    findByName.setString(1, name);
                    // Stays null when the name is not found, or when the stored domain is NULL. In
                    // both cases the domain check is skipped and the DELETE runs; for a missing
                    // name it removes nothing, and success is still returned.
                    String domainStr = null;

                    ResultSet resultSet = findByName.executeQuery();
                    if (resultSet.next()) {
                        domainStr = resultSet.getString("domain");
                    }

                    if (domainStr != null) {
                        // Checks the current request's user against the filter's domain. Any
                        // non-SUCCESS result is returned as it stands, and nothing is deleted.
                        DomainR r = DomainUtils.checkDomainR(domainStr, RequestInfo.getCurrent().getUserDetails(), false, false);
                        if(r.getResponse().getCode() != ErrorCode.SUCCESS.getCode()){
                            return r.getResponse();
                        }
                    }

                    deleteByName.setString(1, name);
                    deleteByName.execute();

                } catch (SQLException e) {
                    // Here SQL errors are returned as a SYSTEM_ERROR response without being
                    // logged, unlike the other methods, which throw CyberixException.
                    return new NbiResponse(ErrorCode.SYSTEM_ERROR);
                }
            } catch (SQLException e) {
                return new NbiResponse(ErrorCode.SYSTEM_ERROR);
            }
        } catch (SQLException e) {
            return new NbiResponse(ErrorCode.SYSTEM_ERROR);
        }
        // Reached after the DELETE, whether or not a row matched.
        return new NbiResponse();
    }
}
