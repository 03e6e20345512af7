/*
 * Northbound is a lazily created singleton that boots a Spring context once and then runs each
 * incoming SOAP request through a commander bean chosen by class or bean name. The constructor
 * configures logging, reads the service version, refreshes the context on a helper thread, and
 * loads the RADIUS attribute list. handle() reads the SOAP action from the Axis2 message context,
 * may swap the current user for the realUserName one, and fills the request with client IP, role,
 * name and locale. It then checks method access, runs the commander, stores its logs and sends its
 * EMS signal. The order matters because setClientParams reads the user that
 * createUserDetailsByRealUsername may install, and the access check reads the role that
 * setClientParams stores; the finally block records metrics and, for outer calls, clears the
 * current RequestInfo.
 */
package org.cyberix.radius.nbi.service;

import io.micrometer.core.instrument.Timer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.TransportHeaders;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.util.Strings;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.metric.MetricCore;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.LogsInfo;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.authService.AuthUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.IResponseObjectFactory;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.storage.LogStorage;
import org.cyberix.radius.nbi.storage.auth.AuthServiceStorage;
import org.cyberix.radius.nbi.tools.CyberixUncaughtHandler;
import org.cyberix.radius.nbi.tools.ManifestManager;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.XmlManager;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Northbound {

  private static final String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

  /**
   * Volatile so the double-checked locking in getInstance never hands out a partly constructed
   * object.
   */
  private static volatile Northbound instance;

  private final ClassPathXmlApplicationContext springContext;

  private Northbound() throws CyberixException {
    // Log4j is configured from the fixed path unless the system property is set to something other
    // than "false"; a configuration failure is only logged, so construction carries on.
    if (System.getProperty("cyberix.softwlc.nbi.test", "false").equals("false")) {
      try {
        Configurator.initialize(null, "/etc/cyberix-radius-nbi/log4j2.xml");
      } catch (Throwable th) {
        Log.l.fatal("Failed to configure log4j", th);
      }
    }

    Log.l.error("--------------------------- START RADIUS Northbound service ---------------------------------");
    try {
      // Read version from the manifest of the service archive
      final String serviceAarPath = "/var/lib/cyberix-axis/services/RadiusNbiService.aar";
      final String version = ManifestManager.getParameter(serviceAarPath,
                                                          Attributes.Name.IMPLEMENTATION_VERSION);

      Log.l.error("NBI version: " + version);

      ClassLoader classLoader = this.getClass().getClassLoader();
      URL contextUrl = classLoader.getResource("spring/radiusNbiContext.xml");
      if (contextUrl == null) {
        throw new NullPointerException("Not found spring context");
      }

      // Created with refresh set to false, so the post-processor below can be added before any
      // bean is built.
      springContext = new ClassPathXmlApplicationContext(
          new String[] {contextUrl.toString()}, false);
      springContext.setClassLoader(classLoader);
      springContext.registerShutdownHook();

      // A one-slot list acts as a holder the lambda can fill, since locals captured by a lambda
      // must be effectively final; join() on the worker thread makes its write visible here.
      final List<BeanUtilsBean> utilsBeanList = new ArrayList<>(1);
      // Runs during refresh on the worker thread: it publishes the version string as the singleton
      // bean "version" and captures the BeanUtilsBean instance obtained under that thread's
      // context class loader.
      springContext.addBeanFactoryPostProcessor(beanFactory -> {
        beanFactory.registerSingleton("version", version);

        utilsBeanList.add(BeanUtilsBean.getInstance());
      });

      // Refresh the context in a separate thread with the service class loader
      Thread thread = new Thread(springContext::refresh);
      // Beans are created with the service class loader as the thread context loader; the handler
      // keeps whatever escapes refresh so it can be rethrown on this thread after join().
      thread.setContextClassLoader(classLoader);
      final CyberixUncaughtHandler handler = new CyberixUncaughtHandler();
      thread.setUncaughtExceptionHandler(handler);
      thread.start();
      thread.join();
      if (handler.getError() != null) {
        throw handler.getError();
      }

      // get(0) relies on the post-processor having run; if it did not, the
      // IndexOutOfBoundsException falls into the Throwable branch and becomes a system error.
      if (utilsBeanList.get(0) != null) {
        BeanUtilsBean.setInstance(utilsBeanList.get(0));
      }

      final String RADIUS_GROUP = "radius-attributes";

      // The bean gives the attribute file name; its "radius-attributes" group is parsed and stored
      // statically in RadiusAttr for later lookups.
      final String radiusAttributes = springContext.getBean("radiusAttributesFilename", String.class);
      RadiusAttr.setAttrList(XmlManager.loadRadiusAttributes(RADIUS_GROUP, radiusAttributes));

      ErrorCode.check();

      Log.l.debug("Finish init service");
    } catch (CyberixException ex) {
      Log.l.error("Failed to init Northbound service", ex);
      throw ex;
    } catch (Throwable e) {
      Log.l.error("System error while init Northbound service", e);
      throw new SystemErrorException(e, new Object[] {"System error while init Northbound service"});
    }
  }

  /**
   * If the constructor throws, instance stays null, so the next call tries the whole
   * initialisation again.
   */
  public static Northbound getInstance() throws CyberixException {
    if (instance == null) {
      synchronized (Northbound.class) {
        if (instance == null) {
          instance = new Northbound();
        }
      }
    }

    return instance;
  }

  /**
   * This overload and the next two only fill in defaults: a null name means lookup by class, and
   * inner defaults to false.
   */
  public <T extends IResponse> T handle(Class<? extends ICommander<T>> commander,
                                         INbiRequest request) {
    return handle(null, commander, request, false);
  }

  public <T extends IResponse> T handle(Class<? extends ICommander<T>> commander,
                                        INbiRequest request, boolean inner) {
    return handle(null, commander, request, inner);
  }

  public <T extends IResponse> T handle(String name, Class<? extends ICommander<T>> commander,
                                        INbiRequest request) {
    return handle(name, commander, request, false);
  }

  /**
   * With inner set to true, the call is nested in another request: it skips the realUserName
   * switch, the access check and RequestInfo.remove(), so the outer call's user and locale stay in
   * place.
   */
  public <T extends IResponse> T handle(String name, Class<? extends ICommander<T>> commander,
                                        INbiRequest erequest, boolean inner) {
    Log.l.debug(() -> "<================ Start: " + commander.getSimpleName() + ", inner " + inner
            + " ===============>");
    // Stays FAILED unless a response or CyberixException supplies a code; the finally block reports
    // it to the processed counter.
    ErrorCode code = ErrorCode.FAILED;
    // A null request is replaced by an empty NbiRequestImpl so the parameter setters below have a
    // target.
    INbiRequest request = erequest != null ? erequest : new NbiRequestImpl();
    final MessageContext inMessageContext = MessageContext.getCurrentMessageContext();
    // Without a current message context the action is UNKNOWN_ACTION and the client IP is empty.
    final String action = getSoapAction(inMessageContext);
    Timer.Sample sample = null;
    try {
      if (!inner) {
        createUserDetailsByRealUsername(inMessageContext);
      }
      setClientParams(request, inMessageContext);

      if (!inner) {
        final boolean userHasMethodAccess = checkUserMethodAccess(request, action);
        // A denied call returns METHOD_NOT_ALLOWED without running the commander; code is still
        // FAILED and sample is null, so metrics count it as FAILED with no timing.
        if (!userHasMethodAccess) {
          return IResponseObjectFactory.createResponseObject(commander, ErrorCode.METHOD_NOT_ALLOWED, null, action);
        }
      }

      final ICommander<T> cmdHandler;

      // Lookup by name returns a raw ICommander, which is assigned unchecked to ICommander<T>;
      // lookup by class returns the single bean of that type.
      if (name != null) {
        cmdHandler = springContext.getBean(name, ICommander.class);
      } else {
        cmdHandler = springContext.getBean(commander);
      }
      // Timing starts after bean lookup, so it covers the commander, log storage and the EMS post.
      sample = getMetricCore().getSample();
      Log.l.debug(() -> "-------> NbiRequest: " + request.info());

      T response = cmdHandler.handle(request);

      Log.l.debug(() -> "<-------NbiResponse: " + response);

      logCommand(cmdHandler);
      // A CyberixException from the EMS post turns the result into an error response even though
      // the commander already finished.
      sendEmsSignal(cmdHandler);

      // The metric code comes from the response's own code, so a response with a failure code
      // counts as that failure.
      code = ErrorCode.getByCode(response.getCode());
      return response;
    } catch (CyberixException | RuntimeException ex) {
      Log.l.error(() -> "Failed. commander " + commander.getSimpleName() + "; request " + request.info(), ex);
      // Only CyberixException carries a code; a RuntimeException is counted as FAILED, though an
      // error response is still built from it.
      if (ex instanceof CyberixException) {
        code = ((CyberixException) ex).getCode();
      }
      return IResponseObjectFactory.createResponseObject(commander, ex);
    } finally {
      // stop() records the elapsed nanoseconds in the timer for this action; 0 means the commander
      // never started.
      long ns = sample != null ? sample.stop(getMetricCore().getExecuteTimer(action)) : 0;
      if (!inner) {
        RequestInfo.remove();
      }
      // The context is read again here, and a missing one counts as "unknown", whereas
      // setClientParams uses an empty string.
      final String clientIp = Optional.ofNullable(MessageContext.getCurrentMessageContext())
              .map(mc -> (String) mc.getProperty(MessageContext.REMOTE_ADDR))
              .orElse("unknown");
      getMetricCore().incrementProcessed(clientIp, action, code);
      Log.l.debug(() -> "<================ Finish: " + commander.getSimpleName() + " in " + ns / 1000 + " micros" +
              " ===============>");
    }
  }

  public <T> T getBean(Class<T> requiredType) {
    return this.springContext.getBean(requiredType);
  }

  public <T> T getBean(String name, Class<T> requiredType) {
    return this.springContext.getBean(name, requiredType);
  }

  public <T> T getBean(Class<T> requiredType, Object... args) {
    return this.springContext.getBean(requiredType, args);
  }

  /**
   * Locale precedence: the argument, then the current request's locale (set by setClientParams),
   * then Locale.UK; getCurrent() must return a RequestInfo when no locale is given.
   */
  public String getMessage(String code, Object[] args, String defMessage, Locale locale) {
    if (locale == null) {
      final RequestInfo requestInfo = RequestInfo.getCurrent();
      locale = requestInfo.getLocale();
      if (locale == null) {
        locale = Locale.UK;
      }
    }
    return this.springContext.getMessage(code, args, defMessage, locale);
  }

  /**
   * No-op when the commander supplies no parameters or no action; otherwise the parameter map is
   * posted to that action through the NbiHttpSender bean.
   */
  private void sendEmsSignal(ICommander<?> commander) throws CyberixException {
    CyberixPair<String, Map<String, String[]>> requestParams = commander.getEmsNbiRequestParams();
    if (requestParams == null) {
      return;
    }
    final String action = requestParams.getParamOne();
    if (action == null) {
      return;
    }
    NbiHttpSender sender = getBean(NbiHttpSender.class);
    sender.sendPost(action, requestParams.getParamTwo());
  }

  /**
   * Storage failures are logged and swallowed, so a logging problem never changes the response.
   */
  private void logCommand(ICommander commander) {
    LogsInfo logsInfo = commander.getLogs();
    if (logsInfo == null) {
      return;
    }
    try {
      getBean(LogStorage.class).set(logsInfo);
    } catch (Exception ex) {
      Log.l.error("Failed to logging action", ex);
    }
  }

  /**
   * Strips every run of word characters ending in a colon, for example "urn:getUser" becomes
   * "getUser" and "urn:a:b" becomes "b".
   */
  private static final Pattern URN_PREFIX_PATTERN = Pattern.compile("(\\w*:)");
  public static final String ACCEPT_LANGUAGE_HEADER = "accept-language";
  private static final String UNKNOWN_ACTION = "UNKNOWN_ACTION";
  public static final String REAL_USERNAME = "realUserName";

  private String getSoapAction(MessageContext inMessageContext) {
    final String soapAction =
            Optional.ofNullable(inMessageContext)
                    .map(MessageContext::getSoapAction)
                    .map(URN_PREFIX_PATTERN::matcher)
                    .map(matcher -> matcher.replaceAll(""))
                    .orElse(UNKNOWN_ACTION);
    Log.l.debug(() -> "getSoapAction: " + soapAction);
    return soapAction;
  }

  /**
   * Locale sources in order: a non-blank LOCALE already in the request, the ws-i18n
   * international/locale SOAP header, the Accept-Language transport header, and "en" only when
   * there are no transport headers at all.
   */
  private void setClientParams(INbiRequest request, MessageContext inMessageContext) {

    final String clientIp = Optional.ofNullable(inMessageContext)
            .map(mc -> (String) mc.getProperty(MessageContext.REMOTE_ADDR))
            .orElse("");
    request.setParam(INbiRequest.NbiRequestKey.CLIENT_IP, clientIp);
    getMetricCore().incrementClients(clientIp);
    final SOAPEnvelope envelope = Optional.ofNullable(inMessageContext)
            .map(MessageContext::getEnvelope)
            .orElse(null);
    String locale = request.getParam(INbiRequest.NbiRequestKey.LOCALE);
    if (StringUtils.isBlank(locale) && envelope != null) {
      final SOAPHeader header = envelope.getHeader();
      final OMElement international = header.getFirstChildWithName(
          new QName("http://www.w3.org/2005/09/ws-i18n", "international"));

      if (international != null) {
        final OMElement localeElement =
            international.getFirstChildWithName(new QName("http://www.w3.org/2005/09/ws-i18n", "locale"));
        if (localeElement != null) {
          locale = localeElement.getText();
        }
      }
    }

    final TransportHeaders headers = Optional.ofNullable(inMessageContext)
            .map(mc -> (TransportHeaders) mc.getProperty(MessageContext.TRANSPORT_HEADERS))
            .orElse(null);
    if (Strings.isBlank(locale)) {
      if (headers != null) {
        locale = headers.get(ACCEPT_LANGUAGE_HEADER);
      } else {
        locale = Locale.UK.getLanguage();
      }
    }

    // LocaleUtils accepts forms like "en" or "ru_RU"; a raw Accept-Language value such as
    // "en-US,en;q=0.9" fails to parse, is logged, and UK stays in force.
    Locale currentLocale = Locale.UK;
    try {
      currentLocale = LocaleUtils.toLocale(locale);
    } catch (Throwable t) {
      Log.l.warn(String.format("Incorrect locale from client: '%s'", locale), t);
    }

    // Depends on a current RequestInfo that carries user details; the role and its name go into
    // the request, and the parsed locale also goes into RequestInfo for getMessage.
    final RequestInfo requestInfo = RequestInfo.getCurrent();
    final UserDetails clientRole = requestInfo.getUserDetails();
    request.setParam(INbiRequest.NbiRequestKey.CLIENT_ROLE, clientRole);
    request.setParam(INbiRequest.NbiRequestKey.CLIENT_NAME, clientRole.getName());
    requestInfo.setLocale(currentLocale);
    request.setParam(INbiRequest.NbiRequestKey.LOCALE, currentLocale);
  }

  /**
   * Scans the wsse:Security/UsernameToken children, and the first realUserName element decides the
   * outcome. A blank value is ignored, while a non-blank one is allowed only for a service user
   * and must resolve to at least one attribute in AuthServiceStorage. On success, a new
   * RequestInfo for that user replaces the current one, before setClientParams reads it.
   */
  private void createUserDetailsByRealUsername(MessageContext inMessageContext)
      throws CyberixException {

    final Optional<SOAPEnvelope> envelopeOpt = Optional.ofNullable(inMessageContext)
            .map(MessageContext::getEnvelope);
    if (envelopeOpt.isPresent()) {
      final SOAPEnvelope envelope = envelopeOpt.get();
      final SOAPHeader header = envelope.getHeader();
      final OMElement Security = header.getFirstChildWithName(
              new QName(NS_WSSE, "Security", "wsse"));
      final OMElement UsernameToken = Security.getFirstChildWithName(
              new QName(NS_WSSE, "UsernameToken", "wsse"));
      final Iterator<OMElement> iterator = UsernameToken.getChildElements();
      while (iterator.hasNext()) {
        OMElement element = iterator.next();
        if (REAL_USERNAME.equals(element.getLocalName())) {
          final String realUserName = element.getText();
          Log.l.debug("%s found %s", REAL_USERNAME, realUserName);
          if(StringUtils.isNotBlank(realUserName)) {
            // Only a service user may act on behalf of another user
            final UserDetails userDetails = RequestInfo.getCurrent().getUserDetails();
            if (!userDetails.isServiceUser()) {
              throw CyberixException.localized(ErrorCode.INCORRECT_HEADER);
            }
            AuthUser user = new AuthUser(realUserName);
            getAuthServiceStorageBean().fillAllAttributes(user, false);
            if (user.getAttrList().isEmpty()) {
              throw new CyberixException(ErrorCode.INCORRECT_AUTH_USER);
            }
            RequestInfo.setCurrent(new RequestInfo(new UserDetails(realUserName, user.getAttrList())));
          }
          return;
        }
      }
    }
  }

  public void close() {
    Log.l.debug("====================== CLOSE Server (Run) ==================");

    // Destroys the context only if it is still active, so repeated calls are harmless.
    if (this.springContext != null && this.springContext.isActive()) {
      this.springContext.destroy();
    }

    Log.l.debug("====================== CLOSE Server (Finish) ==================");
  }

  /**
   * The metrics bean is looked up by name on every call instead of being cached.
   */
  public MetricCore getMetricCore() {
    return this.springContext.getBean("metricCore", MetricCore.class);
  }

  public AuthServiceStorage getAuthServiceStorageBean() {
    return springContext.getBean(AuthServiceStorage.class);
  }

  /**
   * A request with no stored role is always denied; otherwise the role decides whether the
   * stripped SOAP action is allowed.
   */
  private boolean checkUserMethodAccess(INbiRequest request, String action) {
    final UserDetails userDetails = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
    return userDetails != null && userDetails.isAllowedMethod(action);
  }
}
