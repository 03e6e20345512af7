package org.cyberix.softwlc.apb;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.jsr356.server.ServerContainer;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.cyberix.softwlc.apb.service.APBServiceConfigurator;
import org.cyberix.softwlc.apb.service.APBServiceEndpoint;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.utils.VersionInfo;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Основной класс приложения apb (Access Point Binder).
 * Загружает конфигурацию, настраивает и запускает Jetty веб сервер.
 */
public final class ApbServer {


  private static final Logger logger = LoggerFactory.getLogger(ApbServer.class);

  /**
   * Each option name is paired with the default below it; makeOptions builds the help text from
   * both, and main uses them in getOptionValue.
   */
  private static final String OPT_CONFIG = "config";
  private static final String DEF_CONFIG = "/etc/cyberix-apb/application.conf";

  private static final String OPT_WEB = "web";
  private static final String DEF_WEB = "/usr/share/cyberix-apb/web";

  private static final String OPT_PORT = "port";
  private static final int DEF_PORT = 8090;

  private static final String  OPT_MAX_THREADS = "maxThreads";
  /**
   * Значение по умолчанию для ограничения количества задействованных потоков Jetty
   */
  private static final int DEF_MAX_THREADS = 150;

  /**
   * Значение по умолчанию для минимального количества потока Jetty
   */
  private static final int DEF_MIN_THREADS = 10;

  /**
   * Значение по умолчанию для таймаута простоя (в милисекундах)
   */
  private static final int DEF_IDLE_TIMEOUT = 5000;

  /**
   * Fixed capacity of the ArrayBlockingQueue handed to the worker pool; no command-line option
   * changes it.
   */
  private static final int DEF_QUEUE_CAPACITY = 1000;

  private static final String OPT_ACCEPT_QUEUE = "acceptQueue";

  /**
   * Значение по умолчанию для размера очереди подключений
   */
  private static final int DEF_ACCEPT_QUEUE = 0;

  private static final String OPT_MAX_TEXT_MESSAGE_BUFFER_SIZE = "maxTextMessageBufferSize";
  /**
   * 512 * 1024 = 524288, used when the option is absent or not a number.
   */
  private static final int DEF_MAX_TEXT_MESSAGE_BUFFER_SIZE = 512 * 1024;

  /**
   * Приватный конструктор класс приложения apb
   */
  private ApbServer() {
    // Throwing here means even reflective construction fails; the class is used only through its
    // static members.
    throw new UnsupportedOperationException();
  }

