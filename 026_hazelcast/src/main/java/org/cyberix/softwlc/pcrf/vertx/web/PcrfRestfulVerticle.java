/*
 * Serves an HTTP administration and monitoring interface for the PCRF process on a Vert.x router.
 * Most handlers follow one path: read query parameters or a JSON body, build a JsonObject whose
 * command field names a PcrfCommand, send it over the event bus to a verticle address, and copy
 * that verticle's JSON reply, or an error built by PcrfJsonTools.checkJsonMessage, into the
 * response. Fire-and-forget endpoints publish or send without waiting and answer success at once.
 * A few handlers read local state directly: Hazelcast cluster and map statistics, shared-data
 * counters and Prometheus registries. start must run before any request, since it sets up the
 * logger and CoA delivery options.
 */
package org.cyberix.softwlc.pcrf.vertx.web;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.map.LocalMapStats;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Counter;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.metrics.MapLoaderMetrics;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd;
import org.cyberix.softwlc.pcrf.common.cisco.CoaType;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.language.Msg;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.tools.apps.AppsUtils;
import org.cyberix.softwlc.pcrf.vertx.web.handler.APQueueListHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.AccountLoggonWebHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.CellListHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.DataTunnelCreateWebHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.DomainDisconnectHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.IpDisconnectHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.RegisteredAPListHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.SessionQueryWebHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.SsidDisconnectHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.ShaperEvictHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.ShaperGetHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.SystemHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.VrfGetHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.VrfLruHandler;

/**
 * Verticle that owns one HTTP server. Its instance fields are written in start and then only read
 * by the route handlers, which are method references or handler objects bound to this verticle's
 * Vert.x instance.
 */
public class PcrfRestfulVerticle extends AbstractVerticle {

	// parameters for Web-service
	private static final String[] PARS_MAC_GET = { JsonMsgLabel.mac.name(), JsonMsgLabel.user_domain.name() };
	/**
	 * Both mac and user_domain are required. The same array and set are shared by macGet and
	 * macDelete, so changing them changes both endpoints.
	 */
	private static final Set<String> PARS_MAC_GET_MANDATORY = new TreeSet<>( Arrays.asList( PARS_MAC_GET ) );
	/**
	 * The only parameter for a NAS evict. Its mandatory set is built inline in handleNasEvict
	 * rather than kept as a constant.
	 */
	private static final String[] PARS_NAS_EVICT = { JsonMsgLabel.nas_ip.name() };
	/**
	 * Optional filters for the personal service listing. No mandatory set is passed, so any or
	 * none may be present.
	 */
	private static final String[] PARS_GET_SERVICE_PERSONAL = { JsonMsgLabel.user_name.name(), JsonMsgLabel.user_domain.name() };
	/**
	 * Every entry is optional for reinit. service_name also decides which verticle receives the
	 * command and which command name is used.
	 */
	private static final String[] PARS_REINIT = { JsonMsgLabel.user_name.name(), JsonMsgLabel.user_domain.name(), JsonMsgLabel.session.name(), JsonMsgLabel.nas_ip.name(), JsonMsgLabel.vrf.name(),
			JsonMsgLabel.service_name.name() };
	/**
	 * Optional name filter for the URL filter listing. It is passed with a null mandatory set.
	 */
	private static final String[] PARS_GET_FILTER_LIST = { JsonMsgLabel.name.name() };
	/**
	 * Optional name filter for the applications listing. Like the filter list, nothing is
	 * mandatory.
	 */
	private static final String[] PARS_GET_APPS_LIST = { JsonMsgLabel.name.name() };
	private static final String[] PARS_APPS_REAUTH = { JsonMsgLabel.apps_id.name() };
	/**
	 * apps_id is the single required parameter of the applications reauth CoA command.
	 */
	private static final TreeSet< String > PARS_APPS_REAUTH_MANDATORY = new TreeSet<>( Arrays.asList( PARS_APPS_REAUTH ) );
	private static final String[] PARS_FILTER_URL_REAUTH = { JsonMsgLabel.filter_id.name() };
	/**
	 * filter_id is required because handleFilterUrlReauth reads it back from the command to name
	 * the filter cache entry it drops.
	 */
	private static final TreeSet< String > PARS_FILTER_URL_REAUTH_MANDATORY = new TreeSet<>( Arrays.asList( PARS_FILTER_URL_REAUTH ) );
	/**
	 * handleFilterUrlDelete makes name mandatory and leaves content optional.
	 */
	private static final String[] PARS_FILTER_URL_DELETE = { JsonMsgLabel.name.name(), JsonMsgLabel.content.name() };
	/**
	 * Used by script listing, reload and wipe. Only wipe makes title and domain mandatory, through
	 * its own set.
	 */
	private final String[] parsGetScriptsList = {JsonMsgLabel.title.name(),JsonMsgLabel.domain.name()};
	/**
	 * Tracking adds user_name to the listing parameters. All three are optional.
	 */
	private final String[] parsGetScriptTracking = {JsonMsgLabel.title.name(),JsonMsgLabel.domain.name(), JsonMsgLabel.user_name.name()};
	/**
	 * Parameters for an SSID change, also reused by handleEvictSsid. ap_domain is forwarded when
	 * present, but only the SSID name and domain are checked as mandatory.
	 */
	private static final String[] PARS_SSID_CHANGED = { JsonMsgLabel.ssid_name.name(), JsonMsgLabel.ssid_domain.name(), JsonMsgLabel.ap_domain.name() };
	/**
	 * The mandatory subset of PARS_SSID_CHANGED, listed separately because ap_domain is left out
	 * of it.
	 */
	private static final TreeSet< String > PARS_SSID_CHANGED_MANDATORY = new TreeSet<>( Arrays.asList( JsonMsgLabel.ssid_name.name(), JsonMsgLabel.ssid_domain.name() ) );
	private static final String[] PARS_SHAPER_CHANGED = { JsonMsgLabel.ap_domain.name(), JsonMsgLabel.ssid_name.name(), JsonMsgLabel.ssid_domain.name() };
	/**
	 * For a shaper change only ap_domain must be present. The SSID name and domain are forwarded
	 * when given.
	 */
	private static final Set< String > PARS_SHAPER_CHANGED_MANDATORY = Collections.singleton( JsonMsgLabel.ap_domain.name() );
	private static final String[] PARS_SHAPER_INSERTED = { JsonMsgLabel.ap_domain.name() };
	/**
	 * ap_domain is the sole and required parameter for a shaper insert.
	 */
	private static final Set< String > PARS_SHAPER_INSERTED_MANDATORY = Collections.singleton( JsonMsgLabel.ap_domain.name() );
	private static final String[] PARS_SHAPER_DELETED = { JsonMsgLabel.ap_domain.name() };
	/**
	 * ap_domain is the sole and required parameter for a shaper delete.
	 */
	private static final Set< String > PARS_SHAPER_DELETED_MANDATORY = Collections.singleton( JsonMsgLabel.ap_domain.name() );
	private static final String[] PARS_ACCOUNT = { JsonMsgLabel.mac.name(), JsonMsgLabel.service_domain.name(), JsonMsgLabel.session.name(), JsonMsgLabel.nas_ip.name(), JsonMsgLabel.vrf.name() };
	/**
	 * All five account parameters are mandatory for accept and reject, so a request missing any of
	 * them is answered with mandatoryParamNotFound before anything is sent on the event bus.
	 */
	private static final TreeSet< String > PARS_ACCOUNT_MANDATORY = new TreeSet<>( Arrays.asList( PARS_ACCOUNT ) );
	/**
	 * Disconnect parameters with no mandatory set. Each one present and non-empty is copied into
	 * the command, and absent ones are simply left out.
	 */
	private static final String[] PARS_ACCOUNT_DISCONNECT = { JsonMsgLabel.user_name.name(), JsonMsgLabel.user_domain.name(), JsonMsgLabel.session.name(), JsonMsgLabel.nas_ip.name(),
			JsonMsgLabel.vrf.name(), JsonMsgLabel.single.name(), JsonMsgLabel.mac.name(), JsonMsgLabel.remove_mac.name() };

