/*
 * Deploys the server's Vert.x verticles at startup and reports one combined result. initVerticles
 * is the only public entry. It builds common deployment options that carry the whole config, then
 * starts seven deployment groups back to back without waiting between them. Each group returns a
 * Future that completes when its own deployments finish. Metrics objects created with the manager
 * are shared by the verticles built for the default group, and the shaperCachedDeploy field
 * carries the ShaperCached deployment from deployShapers into that group's result. The group
 * futures are joined with Future.all and exposed as an Rx Single observed on a blocking scheduler.
 */
package org.cyberix.softwlc.pcrf.server

import io.reactivex.Flowable
import io.reactivex.Single
import io.vertx.core.CompositeFuture
import io.vertx.core.DeploymentOptions
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.ThreadingModel
import io.vertx.core.Verticle
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.RxHelper
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.Vertx

import java.util.function.Supplier

import net.jradius.packet.attribute.AttributeFactory

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.vertx.apps.AppsVerticle
import org.cyberix.softwlc.pcrf.vertx.filters.FiltersVerticle
import org.cyberix.softwlc.pcrf.vertx.metrics.CheckUserLimitationMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.KafkaMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.metrics.ProcessAuthUserSessionMetrics
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.CheckCronBrasVerticle
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.CheckCronUsersApVerticle
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.TimeVerticle
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.RadiusNbiVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.RadiusRuleEngine
import org.cyberix.softwlc.pcrf.vertx.radius.codec.DatagramCodec
import org.cyberix.softwlc.pcrf.vertx.radius.codec.RadiusPacketCodec
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AcctDbStoreVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AcctDbStoreVerticleCmd
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AcctDbStoreVerticleLocal
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AcctVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.AuthVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.BrasCoaExecutorVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.CloseSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.FreeradiusVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.OttVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.ProxyVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.UpdateQuotaVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka.McDonaldsVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthRadInteraction
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthRadInteractionImpl
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthValidateImpl
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthValidation
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthVerticleCmd
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.RadiusRuleInter
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.AccountDisconnectVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.CheckUserLimitationVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.DisconnectOtherSessionsVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.OpenSessionVerticleLocal
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.ProcessAcctLoginUserSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.ProcessAuthUserSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.ProcessGetUserSessionListVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.StartAndAuthUserSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.UpdateSessionVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners.EntryAddedListenerVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners.EntryExpiredListenerVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners.EntryUpdatedListenerVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82.GenericAPRegistrarVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.tools.RadAcctBuildQueryImpl
import org.cyberix.softwlc.pcrf.vertx.script.verticle.ScriptRequestVerticle
import org.cyberix.softwlc.pcrf.vertx.service.ServiceAcctVerticle
import org.cyberix.softwlc.pcrf.vertx.service.ServiceStorageVerticle
import org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle.ServiceRequestVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperCached
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperCommandVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperRadiusVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.SubnetsVerticle
import org.cyberix.softwlc.pcrf.vertx.trap.TrapVerticle
import org.cyberix.softwlc.pcrf.vertx.web.PcrfRestfulVerticle

/**
 * Holds the reactive Vertx handle used for every deployment, and the config that every deployment
 * carries, either as is or as a copy. clusterNodeId is passed only to ProxyVerticle instances.
 */