  public static void main(String[] args) {
    // Captured before option parsing so the logged startup time also covers parsing and creation
    // of the application context.
    final long startupTime = System.currentTimeMillis();

    final CommandLine commandLine = parseOptions(args);

    final VersionInfo versionInfo = new VersionInfo();
    final String version = versionInfo.getVersion();

    // Registered before startup, so the message is also logged when the failure path calls
    // System.exit(1).
    Runtime.getRuntime().addShutdownHook(new Thread(() -> logger.error("APB server stopped (version: {})", version)));

    // All values stay strings here; the numeric ones go through NumberUtils.toInt later, which
    // returns the default for text that isn't a number, e.g. "-p abc" gives 8090.
    final String config = commandLine.getOptionValue(OPT_CONFIG, DEF_CONFIG);
    final String port = commandLine.getOptionValue(OPT_PORT, String.valueOf(DEF_PORT));
    final String maxThreads = commandLine.getOptionValue(OPT_MAX_THREADS, String.valueOf(DEF_MAX_THREADS));
    final String acceptQueue = commandLine.getOptionValue(OPT_ACCEPT_QUEUE, String.valueOf(DEF_ACCEPT_QUEUE));
    final String webDirectory = commandLine.getOptionValue(OPT_WEB, DEF_WEB);
    final String maxTextMessageBufferSize = commandLine.getOptionValue(OPT_MAX_TEXT_MESSAGE_BUFFER_SIZE,
            String.valueOf(DEF_MAX_TEXT_MESSAGE_BUFFER_SIZE));

    //noinspection OverlyBroadCatchBlock
    try (ApplicationContext applicationContext = ApplicationContext.create(config)) {

      final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(DEF_QUEUE_CAPACITY);
      // With "-t 200" the pool has max 200 threads, min 10, idle timeout 5000 ms, and queue
      // capacity 1000.
      final QueuedThreadPool queuedThreadPool = new QueuedThreadPool(NumberUtils.toInt(maxThreads, DEF_MAX_THREADS),
              DEF_MIN_THREADS, DEF_IDLE_TIMEOUT, queue);

      logger.info("Worker thread pool created with min={} max={} threads, queue size={}",
          queuedThreadPool.getMinThreads(), queuedThreadPool.getMaxThreads(), DEF_QUEUE_CAPACITY);

      // The pool is handed to the metrics before the server starts, so monitoring covers it from
      // its first thread.
      applicationContext.getMetrics().monitorServerThreadPool(queuedThreadPool);

      final Server jettyServer = new Server(queuedThreadPool);

      jettyServer.setStopAtShutdown(Boolean.TRUE);

      final int serverPort = NumberUtils.toInt(port, DEF_PORT);

      final ServerConnector connector = new ServerConnector(jettyServer);
      connector.setPort(serverPort);
      // The default 0 is passed to Jetty unchanged as the accept backlog.
      connector.setAcceptQueueSize(NumberUtils.toInt(acceptQueue, DEF_ACCEPT_QUEUE));
      connector.setReuseAddress(true);
      // Connection idle timeout is fixed at 3000 ms and does not come from the pool's
      // DEF_IDLE_TIMEOUT.
      connector.setIdleTimeout(3000);
      connector.setStopTimeout(0);

      jettyServer.addConnector(connector);

      // Must be built before the websocket container is configured, because configureContext
      // attaches to this handler.
      final ServletContextHandler servletContext = prepareContextHandler(new File(webDirectory));

      ServerContainer websocketWebContainer = WebSocketServerContainerInitializer.configureContext(servletContext);

      int bufferSize = NumberUtils.toInt(maxTextMessageBufferSize, DEF_MAX_TEXT_MESSAGE_BUFFER_SIZE);

      // Clients may negotiate either subprotocol; the configurator gets the parsed buffer size for
      // endpoint instances.
      ServerEndpointConfig ep = ServerEndpointConfig.Builder
              .create(APBServiceEndpoint.class, "/broadcast")
              .subprotocols(Arrays.asList("websock-roaming", "roaming-protocol"))
              .configurator(new APBServiceConfigurator(bufferSize)).build();

      websocketWebContainer.addEndpoint(ep);

      jettyServer.setHandler(servletContext);

      // start() also starts the servlet context, so JspStarter.doStart runs here.
      jettyServer.start();

      logger.error("APB server started on port {} in {} ms (version: {})", serverPort,
          System.currentTimeMillis() - startupTime, version);

      // Blocks until the server stops; after that the try-with-resources closes the application
      // context.
      jettyServer.join();
    } catch (Throwable e) {
      // Catches Throwable, so errors from ApplicationContext.create and from prepareContextHandler
      // also end up here.
      logger.error("Failed to start APB server", e);
      System.exit(1);
    }
  }

  /**
   * Генерируем хендлер servlet колекции из данного context path и web директории
   */
  private static ServletContextHandler prepareContextHandler(File webDirectory) {

    // The scratch directory has a fixed name under java.io.tmpdir, so later runs reuse it.
    final File scratchDir = new File(new File(System.getProperty("java.io.tmpdir")).toString(), "embedded-jetty-jsp");
    if (!scratchDir.exists() && !scratchDir.mkdirs()) {
      throw new RuntimeException("Unable to create scratch directory: " + scratchDir);
    }

    final ServletContextHandler servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);

    servletContext.setContextPath("/apb");

    // The JSP engine takes its working directory for compiled pages from this attribute.
    servletContext.setAttribute("javax.servlet.context.tempdir", scratchDir);
    servletContext.setBaseResource(Resource.newResource(webDirectory));
    servletContext.setWelcomeFiles(new String[] { "index.html" });