	/**
	 * Script delete requires title and domain (set in handleScriptDelete). db is forwarded only
	 * when given.
	 */
	private final String[] parsDeleteScript = {JsonMsgLabel.title.name(), JsonMsgLabel.domain.name(), JsonMsgLabel.db.name()};
	/**
	 * All portal lookup parameters are optional and are copied as plain strings.
	 */
	private final String[] parsFindPortal = {JsonMsgLabel.vrf.name(),JsonMsgLabel.location.name(), JsonMsgLabel.nas_ip.name()};

	private Logger logger;
	/**
	 * Built from the verticle config in start. It is passed to the reinit and reauth requests and
	 * to several handler objects, so it must be set before the router is built.
	 */
	private DeliveryOptions coaDeliveryOptions;
	/**
	 * Holds the listening server once listen succeeds. It stays null if binding fails.
	 */
	private HttpServer httpServer;

	/**
	 * Builds the router, registers every route, and binds the server. The start promise completes
	 * only after the listen result is known, so deployment fails when the port cannot be bound.
	 */
	@Override
	public void start( Promise<Void> startPromise ) {
		logger = LogManager.getLogger( PcrfRestfulVerticle.class );
		// The listening port comes from the web.monitoring.port config key and falls back to 7070
		// when the key is absent.
		int port = config().getInteger( "web.monitoring.port", 7070 );
		// Must be computed before the handler objects below are constructed, because several of
		// them take it in their constructor.
		coaDeliveryOptions = PcrfConst.coaDeliveryOptions( config() );
		Router router = Router.router( vertx );
		BodyHandler bodyHandler = BodyHandler.create();
		// The body handler is registered first on every route so that POST handlers can call
		// context.body(). Routes added before it would not see a parsed body.
		router.route().handler( bodyHandler );
		// route() with no method matches any HTTP method on the metrics URL, unlike the get and
		// post registrations around it.
		router.route( PcrfWebPages.metricsMicrometerPrometheus.getUrl() ).handler( this::prometheusScrapeHandler );
		router.get( PcrfWebPages.system.getUrl() ).handler( new SystemHandler(vertx) );

		router.get( PcrfWebPages.cluster.getUrl() ).handler( this::handleClusterStatistics );
		router.get( PcrfWebPages.radius_nas_secrets.getUrl() ).handler( this::handleGetNASSecretsList );
		router.get( PcrfWebPages.radius_nas_evict_all.getUrl() ).handler( this::handleReloadNASSecrets );
		router.get( PcrfWebPages.radius_nas_evict.getUrl() ).handler( this::handleNasEvict );

		router.get( PcrfWebPages.session_open.getUrl() ).handler( this::handleGetSessionOpen );
		router.post( PcrfWebPages.session_stat.getUrl() ).handler( this::handleGetUserSessionStat );
		router.get( PcrfWebPages.lru_session_open.getUrl() ).handler( this::handleGetLruSessionOpen );
		router.get( PcrfWebPages.lru_session_open_total.getUrl() ).handler( this::handleGetLruSessionOpenTotal );

		router.get( PcrfWebPages.service_profiles.getUrl() ).handler( this::handleGetServiceProfiles );
		router.get( PcrfWebPages.service_reload.getUrl() ).handler( this::handleGetServiceReload );

		router.get( PcrfWebPages.service_personal.getUrl() ).handler( this::handleGetServicePersonal );
		router.get( PcrfWebPages.service_personal_reinit.getUrl() ).handler( this::handleReinitServicePersonal );
		router.get( PcrfWebPages.service_personal_reauth.getUrl() ).handler( this::handleReauthServicePersonal );

		router.get( PcrfWebPages.proxy.getUrl() ).handler( this::handlerGetProxyStats );

		router.get( PcrfWebPages.script_delete.getUrl() ).handler( this::handleScriptDelete );
		router.get( PcrfWebPages.script_listing.getUrl() ).handler( this::handleScriptListing );
		router.get( PcrfWebPages.script_tracking.getUrl() ).handler( this::handleScriptTracking );
		router.get( PcrfWebPages.script_wipe.getUrl() ).handler( this::handleScriptWipe );
		router.get( PcrfWebPages.script_reload.getUrl() ).handler( this::handleScriptReload );
		router.get(PcrfWebPages.subnet_find.getUrl()).handler(this::handleFindPortal);
		router.get( PcrfWebPages.lru_subnet.getUrl() ).handler( this::handleGetLruSubnet );
		router.post( PcrfWebPages.evict_subnet.getUrl() ).handler( this::handleEvictSubnet );

		router.get( PcrfWebPages.coa_log.getUrl() ).handler( this::handleGetCoaLog );
		router.get( PcrfWebPages.esr_list.getUrl() ).handler( this::handleGetEsrList );
		router.get( PcrfWebPages.esr_reload.getUrl() ).handler( this::handleReloadEsrList );

		router.get( PcrfWebPages.message_map.getUrl() ).handler( this::handleMessageMap );
		router.get( PcrfWebPages.filter_url_list.getUrl() ).handler( this::handleFilterUrlList );
		router.get( PcrfWebPages.filter_url_file.getUrl() ).handler( this::handleFilterUrlFile );
		router.get( PcrfWebPages.filter_url_reauth.getUrl() ).handler( this::handleFilterUrlReauth );
		router.get( PcrfWebPages.filter_url_delete.getUrl() ).handler( this::handleFilterUrlDelete );
		router.get( PcrfWebPages.apps_list.getUrl() ).handler( this::handleAppsList );
		router.get( PcrfWebPages.apps_file.getUrl() ).handler( this::handleAppsFile );
		router.get( PcrfWebPages.apps_reauth.getUrl() ).handler( this::handleAppsReauth );
		router.get( PcrfWebPages.data_tunnel_create.getUrl() ).handler( new DataTunnelCreateWebHandler( vertx, coaDeliveryOptions ) );
		router.get( PcrfWebPages.accountSessionQuery.getUrl() ).handler( new SessionQueryWebHandler( vertx, coaDeliveryOptions) );
		router.post( PcrfWebPages.accountLoggon.getUrl() ).handler( new AccountLoggonWebHandler( vertx, coaDeliveryOptions ) );
		router.get( PcrfWebPages.ssid_changed.getUrl() ).handler( this::handleSsidChanged );
		router.get( PcrfWebPages.shaper_changed.getUrl() ).handler( this::handleShaperChanged );
		router.get( PcrfWebPages.shaper_inserted.getUrl() ).handler( this::handleShaperInserted );
		router.get( PcrfWebPages.shaper_deleted.getUrl() ).handler( this::handleShaperDeleted );
		router.get( PcrfWebPages.shaper_get.getUrl() ).handler( new ShaperGetHandler( vertx ) );
		router.post( PcrfWebPages.shaper_evict.getUrl() ).handler( new ShaperEvictHandler(vertx) );
		router.get( PcrfWebPages.ssid_lru.getUrl() ).handler( this::handleGetLruSsid );
		router.get( PcrfWebPages.ssid_evict.getUrl() ).handler( this::handleEvictSsid );

		router.get( PcrfWebPages.vrf_get.getUrl() ).handler( new VrfGetHandler( vertx ) );
		router.get( PcrfWebPages.vrf_lru.getUrl() ).handler( new VrfLruHandler( vertx ) );
		router.get( PcrfWebPages.tariff_lru.getUrl() ).handler( this::handleGetLruTariff );
		router.post( PcrfWebPages.tariff_evict.getUrl() ).handler( this::handleEvictTariff );

		router.get( PcrfWebPages.accountAccept.getUrl() ).handler( this::handleAccountAccept );
		router.get( PcrfWebPages.accountReject.getUrl() ).handler( this::handleAccountReject );
		router.get( PcrfWebPages.accountDisconnect.getUrl() ).handler( this::handleAccountDisconnect );
		router.post( PcrfWebPages.accountIpDisconnect.getUrl() ).handler( new IpDisconnectHandler( vertx, coaDeliveryOptions ) );
		router.post( PcrfWebPages.accountDomainDisconnect.getUrl() ).handler( new DomainDisconnectHandler( vertx, coaDeliveryOptions ) );
		router.post( PcrfWebPages.accountSsidDisconnect.getUrl() ).handler( new SsidDisconnectHandler( vertx, coaDeliveryOptions ) );

		router.get( PcrfWebPages.hazelcast_local.getUrl() ).handler( this::handleGetHazelcastLocal );
		router.get( PcrfWebPages.hazelcast_local_evict.getUrl() ).handler( this::handleGetHazelcastLocalEvict );

		router.get( PcrfWebPages.macGet.getUrl() ).handler( this::macGet );
		router.delete( PcrfWebPages.macDelete.getUrl() ).handler( this::macDelete );
		router.post( PcrfWebPages.macPost.getUrl() ).handler( this::macPost );

        // Serves static documentation files from the doc web root. Caching is disabled so edited
        // files are picked up without a restart.
        StaticHandler docHandler = StaticHandler.create().setWebRoot("doc").setCachingEnabled(false);
		router.get( PcrfWebPages.doc.getUrl() ).handler( docHandler );
		router.post( PcrfWebPages.trap_apexists.getUrl() ).handler( this::handleTrapApExists );

		router.get(PcrfWebPages.getCellList.getUrl()).handler(new CellListHandler( vertx ));
		router.get(PcrfWebPages.getGenericAPQueue.getUrl()).handler(new APQueueListHandler( vertx ));
		router.get(PcrfWebPages.getGenericAPRegistered.getUrl()).handler(new RegisteredAPListHandler( vertx ));

		// A GET route with no path matches every GET. It is registered last so that it only
		// answers requests that no earlier route has ended, producing the index page.
		router.get().handler( this::handleGetRoot );
		vertx.createHttpServer().requestHandler( router )
				.listen( port, result -> {
					// On success the server is kept and the promise completed. On failure the
					// cause is logged and passed to the promise so that the deployer sees it.
					if ( result.succeeded() ) {
						httpServer = result.result();
						logger.error( "Started. Version: %s".formatted( getClass().getPackage().getImplementationVersion() ));
						startPromise.complete();
					} else {
						logger.error( "Error while starting WEB on acctPort {}", result.cause(), port );
						startPromise.fail( result.cause() );
					}
				} );
	}

