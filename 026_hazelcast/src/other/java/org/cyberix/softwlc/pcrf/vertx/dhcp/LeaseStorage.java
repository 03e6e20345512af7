/*
 * Keeps DHCP leases in the Mongo leases collection, one document per ip and vrf pair, and serves
 * lookups over them. Each insertOrUpdate records the MAC in an in-memory cache and issues an
 * upsert while counting upserts still in flight. Callers check isQueueFull after inserting and
 * register a drain handler, which runs once the count falls far enough. findLease answers from the
 * cache when it can and otherwise queries Mongo, while getLeases pages through every stored lease.
 * The counter and handler set have no synchronization, so calls and callbacks must stay on one
 * Vert.x context.
 */
package org.cyberix.softwlc.pcrf.vertx.dhcp;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.mongo.FindOptions;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.ext.mongo.UpdateOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.mongo.PcrfCollection;
import org.cyberix.softwlc.pcrf.tools.LruCache;
import org.cyberix.softwlc.pcrf.vertx.dhcp.bean.Lease;

/**
 * Класс для работы с бд архива хранения дхцп-лизов
 */
public class LeaseStorage {
    
    /**
     * With upsert enabled, the replace inserts a new document when no document matches the ip and
     * vrf query.
     */
    private static final UpdateOptions OPTION_UPSERT = new UpdateOptions().setUpsert(true);

    /**
     * Cache capacity of 10240 entries, passed to LruCache.
     */
    private static final int CACHE_SIZE = 10 * 1024;

    /**
     * At 100 in-flight upserts the queue counts as full, and drain handlers fire once the count
     * drops below 50.
     */
    private static final int MAX_QUEUE_SIZE = 100;

    private final Logger logger;

    private final MongoClient mongo;

    /**
     * Maps the ip plus vrf key to the MAC only; lookupCache rebuilds a Lease from it.
     */
    private final LruCache<String, String> cache;

    /**
     * A set, so a client that registers the same handler on every frame while the queue is full is
     * stored only once.
     */
    private final Set<Handler<Void>> drainHandlers;

    /**
     * Raised for each issued upsert and lowered in its callback, whether the write succeeded or
     * failed.
     */
    private int pendingRequests;

    /**
     * Конструктор
     *
     * @param vertx инстанс Vert.x
     * @param config конфигурация приложения
     */
    public LeaseStorage (Vertx vertx, JsonObject config) {

        JsonObject mongoConfig = config.getJsonObject("mongo.pcrf", PcrfConst.MONGO_PCRF_DEFAULT);
        logger = LoggerFactory.getLogger(LeaseStorage.class);
        // Shared client under the name "mongo.pcrf", so instances created with that name reuse one
        // pool.
        mongo = MongoClient.createShared(vertx, mongoConfig, "mongo.pcrf");
        cache = new LruCache<>(CACHE_SIZE);
        drainHandlers = new HashSet<>();
    }

    private static String getCacheKey (String ip, String vrf) {
        return ip + "." + vrf;
    }

    public boolean isQueueFull() {
        return pendingRequests >= MAX_QUEUE_SIZE;
    }

    public void drainHandler (Handler<Void> handler){
        drainHandlers.add(handler);
    }

    public void removeDrainHandler (Handler<Void> handler) {
        drainHandlers.remove(handler);
    }

    /**
     * Записать в базу новый или обновить сущетсвующий лиз
     *
     * @param lease лиз
     */
    public void insertOrUpdate (Lease lease) {

        // The cache is written before the save completes, so findLease returns the new MAC at
        // once, even if the save later fails.
        cache.put(getCacheKey(lease.getIp(), lease.getVrf()), lease.getMac());

        JsonObject query = new JsonObject()
                .put(Lease.KEY_IP, lease.getIp())
                .put(Lease.KEY_VRF, lease.getVrf());

        // The whole document is replaced by lease.toJson, so only mac, ip and vrf are kept.
        mongo.replaceDocumentsWithOptions(PcrfCollection.leases.name(), query, lease.toJson(), OPTION_UPSERT, event -> {
            if (event.failed()) {
                logger.error("Failed to save lease", event.cause());
            }
            notifyRequestProcessed();
        });
        pendingRequests++;
    }

    /**
     * Example: at 50 pending, one completion lowers the count to 49, below 50, so every registered
     * handler is called once.
     */
    private void notifyRequestProcessed(){

        pendingRequests--;
        // resume paused clients once the queue is below half of its limit
        if (pendingRequests < (MAX_QUEUE_SIZE >> 1)){
            drainHandlers.forEach(handler -> handler.handle(null));
            // Clearing makes each registration one-shot; a client that fills the queue again must
            // register again.
            drainHandlers.clear();
        }
    }

    /**
     * Найти запись по ip и логической сети
     *
     * @param ip ip
     * @param vrf логическая сеть
     * @param resultHandler хэндлер с результатом
     */
    public void findLease (String ip, String vrf, Handler<Lease> resultHandler) {

        // Checked before the cache lookup, so a null handler fails on hits and misses alike.
        Objects.requireNonNull(resultHandler, "resultHandler must not be null");

        // A cache hit calls the handler before findLease returns, while a miss calls it later from
        // the Mongo callback.
        Lease cached = lookupCache(ip, vrf);
        if (cached != null) {
            resultHandler.handle(cached);
            return;
        }

        JsonObject query = new JsonObject()
                .put(Lease.KEY_IP, ip)
                .put(Lease.KEY_VRF, vrf);

        // resultHandler gets null when nothing matches or the query fails, otherwise
        // the first match. Results are not put into the cache.
        mongo.find(PcrfCollection.leases.name(), query, event -> {
            if (event.succeeded()) {
                List<JsonObject> findResult = event.result();
                Lease result;
                if (findResult.isEmpty()) {
                    result = null;
                } else {
                    result = new Lease(findResult.get(0));
                }
                resultHandler.handle(result);
            } else {
                logger.error("Failed to find lease", event.cause());
                resultHandler.handle(null);
            }
        });

    }

    /**
     * Получить список записей с применением ограничений по количеству записей
     *
     * @param limit лимит записей
     * @param offset оффсет записей
     * @param resultHandler хэндлер с результатом
     */
    public void getLeases(int limit, int offset, Handler<AsyncResult<List<Lease>>> resultHandler) {

        // Limit and offset map to Mongo limit and skip over an empty query that matches all
        // leases, with no sort set.
        FindOptions options = new FindOptions().setLimit(limit).setSkip(offset);

        mongo.findWithOptions(PcrfCollection.leases.name(), new JsonObject(), options, ar -> {
            if (ar.succeeded()) {
                List<Lease> result = ar.result().stream()
                        .map(Lease::new)
                        .collect(Collectors.toList());

                resultHandler.handle(Future.succeededFuture(result));
            } else {
                resultHandler.handle(Future.failedFuture(ar.cause()));
            }
        });
    }

    private Lease lookupCache (String ip, String vrf) {

        String cacheKey = getCacheKey(ip, vrf);
        String cachedMac = cache.get(cacheKey);

        if (cachedMac == null) {
            return null;
        }
        // The cached MAC passes through MacUtils.normalize again in the Lease constructor.
        return new Lease(cachedMac, ip, vrf);
    }
}
