/*
 * Static helpers over the EMS tables CYBERIX_MAIN_TREE, CYBERIX_OBJ_PROP and DOMAINS. One group
 * finds a node's Domain property, and can climb the parent chain in CYBERIX_MAIN_TREE until a node
 * with a Domain is found. Another follows EsrDomain links from domain to domain, keeping a set of
 * visited domains, then asks the EmsTreeStorage singleton for ESR objects and falls back to the
 * parent domain from DomainTools. Each lookup comes in a Handler form and a Promise form that
 * share the private parent and validation steps. The rest are Single-returning insert and clear
 * helpers and a generic AP lookup; no state is shared except the logger.
 */
package org.cyberix.softwlc.pcrf.common.utils

import io.reactivex.Maybe
import io.reactivex.Single
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.ext.sql.ResultSet
import io.vertx.reactivex.ext.sql.SQLConnection
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.tools.DomainTools
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.pools.ems.EmsTreeStorage
import org.intellij.lang.annotations.Language

/**
 * Контроллер для работы с дбшкой и массивами из нее
 */
class EmsTreeStorageToolsVersion2 {

    /**
     * Everything lives in the companion object, so callers use these as static functions without
     * creating an instance.
     */
    companion object {

        /**
         * Логгер
         */
        private val logger: Logger = LogManager.getLogger(EmsTreeStorageToolsVersion2::class.java)

        /**
         * Result of getEsrDomain: the last domain reached in the EsrDomain chain, plus every
         * domain visited on the way there.
         */
        data class HopsPack(val domain: String, val hops: HashSet<String>)

        /**
         * Only a non-null, non-empty Domain value counts as a domain. With limit 1, a node that
         * has several such rows yields just one of them.
         */
        @Language("SQL")
        private val DOMAIN_SQL = """
            select evalue from CYBERIX_OBJ_PROP where pid=? AND ename='Domain'
            AND (evalue IS NOT NULL AND evalue<>'') limit 1
        """

        /**
         * Returns the EsrDomain of every object whose Domain equals the parameter. The WHERE test
         * on e.evalue drops the rows that the left join did not match, so it acts like an inner
         * join. Callers read only the first row.
         */
        @Language("Sql")
        private val ESR_DOMAIN_SQL: String = """
            select e.evalue from CYBERIX_OBJ_PROP d
            left join CYBERIX_OBJ_PROP e
            on e.pid = d.pid and e.ename = 'EsrDomain'
            where d.ename = 'Domain' and d.evalue = ? and e.evalue IS NOT NULL AND e.evalue<>''
            """

        /**
         * Returns the pid column of the node's tree row. This is the step used to climb one level
         * toward the root.
         */
        @Language("Sql")
        private val PARENT_SQL: String = "select pid from CYBERIX_MAIN_TREE where id=? limit 1"

        /**
         * SQL Запрос на вставку значения в таблицу объектов EMS
         */
        @Language("Sql")
        private val INSERT_MAIN: String = """
            insert into CYBERIX_MAIN_TREE (pid, ename, etype, esubtype) values (?, ?, ?, ?)
            """

        /**
         * The delete has no WHERE, so it empties the whole table. The constant is public, so other
         * code can run it directly.
         */
        @Language("Sql")
        val CLEAR_MAIN: String = """delete from CYBERIX_MAIN_TREE"""

        /**
         * SQL Запрос на вставку значения в таблицу свойств объектов EMS
         */
        @Language("Sql")
        private val INSERT_PROP: String = """
            insert into CYBERIX_OBJ_PROP (pid, ename, evalue, elabel, etype, evisible)
            values (?, ?, ?, ename, 'STR_255', 1)
            """

        @Language("Sql")
        val CLEAR_PROP: String = """delete from CYBERIX_OBJ_PROP"""

        /**
         * SQL Запрос на вставку значения в таблицу доменов
         */
        @Language("Sql")
        private val INSERT_DOMAIN: String = """
            insert into DOMAINS (parentId, name) values (?, ?)
            """

        @Language("Sql")
        val CLEAR_DOMAIN: String = """delete from DOMAINS"""

        /**
         * SQL Запрос на получение базовой абоненьской политики для порта OLT
         */
        @Language("Sql")
        private val GET_GENERICAP_SQL: String = """
            select emt.id,
                   max(if(eop.ename = 'AdslCircuitId', eop.evalue, NULL)) as AdslCircuitId, 
                   max(if(eop.ename = 'AdslRemoteId', eop.evalue, NULL)) as AdslRemoteId
            from CYBERIX_MAIN_TREE as emt 
            join CYBERIX_OBJ_PROP as eop 
            on emt.id = eop.pid
            group by emt.id
            having AdslCircuitId = ? AND  AdslRemoteId = ?;
            """

        /**
         * Resolves a node's Domain. If the node has none and recursive is true, it climbs parent
         * by parent through getParent and parentHandler. Example: node 7 has no Domain, and its
         * parent 4 has "x.y"; the handler gets "x.y". The handler gets null when recursive is
         * false or a node has no parent row. It gets a failure when the climb reaches an id of 1
         * or below without finding a domain, or when a query fails.
         */
        fun getDomain(node: Int, recursive: Boolean, conn: SQLConnection, domainHandler: Handler<AsyncResult<String?>>) {
            val domainParam = JsonArray()
                .add(node)
            logger.debug("Query Object domain '${DOMAIN_SQL}' with params ${domainParam}")
            // The Single is subscribed right away, and the outcome is passed to the handler in a
            // callback rather than returned.
            conn.rxQueryWithParams(DOMAIN_SQL, domainParam).subscribe({ res ->
                if (validateSet(res)) {
                    gotDomain(res, domainHandler)
                } else if (recursive) {
                    // The parent query runs on the same connection. parentHandler then calls
                    // getDomain again with recursive=true, so each level adds one more query.
                    getParent(node, conn) { parentRes ->
                        parentHandler(parentRes, conn, domainHandler)
                    }
                } else {
                    domainHandler.handle(Future.succeededFuture(null))
                }
            }, { err ->
                logger.error(err)
                domainHandler.handle(Future.failedFuture(err))
            })
        }

        /**
         * Same walk as getDomain, but the result goes to a Promise. The recursion goes through
         * parentHandlerRx and keeps using this Promise form.
         */
        fun getDomainRx(node: Int, recursive: Boolean, conn: SQLConnection, domainPromise: Promise<String?>) {
            val domainParam = JsonArray()
                .add(node)
            logger.debug("Query Object domain '${DOMAIN_SQL}' with params ${domainParam}")
            conn.rxQueryWithParams(DOMAIN_SQL, domainParam).subscribe({ res ->
                if (validateSet(res)) {
                    gotDomainRx(res, domainPromise)
                } else if (recursive) {
                    getParent(node, conn) { parentRes ->
                        parentHandlerRx(parentRes, conn, domainPromise)
                    }
                } else {
                    domainPromise.complete(null)
                }
            }, { err ->
                logger.error(err)
                domainPromise.fail(err)
            })
        }

        /**
         * Its body is the same as getDomain. The recursion goes through parentHandler, which calls
         * getDomain rather than this method.
         */
        fun getDomainReactiveX(node: Int, recursive: Boolean, conn: SQLConnection, domainHandler: Handler<AsyncResult<String?>>) {
            val domainParam = JsonArray()
                .add(node)
            logger.debug("Query Object domain '${DOMAIN_SQL}' with params ${domainParam}")
            conn.rxQueryWithParams(DOMAIN_SQL, domainParam).subscribe({ res ->
                if (validateSet(res)) {
                    gotDomain(res, domainHandler)
                } else if (recursive) {
                    getParent(node, conn) { parentRes ->
                        parentHandler(parentRes, conn, domainHandler)
                    }
                } else {
                    domainHandler.handle(Future.succeededFuture(null))
                }
            }, { err ->
                logger.error(err)
                domainHandler.handle(Future.failedFuture(err))
            })
        }

        /**
         * True only when at least one row came back. Callers rely on this before reading
         * results[0].
         */
        private fun validateSet(res: ResultSet?): Boolean {
            return (res != null && res.results != null && res.results.isNotEmpty())
        }

        private fun gotDomainRx(res: ResultSet, domainFuture: Promise<String?>) {
            logger.debug("results with domain = ${res.results}")
            // Reads the first column of the first row. DOMAIN_SQL limits the result to one row, so
            // there is no other row to choose from.
            val domain = res.results[0].getString(0)
            logger.debug("Domain found '${domain}'. Continue!")
            domainFuture.complete(domain)
        }

        private fun gotDomain(res: ResultSet, domainHandler: Handler<AsyncResult<String?>>) {
            logger.debug("results with domain = ${res.results}")
            val domain = res.results[0].getString(0)
            logger.debug("Domain found '${domain}'. Continue!")
            domainHandler.handle(Future.succeededFuture(domain))
        }

        private fun parentHandlerRx(parentRes: AsyncResult<Int?>, conn: SQLConnection, domainFuture: Promise<String?>) {
            if (parentRes.succeeded()) {
                if (parentRes.result() != null) {
                    // Climbing continues with recursive=true, starting from the parent id just
                    // found.
                    getDomainRx(parentRes.result()!!, true, conn, domainFuture)
                } else {
                    // There is no parent row for the node, so the walk ends with no domain instead
                    // of an error.
                    domainFuture.complete(null)
                }
            } else {
                logger.error(parentRes.cause())
                domainFuture.fail(parentRes.cause())
            }
        }

        private fun parentHandler(parentRes: AsyncResult<Int?>, conn: SQLConnection, domainHandler: Handler<AsyncResult<String?>>) {
            if (parentRes.succeeded()) {
                if (parentRes.result() != null) {
                    // Recursion goes back into getDomain, so the same handler gets the final
                    // domain from whatever level supplies it.
                    getDomain(parentRes.result()!!, true, conn, domainHandler)
                } else {
                    domainHandler.handle(Future.succeededFuture(null))
                }
            } else {
                logger.error(parentRes.cause())
                domainHandler.handle(Future.failedFuture(parentRes.cause()))
            }
        }

        private fun getParent(childNode: Int, conn: SQLConnection, parentHandler: Handler<AsyncResult<Int?>>) {
            // Ids of 1 and below are treated as having no parent. The message becomes a failed
            // future, which parentHandler passes on to the domain handler as a failure.
            if (childNode <= 1) {
                val error = "No parent available for ID '${childNode}'. Reject!"
                parentHandler.handle(Future.failedFuture(error))
            } else {
                ifNotRoot(childNode, conn, parentHandler)
            }
        }

        private fun ifNotRoot(childNode: Int, conn: SQLConnection, parentHandler: Handler<AsyncResult<Int?>>) {
            val parentParam = JsonArray().add(childNode)
            logger.debug("Query '${PARENT_SQL}' with params ${parentParam}")
            // A query error goes to the handler as a failure without being logged here.
            // parentHandler logs it later.
            conn.rxQueryWithParams(PARENT_SQL, parentParam).subscribe({ res ->
                subscribeParent(res, childNode, parentHandler)
            }, { err ->
                parentHandler.handle(Future.failedFuture(err))
            })
        }

        private fun subscribeParent(res: ResultSet, childNode: Int, parentHandler: Handler<AsyncResult<Int?>>) {
            if (validateSet(res)) {
                logger.debug("results with node id = ${res.results}")
                // getInteger gives null if the pid column is NULL. That null reaches
                // parentHandler, which then ends the walk with a null domain.
                val node = res.results[0].getInteger(0)
                parentHandler.handle(Future.succeededFuture(node))
            } else {
                logger.debug("No parent available for ID '${childNode}'.")
                parentHandler.handle(Future.succeededFuture(null))
            }
        }

        /**
         * Проходит по цепочке ``EsrDomain``, пока не встретится уже посещённый
         * домен или домен без ``EsrDomain``
         */
        fun getEsrDomain(domain: String, hops: HashSet<String>, conn: SQLConnection, domainHandler: Handler<AsyncResult<HopsPack>>) {
            // The domain is passed as the single bind value for ESR_DOMAIN_SQL.
            val domainParam = JsonArray().add(domain)
            // Builds a new set from the current domain plus the caller's hops. Each level gets its
            // own copy, and the caller's set is not changed.
            val localHops = hashSetOf(domain)
            localHops.addAll(hops)
            logger.debug("Query Object EsrDomain '${ESR_DOMAIN_SQL}' with params ${domainParam}")
            conn.rxQueryWithParams(ESR_DOMAIN_SQL, domainParam).flatMap { res ->
                if (!validateSet(res) || localHops.contains(res.results[0].getString(0))) {
                    Single.just("")
                } else {
                    Single.just(res.results[0].getString(0))
                }
            }.subscribe({ found ->
                if (found.isNotEmpty()) {
                    // A new EsrDomain was found, so it is resolved again with the visited set
                    // built up so far.
                    getEsrDomain(found, localHops, conn, domainHandler)
                } else {
                    // The current domain is the end of the chain. Its hops go back so callers can
                    // carry them into later lookups.
                    domainHandler.handle(Future.succeededFuture(HopsPack(domain, localHops)))
                }
            }, { err ->
                logger.error(err)
                domainHandler.handle(Future.failedFuture(err))
            })
        }

        /**
         * Resolves the domain through the EsrDomain chain, then takes the ESR objects for the
         * domain it reached from EmsTreeStorage. If that list is empty, it moves to DomainTools'
         * parent domain and starts again. The hops set is carried along, so a domain visited
         * earlier is not followed again as an EsrDomain. It ends with the first non-empty list, or
         * with an empty list when no parent domain is left.
         */
        fun getEsrForDomain(domain: String, hops: HashSet<String>, conn: SQLConnection, esrHandler: Handler<AsyncResult<List<EsrObj>?>>) {
            logger.debug("getEsrForDomain ${domain}")
            val localHops = hashSetOf(domain)
            localHops.addAll(hops)
            getEsrDomain(domain, localHops, conn) {
                if (it.succeeded()) {
                    val esrDomain = it.result()
                    // The list comes from the in-memory EmsTreeStorage singleton and is not read
                    // from the database. It is looked up by the resolved domain, not the one
                    // given.
                    val list = EmsTreeStorage.getInstance().getEsrByDomainOnly(esrDomain.domain)
                    if (list.isNotEmpty()) {
                        esrHandler.handle(Future.succeededFuture(list))
                    } else {
                        // A null parent domain means the top was reached, so the search finishes
                        // with an empty list rather than a failure.
                        val parentDomain = DomainTools.getParentDomain(esrDomain.domain)
                        if (parentDomain != null) {
                            getEsrForDomain(parentDomain, esrDomain.hops, conn, esrHandler)
                        } else {
                            esrHandler.handle(Future.succeededFuture(emptyList()))
                        }
                    }
                } else {
                    logger.error(it.cause())
                    esrHandler.handle(Future.failedFuture(it.cause()))
                }
            }
        }

        /**
         * Promise form of getEsrForDomain with the same steps. It recurses into itself, so the
         * same Promise is completed once at whatever level finds a result.
         */
        fun rxGetEsrForDomain(domain: String, hops: HashSet<String>, conn: SQLConnection, promise: Promise<List<EsrObj>?>) {
            logger.debug("rxGetEsrForDomain $domain")
            val localHops = hashSetOf(domain)
            localHops.addAll(hops)
            getEsrDomain(domain, localHops, conn) {
                if (it.succeeded()) {
                    val esrDomain = it.result()
                    val list = EmsTreeStorage.getInstance().getEsrByDomainOnly(esrDomain.domain)
                    if (list.isNotEmpty()) {
                        promise.complete(list)
                    } else {
                        val parentDomain = DomainTools.getParentDomain(esrDomain.domain)
                        if (parentDomain != null) {
                            // Each fallback level carries the hops from the previous EsrDomain
                            // walk into the next one.
                            rxGetEsrForDomain(parentDomain, esrDomain.hops, conn, promise)
                        } else {
                            promise.complete(emptyList())
                        }
                    }
                } else {
                    logger.error(it.cause())
                    promise.fail(it.cause())
                }
            }
        }

        /**
         * Вставка домена в базовую таблицу ``DOMAINS``
         *
         * @param parent
         * Идентификатор родительского домена
         * @param name
         * Имя вставляемого домена
         * @param conn
         * Объект подключения к БД
         * @return
         * Загуша с идентификатором вставленного домена
         */
        fun insertDomain(parent: Int, name: String, conn: SQLConnection): Single<Int?> {
            // Bind order parent then name matches the (parentId, name) columns of INSERT_DOMAIN.
            val pars = JsonArray().add(parent).add(name)
            // The result is the first generated key of the inserted row. It is null when the
            // driver returned no keys.
            return conn.rxUpdateWithParams(INSERT_DOMAIN, pars).flatMap { result ->
                Single.just(result.keys?.getInteger(0))
            }
        }

        /**
         * Отчистка базовой таблицы доменов ``DOMAINS``
         *
         * @param conn
         * Объект подключения к БД
         * @return
         * Заглушка c количеством удаленных записей
         */
        fun clearDomain(conn: SQLConnection): Single<Int> {
            // updated is the number of rows deleted. This is every row in DOMAINS, because the
            // statement has no WHERE.
            return conn.rxUpdate(CLEAR_DOMAIN).flatMap { result ->
                Single.just(result.updated)
            }
        }

        /**
         * Вставка объекта или группы в таблицу ``CYBERIX_MAIN_TREE``
         *
         * @param pid
         * Идентификатор родительской группы
         * @param ename
         * Название вставляемого объекта или группы
         * @param etype
         * Псевдо тип вставляемого объекта
         * @param esubtype
         * Пост-фикс псевдо типа вставляемого объекта
         * @param conn
         * Объект подключения к БД
         * @return
         * Заглушка с идентификатором вставленного объекта или группы
         */
        fun insertMain(pid: Int, ename: String, etype: String, esubtype: String, conn: SQLConnection): Single<Int?> {
            // Bind order matches the column list (pid, ename, etype, esubtype) of INSERT_MAIN.
            val pars = JsonArray().add(pid).add(ename).add(etype).add(esubtype)
            // Returns the generated id of the new tree row. Callers can pass that id as pid when
            // inserting children or properties.
            return conn.rxUpdateWithParams(INSERT_MAIN, pars).flatMap { result ->
                Single.just(result.keys?.getInteger(0))
            }
        }

        /**
         * Отчистка базовой таблицы объектов и групп ``CYBERIX_MAIN_TREE``
         *
         * @param conn
         * Объект подключения к БД
         * @return
         * Заглушка c количеством удаленных записей
         */
        fun clearMain(conn: SQLConnection): Single<Int> {
            return conn.rxUpdate(CLEAR_MAIN).flatMap { result ->
                Single.just(result.updated)
            }
        }

        /**
         * Вставка свойства объекта или группы в таблицу ``CYBERIX_OBJ_PROP``
         *
         * @param pid
         * Идентификатор родительского объекта или группы
         * @param ename
         * Название вставляемого свойства
         * @param evalue
         * Значение вставляемого свойства
         * @param conn
         * Объект подключения к БД
         * @return
         * Заглушка c количеством вставленных записей
         */
        fun insertProp(pid: Int, ename: String, evalue: String, conn: SQLConnection): Single<Int> {
            // Only pid, ename and evalue are bound. The SQL itself copies ename into elabel and
            // sets etype 'STR_255' and evisible 1.
            val pars = JsonArray().add(pid).add(ename).add(evalue)
            return conn.rxUpdateWithParams(INSERT_PROP, pars).flatMap { result ->
                Single.just(result.updated)
            }
        }

        /**
         * Отчистка базовой таблицы свойств объектов и групп ``CYBERIX_OBJ_PROP``
         *
         * @param conn
         * Объект подключения к БД
         * @return
         * Заглушка c количеством удаленных записей
         */
        fun clearProp(conn: SQLConnection): Single<Int> {
            // The count is the number of property rows removed, which is all of them.
            return conn.rxUpdate(CLEAR_PROP).flatMap { result ->
                Single.just(result.updated)
            }
        }

        /**
         * Поиск базовой абоненьской политики порта PON OLT
         * по ``AdslRemoteId`` и ``AdslCircuitId``
         *
         * @param conn
         * Объект подключения к БД
         * @param circuitId
         * Значение ``AdslCircuitId``
         * @param remoteId
         * Значение ``AdslRemoteId``
         *
         * @return
         * Заглушка c идентификатором базовой абоненьской политики (``0``, если не найдена)
         */
        fun getGenericAp(conn: SQLConnection, circuitId: String, remoteId: String): Single<Int> {
            // Circuit id first, then remote id, matching the order of the placeholders in the
            // HAVING clause.
            val pars = JsonArray().add(circuitId).add(remoteId)
            // The query gives a Maybe holding the first matching row. When nothing matches,
            // switchIfEmpty supplies a row holding just null, so getInteger(0) is null and the
            // result is 0. Example: no port has this circuit/remote pair, so the result is 0. A
            // match with id 42 gives 42.
            return conn.rxQuerySingleWithParams(GET_GENERICAP_SQL, pars)
                .switchIfEmpty(Maybe.just(JsonArray().addNull()))
                .flatMapSingle { Single.just(it.getInteger(0) ?: 0) }
        }
    }
}