	/**
	 * Copies the optional limit and offset query parameters into the command as integers. A value
	 * that does not parse is logged and left out instead of failing the request. For example,
	 * limit=20&offset=abc puts limit 20 and omits offset.
	 */
	private void appendLimits( JsonObject command, HttpServerRequest request ) {
		JsonMsgLabel[] pars = { JsonMsgLabel.limit, JsonMsgLabel.offset };
		for ( JsonMsgLabel par : pars ) {
			String parv = request.getParam( par.name() );
			if ( parv == null )
				continue;
			try {
				command.put( par.name(), Integer.parseInt( parv ) );
			}
			catch ( NumberFormatException ne ) {
				logger.error( "Error while parse {} from '{}'", ne, par.name(), parv );
			}
		}
	}

	/**
	 * Copies each listed query parameter into the command and checks that the mandatory ones are
	 * present. It returns false after it has already ended the response, so callers must return at
	 * once. An empty string counts as missing. Parameters are checked in array order, so with
	 * PARS_MAC_GET a request carrying mac but no user_domain has mac copied before the error ends
	 * the response.
	 */
	private boolean appendStrings( final JsonObject command, final HttpServerRequest request, final String[] pars, final Set< String > mandatory, final HttpServerResponse response ) {
		try {
			for ( String par : pars ) {
				String parv = request.getParam( par );
				// Both null and empty values are skipped. A mandatory parameter sent as "mac=" is
				// therefore rejected just like an absent one.
				if ( !( parv == null || parv.isEmpty() ) ) {
					command.put( par, parv );
				} else if ( mandatory != null && mandatory.contains( par ) ) {
					// The status JSON is encoded into the exception message, so the single catch
					// block below rebuilds it through checkJsonMessage, the same way event bus
					// failures are turned into replies.
					JsonObject reply = new JsonObject();
					PcrfJsonTools.appendStatus( reply, PcrfErrorCode.mandatoryParamNotFound, par );
					throw new Exception( reply.encode() );
				}
			}
		}
		catch ( Exception e ) {
			logger.error( e );
			JsonObject reply = PcrfJsonTools.checkJsonMessage( e );
			// The error reply uses the default status code and sets no content type, unlike
			// responseError.
			response.end( reply.encode() );
			return false;
		}
		return true;
	}

	/**
	 * Ends the response with the given HTTP status, a UTF-8 JSON content type, and a status body
	 * built from the error code and its arguments. The same encoded body is logged, with the
	 * throwable when one is given.
	 */
	private void responseError( HttpServerResponse response, HttpResponseStatus status, PcrfErrorCode error, Throwable e, Object... args ) {
		JsonObject reply = new JsonObject();
		PcrfJsonTools.appendStatus( reply, error, args );
		response.setStatusCode( status.code() )
				.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" )
				.end( reply.encode() );
		if ( e != null ) {
			logger.error( reply.encode(), e );
		} else {
			logger.error( reply.encode() );
		}
	}

	/**
	 * Ends the response with a JSON status body for the given code. No status code is set, so the
	 * response keeps the default 200.
	 */
	private void responseSuccess( final HttpServerResponse response, PcrfErrorCode code, Object... args ) {
		JsonObject reply = new JsonObject();
		PcrfJsonTools.appendStatus( reply, code, args );
		response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( reply.encode() );
	}

	/**
	 * Builds an HTML index with one line per PcrfWebPages entry. Each line links to the page index
	 * and shows the page description.
	 */
	private void handleGetRoot( RoutingContext context ) {
		HttpServerResponse response =  context.response();
		StringBuilder content = new StringBuilder();
		content.append("<!DOCTYPE html>\n")
				.append("<html lang=\"en\"><head><title>PCRF</title></head>\n")
				.append("<body>\n")
		;
		PcrfWebPages[] pages = PcrfWebPages.values();
		// Sorting a copy of values() by getIndex makes the listing order follow the index values
		// rather than the enum declaration order.
		Arrays.sort( pages, Comparator.comparing( PcrfWebPages::getIndex ) );
		for ( PcrfWebPages page : pages ) {
			append( content, page );
		}
		content.append("</body></html>\n");
		response.putHeader(HttpHeaders.CONTENT_TYPE, "text/html");
		response.end( content.toString() );
	}


	/**
	 * Both the link target and the link text are the page index. Only the description is
	 * HTML-escaped before it is written into the markup.
	 */
	private static void append( StringBuilder content, PcrfWebPages page) {
		content.append("<a href=\"")
				.append(page.getIndex())
				.append("\">")
				.append(page.getIndex())
				.append("</a>")
				.append(": ")
		.append(StringEscapeUtils.escapeHtml4(page.getDescr()))
		.append("<br/>\n")
		;
    }