    // The JSP engine gets its InstanceManager from this attribute when it creates objects.
    servletContext.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());

    // Ensure the jsp engine is initialized correctly
    servletContext.addBean(new JspStarter(servletContext));

    // An empty URLClassLoader whose parent is the application loader; JspStarter makes it the
    // thread context loader during start.
    servletContext.setClassLoader(new URLClassLoader(new URL[0], ApbServer.class.getClassLoader()));

    final ServletHolder jspHolder = new ServletHolder("jsp", JettyJspServlet.class);
    // Init order 0 loads the JSP servlet at context start instead of on first request.
    jspHolder.setInitOrder(0);
    jspHolder.setInitParameter("logVerbosityLevel", "DEBUG");
    jspHolder.setInitParameter("fork", Boolean.FALSE.toString());
    jspHolder.setInitParameter("xpoweredBy", Boolean.FALSE.toString());
    jspHolder.setInitParameter("compilerTargetVM", "1.8");
    jspHolder.setInitParameter("compilerSourceVM", "1.8");
    jspHolder.setInitParameter("keepgenerated", Boolean.TRUE.toString());
    servletContext.addServlet(jspHolder, "*.jsp");

    final ServletHolder holderDefault = new ServletHolder("default", DefaultServlet.class);
    holderDefault.setInitParameter("resourceBase", webDirectory.toURI().toASCIIString());
    holderDefault.setInitParameter("dirAllowed", Boolean.FALSE.toString());
    servletContext.addServlet(holderDefault, "/");

    final XmlWebApplicationContext httpApiContext = new XmlWebApplicationContext();
    httpApiContext.setServletContext(servletContext.getServletContext());
    httpApiContext.setConfigLocation("classpath:/spring-context.xml");
    // refresh() loads the Spring context here, before the server starts, so a faulty
    // spring-context.xml fails startup through main's catch.
    httpApiContext.refresh();

    final DispatcherServlet dispatcher = new DispatcherServlet(httpApiContext);
    final ServletHolder holder = new ServletHolder(dispatcher);
    servletContext.addServlet(holder, "/api/*");

    return servletContext;

  }

  /**
   * Парсит аргументы командной строки; при ошибке выводит справку и завершает приложение
   */
  @NotNull
  private static CommandLine parseOptions(String[] args) {
    final Options options = makeOptions();

    try {
      final CommandLineParser parser = new DefaultParser();
      return parser.parse(options, args);
    } catch (ParseException e) {
      // Prints usage with all options and their defaults, then exits with status 1.
      new HelpFormatter().printHelp("java -jar apb.jar [ <option>... ]",
              "Cyberix Access Point Binder application",
              options,
              "Homepage: http://apb-vendor.example");
      System.exit(1);
      // Never reached at runtime; it lets the method compile without a return after System.exit.
      throw new RuntimeException();
    }
  }

  private static Options makeOptions() {
    // Short flags: -c config, -p port, -t maxThreads, -q acceptQueue, -w web, -M
    // maxTextMessageBufferSize; each takes one argument.
    return new Options()
            .addOption("c", OPT_CONFIG, true,
                    "Absolute path to config file, default value: " + DEF_CONFIG)
            .addOption("p", OPT_PORT, true, "Port which jetty is listening, default value: " + DEF_PORT)
            .addOption("t", OPT_MAX_THREADS, true, "Maximum number of threads, default value: " + DEF_MAX_THREADS)
            .addOption("q", OPT_ACCEPT_QUEUE, true, "Accept queue size, default value: " + DEF_ACCEPT_QUEUE)
            .addOption("w", OPT_WEB, true,
                    "Exploded web resources path, default value: " + DEF_WEB)
            .addOption("M", OPT_MAX_TEXT_MESSAGE_BUFFER_SIZE, true,
                    "Max text message buffer size, default value: " + DEF_MAX_TEXT_MESSAGE_BUFFER_SIZE);
  }

  /**
   * Инициализирует JSP-движок при старте контекста сервлетов
   */
  public static class JspStarter extends AbstractLifeCycle implements ServletContextHandler.ServletContainerInitializerCaller {
    private final JettyJasperInitializer jspInitializer = new JettyJasperInitializer();
    private final ServletContextHandler context;

    /**
     * Конструктор
     * @param context
     * контекст сервлетов
     */
    JspStarter(ServletContextHandler context) {
      this.context = context;
      // Set in the constructor, i.e. when the bean is added, so the attribute exists before
      // doStart initializes the JSP engine.
      this.context.setAttribute("org.apache.tomcat.JarScanner", new StandardJarScanner());
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    protected void doStart() throws Exception {
      // The thread context class loader is switched first so JSP initialization sees the context's
      // class loader.
      Thread.currentThread().setContextClassLoader(context.getClassLoader());
      // A null class set is passed; only the servlet context is needed for initialization.
      jspInitializer.onStartup(null, context.getServletContext());
      super.doStart();
    }
  }
}