class ManagerVerticles(private val vertx: Vertx,
                       private val config: JsonObject,
                       private val clusterNodeId: String) {

    private val logger: Logger = LogManager.getLogger(ManagerVerticles::class.java)
    /**
     * Each metrics object is created once per manager from the registry returned by
     * PcrfMeterRegistries.get(). It is handed to every verticle built here that needs it, so those
     * verticles report into the same meters.
     */
    private val checkUserLimitationMetrics = CheckUserLimitationMetrics(PcrfMeterRegistries.get())
    /**
     * Shared by three verticles: ProcessAuthUserSessionVerticle,
     * ProcessAcctLoginUserSessionVerticle and StartAndAuthUserSessionVerticle.
     */
    private val mysqlTariffStorageMetrics = MySqlTariffStorageMetrics(PcrfMeterRegistries.get())
    private val processAuthUserSessionMetrics = ProcessAuthUserSessionMetrics(PcrfMeterRegistries.get())
    private val macAuthMetrics: MacAuthMetrics = MacAuthMetrics(PcrfMeterRegistries.get())
    private val kafkaMetrics = KafkaMetrics(PcrfMeterRegistries.get())
    /**
     * Starts as an already succeeded future so that the default group's composite can always
     * include it. deployShapers replaces it with the real ShaperCached deployment before
     * initDefaultVerticles reads it to build that composite.
     */
    private var shaperCachedDeploy: Future<String> = Future.succeededFuture()

    /**
     * Only builds instances and deploys nothing. The validator and a fresh RadiusRuleEngine are
     * wired into one MacAuthRadInteractionImpl, and both returned verticles share the metrics
     * passed in.
     */
    private fun deployMacAuthVerticle(metrics: MacAuthMetrics): Array<AbstractVerticle> {
        val validator: MacAuthValidation = MacAuthValidateImpl()
        val radiusRuleEngine: RadiusRuleInter = RadiusRuleEngine()
        val radInteraction: MacAuthRadInteraction = MacAuthRadInteractionImpl(radiusRuleEngine, metrics)

        val macAuthVerticle = MacAuthVerticle(validator, radInteraction, metrics)
        val macAuthVerticleCmd = MacAuthVerticleCmd(metrics)
        return arrayOf(macAuthVerticle, macAuthVerticleCmd)
    }


    /**
     * Deploys one AcctVerticle per entry in acct.ports, using PcrfConst.ACCT_PORTS_LIST_DEFAULT
     * when the key is absent. It completes when all of them have deployed, or fails on the first
     * failure. An empty port array gives an empty composite, which succeeds at once with no
     * accounting verticle.
     */
    private fun formAccountingInstance(options: DeploymentOptions): Future<Unit> {
        val promise = Promise.promise<Unit>()
        val acctPorts: JsonArray = config.getJsonArray("acct.ports", PcrfConst.ACCT_PORTS_LIST_DEFAULT)

        // one accounting verticle per configured port
        val futures = acctPorts.map {
            val future = Promise.promise<String>()
            // The config is copied so each deployment gets its own port without changing the
            // shared config. For example, acct.ports [1813, 1823] yields two deployments, which
            // see acct.verticle.instance.port 1813 and 1823 respectively.
            val configPerInstance = config.copy()
                    .put("acct.verticle.instance.port", it)


            // DeploymentOptions(options) copies the common options, so only this deployment's
            // config is replaced. Deploying by class name lets Vert.x create the instance.
            val opts = DeploymentOptions(options).setConfig(configPerInstance)
            vertx.deployVerticle(AcctVerticle::class.java.name, opts, future)
            future.future()
        }.toList()

        Future.all(futures).onComplete({ logger.debug("Init accounting verticles complete"); promise.complete() },
                { logger.error("Init accounting verticles failed", it); promise.fail(it) })
        return promise.future()
    }

    /**
     * Only constructs the verticle with its query builder; it is deployed later as part of the
     * default group.
     */
    private fun deployAcctDbStoreVerticle(): AbstractVerticle {
        val radAcctBuildQuery = RadAcctBuildQueryImpl()
        return AcctDbStoreVerticle(radAcctBuildQuery)

    }

    private fun deployShapers(options: DeploymentOptions): Array<AbstractVerticle> {
        val shaperCommon = ShaperCached()
        // The shared ShaperCached is deployed first, and its result is joined into the default
        // group's composite. The two verticles returned below hold the same instance and are deployed later
        // with the default group.
        val shaperCachedPromise = Promise.promise<String>()
        vertx.deployVerticle(shaperCommon, options, shaperCachedPromise)
        shaperCachedDeploy = shaperCachedPromise.future()

        val commandShaper = ShaperCommandVerticle(shaperCommon)
        val radiusShaper = ShaperRadiusVerticle(shaperCommon)

        return arrayOf(commandShaper, radiusShaper)
    }




    /**
     * Only constructs the two verticles with the shared metrics; their deployment happens in
     * initDefaultVerticles.
     */
    private fun deployUserAndCmdVerticle(): Array<AbstractVerticle> {
        val processAuthUserSessionVerticle = ProcessAuthUserSessionVerticle(processAuthUserSessionMetrics, mysqlTariffStorageMetrics)
        val checkUserLimitationVerticle = CheckUserLimitationVerticle(checkUserLimitationMetrics)

        return arrayOf(processAuthUserSessionVerticle, checkUserLimitationVerticle)
    }


    /**
     * Collects verticle instances into one list and deploys each with the common options. It
     * completes once all of them, and the ShaperCached deployment, have succeeded. Because these
     * are ready-made instances, Vert.x accepts only a single instance per deployment, which the
     * common options satisfy.
     */
    private fun initDefaultVerticles(options: DeploymentOptions): Future<Unit> {
        val promise = Promise.promise<Unit>()
        val verticles: ArrayList<Any> = ArrayList()

        verticles.add(AuthVerticle())
        verticles.addAll(deployMacAuthVerticle(macAuthMetrics))
        verticles.add(OttVerticle())
        verticles.add(deployAcctDbStoreVerticle())
        verticles.add(AcctDbStoreVerticleCmd())
        verticles.add(AcctDbStoreVerticleLocal())
        verticles.add(CloseSessionVerticle())
        verticles.add(UpdateQuotaVerticle())
        verticles.add(ServiceStorageVerticle())
        verticles.add(ServiceRequestVerticle())
        verticles.add(ServiceAcctVerticle())
        verticles.add(ScriptRequestVerticle())
        verticles.add(SubnetsVerticle())
        verticles.add(AppsVerticle())
        // Must run before the Flowable below, because it starts the ShaperCached deployment and
        // sets shaperCachedDeploy, which is joined into this group's composite.
        verticles.addAll(deployShapers(options))
        verticles.add(PcrfRestfulVerticle())
        verticles.add(TrapVerticle())
        verticles.add(EntryExpiredListenerVerticle())
        verticles.add(EntryAddedListenerVerticle())
        verticles.add(EntryUpdatedListenerVerticle())
        verticles.addAll(deployUserAndCmdVerticle())
        verticles.add(ProcessAcctLoginUserSessionVerticle(mysqlTariffStorageMetrics))
        verticles.add(OpenSessionVerticleLocal())
        verticles.add(StartAndAuthUserSessionVerticle(mysqlTariffStorageMetrics))
        verticles.add(AccountDisconnectVerticle())
        verticles.add(DisconnectOtherSessionsVerticle())
        verticles.add(ProcessGetUserSessionListVerticle())
        verticles.add(UpdateSessionVerticle())
        verticles.add(TimeVerticle())
        verticles.add(McDonaldsVerticle(kafkaMetrics))
        verticles.add(CheckCronBrasVerticle())


        // Deployments are started in list order as the Flowable emits, without waiting for one
        // another, and toList gathers their futures. The cast targets
        // io.vertx.core.AbstractVerticle, which the reactive AbstractVerticle extends.
        Flowable.fromIterable(verticles).map {
            val forDeployPromise = Promise.promise<String>()
            vertx.deployVerticle(it as io.vertx.core.AbstractVerticle, options, forDeployPromise)
            forDeployPromise.future()
        }.toList()
                .map({ Future.all(it + shaperCachedDeploy) })
                .subscribe({
                    // A successful Rx pipeline only means every deployment was started; the real
                    // outcome comes from this composite, which also includes shaperCachedDeploy.
                    // The second subscribe handler catches exceptions raised while building the
                    // list, such as a failing cast or a throwing deployVerticle call.
                    it.onComplete({ logger.debug("Init default verticles complete"); promise.complete() },
                            { logger.error("Init default verticles failed", it); promise.fail(it) })
                }, { logger.error("Init default verticles subscribe failed", it); promise.fail(it) })

        return promise.future()
    }


    /**
     * Loads the JRadius attribute dictionary and registers the packet and datagram codecs on the
     * event bus. It then deploys ProxyVerticle and FreeradiusVerticle, completing when both
     * deployments succeed or failing on the first failure.
     */
    private fun deployRadius(options: DeploymentOptions): Future<Unit> {
        val promise = Promise.promise<Unit>()

        //Enable JRadius dictionary
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.vsa_cyberix.CyberixAttributeDictionaryImpl")

        // register codecs for the eventbus
        vertx.eventBus().registerCodec(RadiusPacketCodec())
        // The event bus rejects a codec whose name is already registered, so a second call of
        // deployRadius on the same Vertx would throw here.
        vertx.eventBus().registerCodec(DatagramCodec())

        // aaa.instances defaults to the number of available processors when absent. For example,
        // on an 8-processor host without the key, 8 ProxyVerticle and 8 FreeradiusVerticle
        // instances are deployed.
        val proxyInstances = config.getInteger("aaa.instances", Runtime.getRuntime().availableProcessors())!!
        // Proxy instances run on worker threads, while the FreeradiusVerticle options below keep
        // the threading model of the common options.
        val proxyOptions = DeploymentOptions(options)
                .setInstances(proxyInstances)
                .setThreadingModel(ThreadingModel.WORKER)



        val freeradRestOptions = DeploymentOptions(options)
                .setInstances(proxyInstances)




        val futures = arrayListOf<Future<*>>()
        val proxyPromise = Promise.promise<String>()
        val freeRadiusPromise = Promise.promise<String>()


        // The Supplier builds a new ProxyVerticle for each instance, each given clusterNodeId.
        // FreeradiusVerticle is deployed by class name, so Vert.x creates its instances itself.
        vertx.deployVerticle(Supplier<Verticle> { ProxyVerticle(clusterNodeId) }, proxyOptions, proxyPromise)
        vertx.deployVerticle(FreeradiusVerticle::class.java.name, freeradRestOptions, freeRadiusPromise)
        futures.add(proxyPromise.future())
        futures.add(freeRadiusPromise.future())

        Future.all(futures).onComplete(
                { logger.debug("Deploy RADIUS verticles complete"); promise.complete() },
                { logger.error("Deploy RADIUS verticles failed", it); promise.fail(it) }
        )

        return promise.future()
    }

    /**
     * Deploys one GenericAPRegistrarVerticle on its own named worker pool. The pool is sized from
     * worker_pool_size in the generic.ap.registrar config object, or from
     * PcrfConst.GENERIC_AP_REGISTRAR_OPTIONS_DEFAULT when that object is absent.
     */
    private fun deployGenericApRegistrar(options: DeploymentOptions): Future<Unit> {
        val promise = Promise.promise<Unit>()

        // This key uses underscores, unlike the dotted worker.pool.size read for bras.coa and
        // radius.nbi.
        val workerPoolSize = config.getJsonObject("generic.ap.registrar", PcrfConst.GENERIC_AP_REGISTRAR_OPTIONS_DEFAULT)
                .getInteger("worker_pool_size")
        // Vert.x creates the named pool generic-ap-worker with this size, and the verticle's
        // worker tasks run there instead of in the default worker pool.
        val deploymentOptions = DeploymentOptions(options)
                .setWorkerPoolName("generic-ap-worker")
                .setThreadingModel(ThreadingModel.WORKER)
                .setWorkerPoolSize(workerPoolSize)

        val genericAPRegistrarVerticle = GenericAPRegistrarVerticle()

        vertx.deployVerticle(genericAPRegistrarVerticle,
                deploymentOptions
        ) { result ->
            when {
                result.succeeded() -> {
                    logger.debug(GenericAPRegistrarVerticle::class.java.toString() + " deployed")
                    promise.complete()
                }
                else -> {
                    // The log line names only the class; the failure cause is passed on through
                    // the promise, so it reaches initVerticles' composite.
                    logger.error("Error deploying " + GenericAPRegistrarVerticle::class.java)
                    promise.fail(result.cause())
                }
            }
        }

        return promise.future()
    }



    /**
     * Follows the same pattern as deployGenericApRegistrar, but for BrasCoaExecutorVerticle. Its
     * pool, bras-coa-worker, is sized from worker.pool.size in bras.coa, or from
     * PcrfConst.BRAS_COA_DEFAULT when that object is absent.
     */
    private fun deployBrasCoaVerticle(options: DeploymentOptions): Future<Unit> {
        val promise = Promise.promise<Unit>()

        val workerPoolSize = config.getJsonObject("bras.coa", PcrfConst.BRAS_COA_DEFAULT).getInteger("worker.pool.size")
        val deploymentOptions = DeploymentOptions(options)
                .setWorkerPoolName("bras-coa-worker")
                .setThreadingModel(ThreadingModel.WORKER)
                .setWorkerPoolSize(workerPoolSize)

        val brasCoaExecutorVerticle = BrasCoaExecutorVerticle()

        vertx.deployVerticle(brasCoaExecutorVerticle, deploymentOptions) { result ->
            when {
                result.succeeded() -> {
                    logger.debug(BrasCoaExecutorVerticle::class.java.toString() + " deployed")
                    promise.complete()
                }
                else -> {
                    logger.error("Error deploying " + BrasCoaExecutorVerticle::class.java)
                    promise.fail(result.cause())
                }
            }

        }



        return promise.future()
    }

    /**
     * Deploys FiltersVerticle as a worker, using fresh options that carry the config but none of
     * the other common settings. It uses the same Flowable-to-composite pattern as
     * initDefaultVerticles, so a verticle added to fromArray is included in the result.
     */
    private fun deployWorkers(): Future<Unit> {
        val promise = Promise.promise<Unit>()

        val workersOptions = DeploymentOptions()
                .setConfig(config)
                .setThreadingModel(ThreadingModel.WORKER)

        Flowable.fromArray(
                FiltersVerticle()
        )
                .map {
                    val forDeployPromise = Promise.promise<String>()

                    vertx.deployVerticle(it, workersOptions, forDeployPromise)

                    forDeployPromise.future()
                }
                .toList()
                .map { Future.all(it) }
                .subscribe({
                    it.onComplete({ logger.debug("Init workers verticles complete"); promise.complete() },
                            { logger.error("Init workers verticles failed",it); promise.fail(it) })
                },{logger.error("Init workers verticles subscribe failed",it);promise.fail(it)})

        return promise.future()
    }

    /**
     * All seven groups start here back to back and run concurrently; only deployNbiVerticle chains
     * its own two deployments. Future.all succeeds only when every group succeeds, and fails as
     * soon as one fails. The other groups' deployments are left as they are.
     */
    fun initVerticles(): Single<CompositeFuture> {

        //common options
        val options = DeploymentOptions().setConfig(config)

        //list of all futures for init verticles
        val futures = arrayListOf<Future<*>>()

        //deploy all ours verticles
        futures.add(deployRadius(options))
        futures.add(initDefaultVerticles(options))
        futures.add(formAccountingInstance(options))

        futures.add(deployBrasCoaVerticle(options))

        futures.add(deployWorkers())

        futures.add(deployNbiVerticle(options))

        futures.add(deployGenericApRegistrar(options))
        // SingleHelper.toSingle hands its completion handler to the composite's onComplete.
        // observeOn then moves downstream work onto the Vert.x blocking scheduler, built from the
        // core Vertx delegate, so subscribers do not run on an event-loop thread.
        return SingleHelper.toSingle(Future.all(futures)::onComplete).observeOn(RxHelper.blockingScheduler(vertx.delegate))
    }

    companion object {
        /**
         * Builds worker options for RadiusNbiVerticle on the named pool radiusNBIWorkerPool,
         * starting from fresh options that carry the config. The size is read from
         * worker.pool.size in the radius.nbi object. The object falls back to
         * PcrfConst.RADIUS_DB_DEFAULT, and the key falls back to
         * PcrfConst.RADIUS_NBI_WORKER_POOL_SIZE_DEFAULT.
         */
        fun radiusNBIDeploymentOptions(config: JsonObject): DeploymentOptions {
            val nbiWorkerPoolSize = config.getJsonObject("radius.nbi", PcrfConst.RADIUS_DB_DEFAULT)
                    .getInteger("worker.pool.size", PcrfConst.RADIUS_NBI_WORKER_POOL_SIZE_DEFAULT)

            return DeploymentOptions()
                    .setConfig(config)
                    .setThreadingModel(ThreadingModel.WORKER)
                    .setWorkerPoolName("radiusNBIWorkerPool")
                    .setWorkerPoolSize(nbiWorkerPoolSize!!)
        }
    }


    /**
     * Deploys RadiusNbiVerticle with its own worker options and, only after that succeeds,
     * CheckCronUsersApVerticle with the common options. If the first deployment fails, compose
     * skips the second and the promise fails with the first cause.
     */
    private fun deployNbiVerticle(options: DeploymentOptions): Future<Unit> {
        val promise = Promise.promise<Unit>()



        Future.future<String> { done -> vertx.deployVerticle(RadiusNbiVerticle::class.java.name, radiusNBIDeploymentOptions(config), done) }
                .compose {
                    Future.future<String> { done -> vertx.deployVerticle(CheckCronUsersApVerticle::class.java.name, options, done) }
                }
                .onComplete({ logger.debug("Init nbi, cron verticles complete"); promise.complete() }, { logger.error("Init nbi, cron verticles failed", it); promise.fail(it) })


        return promise.future()
    }


}