	/**
	 * Requests the NAS secrets list from the local storage address and returns its reply body
	 * unchanged. A failed request is logged and answered with the converted error JSON.
	 */
	private void handleGetNASSecretsList( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject requestObj = new JsonObject();
		requestObj.put( JsonMsgLabel.command.name(), PcrfCommand.getNASSecretsList.name() );
		vertx.eventBus().request( "service.storage.verticle.local", requestObj, ar -> {
			if ( ar.succeeded() ) {
				JsonObject result = ( JsonObject ) ar.result().body();
				response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
			} else {
				JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
				logger.error( json.encode(), ar.cause() );
				response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
			}
		} );
	}

	/**
	 * Sends the reload command to one consumer of the storage address without a reply handler. The
	 * HTTP success is written at once and does not reflect the reload outcome.
	 */
	private void handleReloadNASSecrets( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject command = new JsonObject();
		command.put( JsonMsgLabel.command.name(), PcrfCommand.reloadNASSecrets.name() );
		vertx.eventBus().request( "service.storage.verticle", command );
        responseSuccess(response, PcrfErrorCode.success);
    }

	/**
	 * Requires nas_ip, then asks the storage verticle to evict that NAS and returns its reply. If
	 * appendStrings rejects the request, the response has already been ended.
	 */
	private void handleNasEvict( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject requestObj = new JsonObject();
		requestObj.put( JsonMsgLabel.command.name(), PcrfCommand.evictNas.name() );
		if ( !appendStrings( requestObj, context.request(), PARS_NAS_EVICT, Collections.singleton( JsonMsgLabel.nas_ip.name() ), context.response() ) )
			return;
		vertx.eventBus().request( "service.storage.verticle", requestObj, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Lists open user sessions. Limits are parsed first, then the optional filters from
	 * PcrfConst.GET_USER_SESSION_LIST_PARS. The command goes to the session list verticle, whose
	 * reply becomes the body.
	 */
	private void handleGetSessionOpen( final RoutingContext context ) {
		final HttpServerResponse response = context.response();
        final HttpServerRequest request = context.request();
        final JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.getUserSessionList.name() );
		appendLimits( command, request );
		if ( !appendStrings( command, request, PcrfConst.GET_USER_SESSION_LIST_PARS, null, response ) )
			return;
		vertx.eventBus().request( "process.get.user.session.list.verticle", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Reads a JSON body describing which session counters to return and forwards it under data to
	 * the local open-session verticle.
	 */
	private void handleGetUserSessionStat( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject inputObj;
		try {
			inputObj = context.body().asJsonObject();
		}
		catch ( Throwable e ) {
			// When the body cannot be parsed as JSON, the request falls back to a fixed list of
			// counter types and an empty avpair array instead of failing.
			logger.debug( "POST-Body at \\session\\stat is empty. Using default", e );
			// put default types for counters
			inputObj = new JsonObject();
			JsonArray typeArray = new JsonArray();
			typeArray.add( "opened" );
			typeArray.add( "active" );
			typeArray.add( "accepted" );
			typeArray.add( "rejected" );
			typeArray.add( "expired" );
			typeArray.add( "closed_await_delete" );
			typeArray.add( "total_stored" );
			inputObj.put( JsonMsgLabel.type.name(), typeArray );
			inputObj.put( JsonMsgLabel.avpair.name(), new JsonArray() );
		}
		// asJsonObject can also return null without throwing. In that case an empty object is
		// forwarded, which differs from the default counter list built in the catch block.
		JsonObject outputObj = inputObj != null ? inputObj : new JsonObject();

		JsonObject command = new JsonObject();
		command.put( JsonMsgLabel.command.name(), PcrfCommand.getUserSessionStat.name() );
		command.put( JsonMsgLabel.data.name(), outputObj );
		vertx.eventBus().request( "open.session.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Fetches service profiles from the local storage address. Both the reply and the error are
	 * pretty-printed, unlike most handlers here.
	 */
	private void handleGetServiceProfiles( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject command = new JsonObject();
		command.put( JsonMsgLabel.command.name(), PcrfCommand.getServiceProfiles.name() );
		vertx.eventBus().request( "service.storage.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encodePrettily() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encodePrettily(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encodePrettily() );
					}
				}
		);
	}

	/**
	 * Reloads all services unless both service_name and service_domain are given. If either one is
	 * missing, the whole set is reloaded and the other value is ignored.
	 */
	private void handleGetServiceReload( RoutingContext context ) {
		String serviceName = context.request().getParam( JsonMsgLabel.service_name.name() );
		String serviceDomain = context.request().getParam( JsonMsgLabel.service_domain.name() );
		JsonObject request = new JsonObject();
		if ( serviceName == null || serviceDomain == null ) {
			request.put( JsonMsgLabel.command.name(), PcrfCommand.reloadAllServices.name() );
		} else {
			request.put( JsonMsgLabel.command.name(), PcrfCommand.reloadService.name() )
					.put( JsonMsgLabel.service_name.name(), serviceName )
					.put( JsonMsgLabel.service_domain.name(), serviceDomain );

		}
		// publish delivers to every consumer of the storage address and waits for no reply, so the
		// success below only means the command was sent.
		vertx.eventBus().publish( "service.storage.verticle", request );
		responseSuccess( context.response(), PcrfErrorCode.success);
	}

	/**
	 * Lists personal services with optional user filters. Here strings are copied before limits,
	 * the reverse of the session listing; the order does not matter, because nothing here is
	 * mandatory.
	 */
	private void handleGetServicePersonal( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject();
		command.put( JsonMsgLabel.command.name(), PcrfCommand.getServicePersonal.name() );
		if ( !appendStrings( command, context.request(), PARS_GET_SERVICE_PERSONAL, null, context.response() ) )
			return;
		appendLimits( command, request );
		vertx.eventBus().request( "service.acct.verticle.json", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Reinitialises personal services. With service_name, one service is reinitialised through the
	 * accounting address. Without it, all services are reinitialised through the request address.
	 * The same optional parameters are copied in both cases.
	 */
	private void handleReinitServicePersonal( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		String serviceName = request.getParam( JsonMsgLabel.service_name.name() );
		String destination = serviceName != null ? "service.acct.verticle.json" : "service.request.verticle.json";
		String commandStr = serviceName != null ? PcrfCommand.reinitOneServicePersonal.name() : PcrfCommand.reinitAllServicesPersonal.name();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), commandStr );
		if ( !appendStrings( command, request, PARS_REINIT, null, response ) )
			return;
		// Uses the CoA delivery options from config for this request, unlike the plain requests
		// used by most handlers.
		vertx.eventBus().request( destination, command, coaDeliveryOptions, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * vrf is the only optional parameter of a personal reauth. The other three are put in the
	 * handler's mandatory set.
	 */
	private static final String[] PARS_REAUTH = { JsonMsgLabel.session.name(), JsonMsgLabel.nas_ip.name(), JsonMsgLabel.vrf.name(), JsonMsgLabel.service_name.name() };

	/**
	 * Reauthorises one personal service for a session. session, nas_ip and service_name must be
	 * present, and the accounting verticle's reply is returned as the body.
	 */
	private void handleReauthServicePersonal( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.reauthOneServicePersonal.name() );
		Set< String > mandatory = new HashSet<>( 3 );
		mandatory.add( JsonMsgLabel.session.name() );
		mandatory.add( JsonMsgLabel.nas_ip.name() );
		mandatory.add( JsonMsgLabel.service_name.name() );

		if ( !appendStrings( command, request, PARS_REAUTH, mandatory, response ) )
			return;
		vertx.eventBus().request( "service.acct.verticle.json", command, coaDeliveryOptions, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Reports the proxy error and passed counters from shared data as a JSON object with errors
	 * and passed fields.
	 */
	private void handlerGetProxyStats( final RoutingContext context ) {
		final HttpServerResponse response = context.response();
        final Future< Long > errFuture = getCounterValue( "proxy.errors" );
        final Future< Long > passedFuture = getCounterValue( "proxy.passed" );
        // Future.all completes only when both counter reads succeed. If either fails, the error
        // branch answers with the first failure cause, and no partial result is sent.
        final CompositeFuture countersFuture = Future.all( errFuture, passedFuture );
        countersFuture.onComplete( ar -> {
            if ( ar.succeeded() ) {
				JsonObject result = new JsonObject()
						.put( "errors", errFuture.result() )
						.put( "passed", passedFuture.result() );
				response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
			} else {
				JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
				logger.error( json.encode(), ar.cause() );
				response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
			}
		} );
	}

	/**
	 * Turns the two-step callback API (obtain the named counter, then read its value) into one
	 * Future. A failure at either step fails the returned future.
	 */
	private Future< Long > getCounterValue( final String name ) {
		final Promise< Long > promise = Promise.promise();
		vertx.sharedData().getCounter( name, counterAsyncResult -> {
			if ( counterAsyncResult.succeeded() ) {
				final Counter counter = counterAsyncResult.result();
				counter.get( valueAsyncResult -> {
					if ( valueAsyncResult.succeeded() ) {
						promise.complete( valueAsyncResult.result() );
					} else {
						promise.fail( valueAsyncResult.cause() );
					}
				} );
			} else {
				promise.fail( counterAsyncResult.cause() );
			}
		} );
		return promise.future();
	}

    /**
     * Lists scripts, optionally filtered by title and domain, from the local script request
     * address.
     */
    private void handleScriptListing(final RoutingContext context) {
		JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getScriptsList.name());
		if (!appendStrings(command, context.request(), parsGetScriptsList, null, context.response()))
			return;
		vertx.eventBus().request("script.request.verticle.local", command, res -> {
			if (res.succeeded()) {
				JsonObject result = (JsonObject) res.result().body();
				context.response().putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(result.encode());
			} else {
				JsonObject json = PcrfJsonTools.checkJsonMessage(res.cause());
				logger.error(json.encode(), res.cause());
				context.response().putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(json.encode());
			}
		});
	}


    /**
     * Returns script tracking entries filtered by title, domain and user name, with optional limit
     * and offset.
     */
    private void handleScriptTracking(final RoutingContext context) {
		JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getScriptsTracking.name());
		if (!appendStrings(command, context.request(), parsGetScriptTracking, null, context.response()))
			return;
		appendLimits(command, context.request());
		vertx.eventBus().request("script.request.verticle.cmd", command, res -> {
			if (res.succeeded()) {
				JsonObject result = (JsonObject) res.result().body();
				context.response().putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(result.encode());
			} else {
				JsonObject json = PcrfJsonTools.checkJsonMessage(res.cause());
				logger.error(json.encode(), res.cause());
				context.response().putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(json.encode());
			}
		});
    }

    /**
     * Publishes a script reload to all consumers of the script command address. The HTTP success
     * is sent without waiting for any of them.
     */
    private void handleScriptReload(final RoutingContext context) {
		JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.reloadScript.name());
		if (!appendStrings(command, context.request(), parsGetScriptsList, null, context.response()))
			return;
		vertx.eventBus().publish("script.request.verticle.cmd", command);
        responseSuccess(context.response(), PcrfErrorCode.success);
		}

    /**
     * Wipes script content. Title and domain are both required, and the script verticle's reply is
     * returned.
     */
    private void handleScriptWipe(final RoutingContext context) {
		JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.wipeScriptContent.name());
		TreeSet<String> mandatory = new TreeSet<>();mandatory.add(JsonMsgLabel.title.name());
		mandatory.add(JsonMsgLabel.domain.name());

		if (!appendStrings(command, context.request(), parsGetScriptsList, mandatory, context.response()))
			return;
		vertx.eventBus().request("script.request.verticle.cmd", command, res -> {
			if (res.succeeded()) {
				JsonObject result = (JsonObject) res.result().body();
				context.response().putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(result.encode());
			} else {
				JsonObject json = PcrfJsonTools.checkJsonMessage(res.cause());
				logger.error(json.encode(), res.cause());
				context.response().putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(json.encode());
			}
		});
    }

    /**
     * Deletes a script by title and domain, with an optional db parameter. The command is
     * published and success is answered at once.
     */
    private void handleScriptDelete(final RoutingContext context) {
		JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.deleteScript.name());
		TreeSet<String> mandatory = new TreeSet<String>();
		mandatory.add(JsonMsgLabel.title.name());
		mandatory.add(JsonMsgLabel.domain.name());
		if (!appendStrings(command, context.request(), parsDeleteScript, mandatory, context.response()))
			return;
		vertx.eventBus().publish("script.request.verticle.cmd", command);
        responseSuccess(context.response(), PcrfErrorCode.success);
    }

	/**
	 * Lists cached open sessions from the local open-session verticle, with optional limit and
	 * offset.
	 */
	private void handleGetLruSessionOpen( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject()
				.put( JsonMsgLabel.command.name(), PcrfCommand.getLruUserSessionList.name() );
		appendLimits( command, request );
		vertx.eventBus().request( "open.session.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Asks the local open-session verticle for the total count of cached sessions. No parameters
	 * are read.
	 */
	private void handleGetLruSessionOpenTotal( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject command = new JsonObject()
				.put( JsonMsgLabel.command.name(), PcrfCommand.getLruUserSessionListTotal.name() );
		vertx.eventBus().request( "open.session.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Looks up subnets by vrf, location and nas_ip, all optional, and returns the subnet
	 * verticle's reply.
	 */
	private void handleFindPortal( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject()
				.put( JsonMsgLabel.command.name(), PcrfCommand.findSubnets.name() );
		if ( !appendStrings( command, request, parsFindPortal, null, response ) )
			return;
		vertx.eventBus().request( "subnets.verticle", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Returns CoA log entries. The optional limit and offset come first, then the optional filters
	 * listed in PcrfConst.GET_COA_LOG_PARS.
	 */
	private void handleGetCoaLog( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.getCoaLog.name() );
		appendLimits( command, request );
		if ( !appendStrings( command, request, PcrfConst.GET_COA_LOG_PARS, null, response ) )
			return;
		vertx.eventBus().request( "bras.coa.executor.verticle", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Returns every PcrfErrorCode rendered for the requested locale, with a success status and the
	 * count in amount.
	 */
	private void handleMessageMap( final RoutingContext context ) {
		final HttpServerRequest request = context.request();
		final String parv = request.getParam( JsonMsgLabel.locale.name() );
		final Locale locale = Msg.parseLocale( parv );
		final HttpServerResponse response = context.response();
		final JsonObject reply = new JsonObject();
		PcrfJsonTools.appendStatus( reply, PcrfErrorCode.success );
		// peek runs checkMsg on each code as a side effect before the code is mapped to JSON. The
		// check only logs and never changes the output.
		final JsonArray array = Arrays.stream( PcrfErrorCode.values() )
				.peek( this::checkMsg )
				.map( e -> PcrfJsonTools.errorToJson( locale, e ) )
				.collect( new JsonCollector() );
		reply.put( JsonMsgLabel.data.name(), array );
		reply.put( JsonMsgLabel.amount.name(), array.size() );
		response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( reply.encode() );
	}

	/**
	 * Compares each code's original text with its default-locale and English messages, and logs
	 * which bundle disagrees. For example, a code whose English message differs from getOriginal
	 * produces one error naming system_en.xml.
	 */
	private void checkMsg( final PcrfErrorCode code ) {
        final String original = code.getOriginal();
        if ( !original.equals( code.getMsg( null ) ) ) logger.error( "{} should be {} at system.xml", code.name(), original );
		if ( !original.equals( code.getMsg( Locale.ENGLISH ) ) ) logger.error( "{} should be {} at system_en.xml", code.name(), original );
	}

	/**
	 * Lists URL filters, optionally by name and with limits, from the local filters verticle.
	 */
	private void handleFilterUrlList( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.getFilterList.name() );
		appendLimits( command, request );
		if ( !appendStrings( command, request, PARS_GET_FILTER_LIST, null, response ) )
			return;
		vertx.eventBus().request( "filters.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Deletes a URL filter. name is required and content is optional. Limits are also copied even
	 * though the command deletes rather than lists.
	 */
	private void handleFilterUrlDelete( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.deleteFilter.name() );
		appendLimits( command, request );
		TreeSet< String > mandatory = new TreeSet<>();
		mandatory.add( JsonMsgLabel.name.name() );
		if ( !appendStrings( command, request, PARS_FILTER_URL_DELETE, mandatory, response ) )
			return;
		vertx.eventBus().request( "filters.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Removes a file and logs the outcome. A failed delete is only logged, so callers are not
	 * affected by it.
	 */
	private void deleteFile( File file ) {
		final boolean deleted = file.delete();
		if ( !deleted ) {
			logger.error( "Error while delete file {}", file.getAbsolutePath() );
		} else {
			logger.debug( "Filter file {} was deleted successfully", file.getAbsolutePath() );
		}
	}

	/**
	 * Sends the content of a named URL filter as a file download. The filters verticle is asked
	 * for the file path, and the file is streamed when it exists. A missing name, a failed lookup
	 * and a missing file all answer 404 with a JSON status.
	 */
	private void handleFilterUrlFile( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.getFilterContent.name() );
		String name = request.getParam( JsonMsgLabel.name.name() );
		if ( name == null || name.isEmpty() ) {
			responseError( response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.mandatoryParamNotFound, null, JsonMsgLabel.name.name() );
			return;
		}
		command.put( JsonMsgLabel.name.name(), name );
		String content = request.getParam( JsonMsgLabel.content.name() );
		if ( !(content == null || content.isEmpty() ) ) {
			command.put( JsonMsgLabel.content.name(), content );
		}
		vertx.eventBus().request( "filters.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						// The reply carries a path on local disk. Existence is checked before the
						// headers are written, so a stale path becomes a 404 instead of a failed
						// send.
						String filepath = result.getString( JsonMsgLabel.filepath.name() );
						File file = new File( filepath );
						if ( !file.exists() ) {
							responseError( response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.urlFilterNotFound, ar.cause(), name );
							return;
						}
						logger.debug( "Send filter file {}", file.getAbsolutePath() );
						// Length and no-cache headers are set before sendFile. Unlike the apps
						// download, the filter file is left on disk after sending.
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/octet-stream" ).putHeader( HttpHeaders.CONTENT_LENGTH, Long.toString( file.length() ) )
								.putHeader( HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate" ).putHeader( HttpHeaders.EXPIRES, "0" )
								.sendFile( file.getAbsolutePath(), send -> logger.debug( "Send filter file {} successfully", file.getAbsolutePath() ) );
					} else {
						responseError( response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.urlFilterNotFound, ar.cause(), name );
					}
				}
		);
	}

	/**
	 * Triggers a BRAS CoA reauth for one URL filter. The filter's cached content is dropped first,
	 * then the CoA command is sent.
	 */
	private void handleFilterUrlReauth( RoutingContext context ) {
		HttpServerRequest request = context.request();
		HttpServerResponse response = context.response();
		JsonObject brasCoaCommand = new JsonObject()
				.put( JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name() )
				.put( JsonMsgLabel.subCommand.name(), CoaCmd.filtersReauth.name() )
				.put( JsonMsgLabel.coa_type.name(), CoaType.BRAS.name());
		if ( !appendStrings( brasCoaCommand, request, PARS_FILTER_URL_REAUTH, PARS_FILTER_URL_REAUTH_MANDATORY, response ) )
			return;
		// drop cached filter content
		String filterName = brasCoaCommand.getString( JsonMsgLabel.filter_id.name() );
		JsonObject deleteCacheCommand = new JsonObject();
		deleteCacheCommand.put( JsonMsgLabel.command.name(), PcrfCommand.deleteFilterCache.name() );
		deleteCacheCommand.put(JsonMsgLabel.name.name(), filterName);
		// publish reaches every filters.verticle consumer, so each one drops its cache for this
		// filter before the CoA is sent.
		vertx.eventBus().publish( "filters.verticle", deleteCacheCommand );
		// send bras coa command
		vertx.eventBus().request( "bras.coa.executor.verticle", brasCoaCommand, r -> {
			if ( r.succeeded() ) {
				logger.debug( "CoA command {} successfully response {}", brasCoaCommand.encode(), r.result().body() );
			} else {
				logger.error( "CoA command {} failed response {}", brasCoaCommand.encode(), r.cause().getMessage() );
			}
		} );
		responseSuccess( response, PcrfErrorCode.success );
	}

	/**
	 * Returns the ESR list held by the local CoA executor.
	 */
	private void handleGetEsrList( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.getEsrList.name() );
		vertx.eventBus().request( "bras.coa.executor.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Publishes an ESR list reload to every CoA executor consumer and answers success without
	 * waiting.
	 */
	private void handleReloadEsrList( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.reloadEsrList.name() );
		vertx.eventBus().publish( "bras.coa.executor.verticle", command );
        responseSuccess(response, PcrfErrorCode.success);
    }

	/**
	 * Notifies the shaper verticle that an SSID changed and returns its reply. The SSID name and
	 * domain are required.
	 */
	private void handleSsidChanged( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.ssidChanged.name() );
		if ( !appendStrings( command, request, PARS_SSID_CHANGED, PARS_SSID_CHANGED_MANDATORY, response ) )
			return;
		vertx.eventBus().request( "shaper.verticle.json", command, cmdr -> {
					if ( cmdr.succeeded() ) {
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( ( ( JsonObject ) cmdr.result().body() ).encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( cmdr.cause() );
						logger.error( json.encode(), cmdr.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Notifies the shaper verticle of a shaper change for an AP domain, with optional SSID name
	 * and domain.
	 */
	private void handleShaperChanged( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.shaperChanged.name() );
		if ( !appendStrings( command, request, PARS_SHAPER_CHANGED, PARS_SHAPER_CHANGED_MANDATORY, response ) )
			return;
		vertx.eventBus().request( "shaper.verticle.json", command, cmdr -> {
					if ( cmdr.succeeded() ) {
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( ( ( JsonObject ) cmdr.result().body() ).encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( cmdr.cause() );
						logger.error( json.encode(), cmdr.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Notifies the shaper verticle that a shaper was inserted for the given AP domain.
	 */
	private void handleShaperInserted( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.shaperInserted.name() );
		if ( !appendStrings( command, request, PARS_SHAPER_INSERTED, PARS_SHAPER_INSERTED_MANDATORY, response ) )
			return;
		vertx.eventBus().request( "shaper.verticle.json", command, cmdr -> {
					if ( cmdr.succeeded() ) {
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( ( ( JsonObject ) cmdr.result().body() ).encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( cmdr.cause() );
						logger.error( json.encode(), cmdr.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Notifies the shaper verticle that a shaper was deleted for the given AP domain.
	 */
	private void handleShaperDeleted( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.shaperDeleted.name() );
		if ( !appendStrings( command, request, PARS_SHAPER_DELETED, PARS_SHAPER_DELETED_MANDATORY, response ) )
			return;
		vertx.eventBus().request( "shaper.verticle.json", command, cmdr -> {
					if ( cmdr.succeeded() ) {
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( ( ( JsonObject ) cmdr.result().body() ).encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( cmdr.cause() );
						logger.error( json.encode(), cmdr.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Accepts an account on the MAC auth command address. All five account parameters must be
	 * present and non-empty.
	 */
	private void handleAccountAccept( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.accountAccept.name() );
		if ( !appendStrings( command, request, PARS_ACCOUNT, PARS_ACCOUNT_MANDATORY, response ) )
			return;
		vertx.eventBus().request( "mac.auth.verticle.cmd", command, cmdr -> {
					if ( cmdr.succeeded() ) {
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( ( ( JsonObject ) cmdr.result().body() ).encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( cmdr.cause() );
						logger.error( json.encode(), cmdr.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Rejects an account with the same five mandatory parameters as accept, differing only in the
	 * command name.
	 */
	private void handleAccountReject( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.accountReject.name() );
		if ( !appendStrings( command, request, PARS_ACCOUNT, PARS_ACCOUNT_MANDATORY, response ) )
			return;
		vertx.eventBus().request( "mac.auth.verticle.cmd", command, cmdr -> {
					if ( cmdr.succeeded() ) {
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( ( ( JsonObject ) cmdr.result().body() ).encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( cmdr.cause() );
						logger.error( json.encode(), cmdr.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Disconnects an account through the account disconnect verticle. Each of the eight parameters
	 * is copied only when present.
	 */
	private void handleAccountDisconnect( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.accountDisconnect.name() );
		if ( !appendStrings( command, request, PARS_ACCOUNT_DISCONNECT, null, response ) )
			return;
		vertx.eventBus().request( "account.disconnect.verticle", command, cmdr -> {
					if ( cmdr.succeeded() ) {
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( ( ( JsonObject ) cmdr.result().body() ).encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( cmdr.cause() );
						logger.error( json.encode(), cmdr.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Concatenates the scrape text of every Prometheus registry inside the Micrometer global
	 * composite. With no Prometheus registry, the body is empty.
	 */
	private void prometheusScrapeHandler( final RoutingContext context ) {
		final String scraped = Metrics.globalRegistry.getRegistries().stream()
				.filter( PrometheusMeterRegistry.class::isInstance )
				.map( PrometheusMeterRegistry.class::cast )
				.map( PrometheusMeterRegistry::scrape )
				.reduce( new StringBuilder(), StringBuilder::append, StringBuilder::append )
				.toString();
		context.response().putHeader( HttpHeaders.CONTENT_TYPE, " text/plain" ).end( scraped );
	}

	/**
	 * Reports whether TCP/IP joining is enabled and, when it is, the cluster state and each
	 * configured member with local and active flags. Without TCP/IP join, only enabled false is
	 * returned.
	 */
	private void handleClusterStatistics( RoutingContext context ) {
		JsonObject result = new JsonObject();
		// Takes the first Hazelcast instance in this JVM. At least one instance must exist, or
		// iterator().next() throws before any response is written.
		final HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
			final Cluster cluster = hazelcast.getCluster();
			final TcpIpConfig tcpIpConfig = hazelcast.getConfig().getNetworkConfig().getJoin().getTcpIpConfig();
			final boolean clusterEnabled = tcpIpConfig.isEnabled();
			result.put( "enabled", clusterEnabled );
			if ( clusterEnabled ) {
				final List< String > members = tcpIpConfig.getMembers();
				final String localMember = cluster.getLocalMember().getAddress().getHost();
				final Set< String > activeMembers = cluster.getMembers().stream()
						.map( member -> member.getAddress().getHost() )
						.collect( Collectors.toSet() );
				final JsonArray membersJson = new JsonArray();
                for (String member : members) {
                    final JsonObject memberJson = new JsonObject();
                    memberJson.put( "address", member );
                    // Configured members are listed even when they are not in the live member set,
                    // where active is false. Live members that are not configured are not listed.
                    memberJson.put( "local", member.equals( localMember ) );
                    memberJson.put( "active", activeMembers.contains( member ) );
                    membersJson.add( memberJson );
                }
				result.put( "state", cluster.getClusterState() );
				result.put( "members", membersJson );
			}
		JsonObject reply = new JsonObject();
		reply.put( JsonMsgLabel.data.name(), result );
		PcrfJsonTools.appendStatus( reply, PcrfErrorCode.success );
		context.response().putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( reply.encode() );
	}

	/**
	 * Builds one JSON entry per configured map name with local size, get and put counts, loader
	 * misses and stores, and miss rate. The result is logged at info level and returned.
	 */
	private JsonArray getHazelcastMapSize() {
		final HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
		final JsonArray maps = hazelcast.getConfig().getMapConfigs().entrySet().stream()
				.map( e -> {
					final String mapId = e.getKey();
					final JsonObject mapInfo = new JsonObject();
					mapInfo.put( "map_id", mapId );
					// getMap is called by name for each configured map. When the result is null,
					// only map_id is returned for that map.
					final IMap iMap = hazelcast.getMap( mapId );
                    if (iMap == null) return mapInfo;
					// LocalMapStats are per member, so the counts cover only entries and
					// operations on this JVM.
					final LocalMapStats stats = iMap.getLocalMapStats();
					final long gets = stats.getGetOperationCount();
					final long puts = stats.getPutOperationCount();
					// Misses and stores come from MapLoaderMetrics counters tagged with cache
					// equal to the map name, not from Hazelcast statistics.
					final double misses = MapLoaderMetrics.METRIC_REGISTRY.counter( MapLoaderMetrics.field("misses"), "cache", mapId ).count();
					final double stores = MapLoaderMetrics.METRIC_REGISTRY.counter( MapLoaderMetrics.field("stores"), "cache", mapId ).count();
					// miss_rate is misses divided by local gets, and 0.0 when there were no gets.
					// For example, 50 misses over 200 gets gives 0.25.
					return mapInfo
							.put( "map_size", iMap.size() )
							.put( "gets", gets )
							.put( "puts", puts )
							.put( "misses", misses )
							.put( "stores", stores )
							.put( "miss_rate", gets > 0 ? ( float ) misses / gets : 0.0f )
							;
				} )
				.collect( new JsonCollector() );
		logger.info( "JVM hazelcast imap size: {}", maps );
		return maps;
	}

	/**
	 * Wraps the per-map statistics under a maps key inside data, with a success status.
	 */
	private void handleGetHazelcastLocal( RoutingContext context ) {
		JsonObject result = new JsonObject();
		result.put( PcrfSystemProp.maps.name(), getHazelcastMapSize() );
		JsonObject reply = new JsonObject();
		reply.put( JsonMsgLabel.data.name(), result );
		PcrfJsonTools.appendStatus( reply, PcrfErrorCode.success );
		context.response().putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( reply.encode() );
	}

	/**
	 * Calls evictAll on every configured map of the first Hazelcast instance, then answers
	 * success. Maps for which getMap returns null are skipped.
	 */
	private void handleGetHazelcastLocalEvict( RoutingContext context ) {
		final HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
		hazelcast.getConfig().getMapConfigs().entrySet().forEach( e -> {
			final String mapId = e.getKey();
			final IMap iMap = hazelcast.getMap( mapId );
            if (iMap != null) iMap.evictAll();
		} );
        responseSuccess(context.response(), PcrfErrorCode.success);
    }

	/**
	 * Returns the cached subnets held by the local subnet verticle.
	 */
	private void handleGetLruSubnet( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.lruSubnets.name() );
		vertx.eventBus().request( "subnets.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Evicts the subnets listed in the POST body's subnets array. A body that gives no JSON object
	 * is answered with 400. When the key is absent, a null array is forwarded as is.
	 */
	private void handleEvictSubnet( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject input = context.body().asJsonObject();
		if ( input == null ) {
			responseError( response, HttpResponseStatus.BAD_REQUEST, PcrfErrorCode.mandatoryParamNotFound, null, JsonMsgLabel.subnets.name() );
			return;
		}
		final JsonArray array = input.getJsonArray( JsonMsgLabel.subnets.name() );
		final JsonObject command = new JsonObject()
				.put( JsonMsgLabel.command.name(), PcrfCommand.evictSubnet.name() )
				.put( JsonMsgLabel.subnets.name(), array );
		vertx.eventBus().request( "subnets.verticle", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Returns the cached SSIDs from the local accounting DB store.
	 */
	private void handleGetLruSsid( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.lruSsid.name() );
		vertx.eventBus().request( "acct.db.store.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Publishes an SSID evict to every accounting store consumer, using the same parameters as an
	 * SSID change, and answers success without waiting.
	 */
	private void handleEvictSsid( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.evictSsid.name() );
		if ( !appendStrings( command, request, PARS_SSID_CHANGED, PARS_SSID_CHANGED_MANDATORY, response ) )
			return;
		vertx.eventBus().publish( "acct.db.store.verticle.cmd", command );
        responseSuccess( response, PcrfErrorCode.success);
	}

	/**
	 * Lists applications, optionally by name and with limits, from the apps verticle.
	 */
	private void handleAppsList( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.getAppsList.name() );
		appendLimits( command, request );
		if ( !appendStrings( command, request, PARS_GET_APPS_LIST, null, response ) )
			return;
		vertx.eventBus().request( "apps.verticle", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Builds and sends an applications file for the given name. The apps array is fetched, written
	 * to a file with AppsUtils, streamed, and deleted after sending. Each failure answers 404 with
	 * its own error code.
	 */
	private void handleAppsFile( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.getAppsContent.name() );
		String name = request.getParam( JsonMsgLabel.name.name() );
		if ( name == null || name.isEmpty() ) {
			responseError( response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.mandatoryParamNotFound, null, JsonMsgLabel.name.name() );
			return;
		}
		command.put( JsonMsgLabel.name.name(), name );
		vertx.eventBus().request( "apps.verticle", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						final JsonArray appsArray = result.getJsonArray( JsonMsgLabel.apps.name() );
						// A reply without an apps array is treated as unknown content, which
						// differs from a failed request handled in the outer else.
						if ( appsArray == null ) {
							responseError( response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.appsContentNotFound, null, name );
							return;
						}
						AppsUtils.writeToFile( appsArray, name, res -> {
							if ( res.succeeded() ) {
								File file = res.result();
								logger.debug( "Send apps file {}", file.getAbsolutePath() );
								// deleteFile runs in the sendFile completion callback, whether or
								// not the send succeeded, so generated files do not accumulate.
								response.putHeader( HttpHeaders.CONTENT_TYPE, "application/octet-stream" )
										.putHeader( HttpHeaders.CONTENT_LENGTH, Long.toString( file.length() ) )
										.putHeader( HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate" )
										.putHeader( HttpHeaders.EXPIRES, "0" )
										.sendFile( file.getAbsolutePath(), send -> deleteFile( file ) );
								} else {
									// Both the name and the cause's message are passed as
									// arguments to the errorWhileBuildAppsFile status.
									responseError( response,
											HttpResponseStatus.NOT_FOUND,
											PcrfErrorCode.errorWhileBuildAppsFile,
											res.cause(),
											name,
											res.cause().getMessage() );
								}
							}
						);
					} else {
						// A failed bus request is reported as appsFileNotFound, with the cause
						// logged by responseError.
						responseError( response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.appsFileNotFound, ar.cause(), name );
					}
				}
		);
	}

	/**
	 * Sends a BRAS CoA applications reauth for the required apps_id. The CoA outcome is only
	 * logged, and success is answered immediately.
	 */
	private void handleAppsReauth( RoutingContext context ) {
		HttpServerRequest request = context.request();
		HttpServerResponse response = context.response();
		JsonObject command = new JsonObject()
				.put( JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name() )
				.put( JsonMsgLabel.subCommand.name(), CoaCmd.appsReauth.name() )
				.put( JsonMsgLabel.coa_type.name(), CoaType.BRAS.name());
		if ( !appendStrings( command, request, PARS_APPS_REAUTH, PARS_APPS_REAUTH_MANDATORY, response ) )
			return;
		vertx.eventBus().request( "bras.coa.executor.verticle", command, r -> {
			if ( r.succeeded() ) {
				logger.debug( "CoA command {} successfully response {}", command.encode(), r.result().body() );
			} else {
				logger.error( "CoA command {} failed response {}", command.encode(), r.cause().getMessage() );
			}
		} );
		responseSuccess( response, PcrfErrorCode.success );
	}

	/**
	 * Returns cached tariffs from the local open-session verticle.
	 */
	private void handleGetLruTariff( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.getLruTariff.name() );
		vertx.eventBus().request( "open.session.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Evicts the tariffs listed in the POST body's tariff array. A body that gives no JSON object
	 * is answered with 400, and the array is forwarded even when it is null.
	 */
	private void handleEvictTariff( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject input = context.body().asJsonObject();
		if ( input == null ) {
			responseError( response, HttpResponseStatus.BAD_REQUEST, PcrfErrorCode.mandatoryParamNotFound, null, JsonMsgLabel.tariff.name() );
			return;
		}
		final JsonArray array = input.getJsonArray( JsonMsgLabel.tariff.name() );
		final JsonObject command = new JsonObject()
				.put( JsonMsgLabel.command.name(), PcrfCommand.evictTariff.name() )
				.put( JsonMsgLabel.tariff.name(), array );
		vertx.eventBus().request( "open.session.verticle.local", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Looks up a MAC record by mac and user_domain, both required, and returns the MAC auth
	 * verticle's reply.
	 */
	private void macGet( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.macGet.name() );
		if ( !appendStrings( command, request, PARS_MAC_GET, PARS_MAC_GET_MANDATORY, response ) )
			return;
		vertx.eventBus().request( "mac.auth.verticle.cmd", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Deletes a MAC record. It uses the same required parameters as macGet and is routed on HTTP
	 * DELETE.
	 */
	private void macDelete( RoutingContext context ) {
		HttpServerResponse response = context.response();
		HttpServerRequest request = context.request();
		JsonObject command = new JsonObject().put( JsonMsgLabel.command.name(), PcrfCommand.macDelete.name() );
		if ( !appendStrings( command, request, PARS_MAC_GET, PARS_MAC_GET_MANDATORY, response ) )
			return;
		vertx.eventBus().request( "mac.auth.verticle.cmd", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Forwards the whole POST JSON body under the mac key to the MAC auth verticle and returns its
	 * reply. The body is not validated here.
	 */
	private void macPost( RoutingContext context ) {
		HttpServerResponse response = context.response();
		JsonObject input = context.body().asJsonObject();
		JsonObject command = new JsonObject()
				.put( JsonMsgLabel.command.name(), PcrfCommand.macPost.name() )
				.put( JsonMsgLabel.mac.name(), input );
		vertx.eventBus().request( "mac.auth.verticle.cmd", command, ar -> {
					if ( ar.succeeded() ) {
						JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
	}

	/**
	 * Forwards an AP-exists trap from the POST body under data to the trap verticle and returns
	 * its reply or the converted error.
	 */
	private void handleTrapApExists( final RoutingContext context ) {
		final HttpServerResponse response = context.response();
		final JsonObject input = context.body().asJsonObject();
		final JsonObject command = new JsonObject()
                .put( JsonMsgLabel.command.name(), PcrfCommand.trapApExists.name() )
                .put( JsonMsgLabel.data.name(), input );
        vertx.eventBus().request( "trap.verticle.cmd", command, ar -> {
					if ( ar.succeeded() ) {
                        final JsonObject result = ( JsonObject ) ar.result().body();
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( result.encode() );
					} else {
						final JsonObject json = PcrfJsonTools.checkJsonMessage( ar.cause() );
						logger.error( json.encode(), ar.cause() );
						response.putHeader( HttpHeaders.CONTENT_TYPE, "application/json" ).end( json.encode() );
					}
				}
		);
    }
}
