package org.cyberix.softwlc.notification.service;

import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.websocket.jsr356.server.ServerContainer;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * NgwServer
 */
public final class NgwServer {
    private static final Logger log = LoggerFactory.getLogger(NgwServer.class);

    private static final String APPLICATION_NAME = "cyberix-ngw";
    private static final String OPT_PORT = "port";

    /**
     * @param args Аргументы коммандной строки
     * @throws Exception В случае появления ошибок
     */
    public static void main(String[] args) throws Exception {
        NgwServer server = new NgwServer();
        // Option parse errors and Spring context failures are thrown from startServer rather than
        // returned as 1, so they leave main as an exception.
        int exitCode = server.startServer(args);
        System.exit(exitCode);
    }

    /**
     * Startserver
     *
     * @param args Аргументы коммандной строки
     * @return result
     * @throws Exception Если на этапе запуска возникли проблемы
     */
    public int startServer(String[] args) throws Exception {
        CommandLine commandLine = parseOptions(args, OPT_PORT);

        String port = commandLine.getOptionValue(OPT_PORT);

        final Server jettyServer = new org.eclipse.jetty.server.Server();

        ServerConnector connector = new ServerConnector(jettyServer);

        // NumberUtils.toInt returns 0 for a missing or non-numeric value, and Jetty then binds to
        // a free port chosen by the operating system; for example, running without a port argument
        // gives a random port.
        connector.setPort(NumberUtils.toInt(port));

        jettyServer.addConnector(connector);

        ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.setContextPath("/");

        jettyServer.setHandler(contextHandler);

        addUtf8Filter(contextHandler);

        configureHttpApi(contextHandler);

        try {
            // One request handler, and through the configurator one endpoint instance, serves
            // every WebSocket client.
            NgwServiceConfigurator configurator = new NgwServiceConfigurator(new NgwRequestHandler());
            ServerContainer container = WebSocketServerContainerInitializer.configureContext(contextHandler);
            ServerEndpointConfig conf = ServerEndpointConfig.Builder.create(NgwServiceEndpoint.class, "/notif_gw")
                    .configurator(configurator).build();
            container.addEndpoint(conf);

            jettyServer.start();

            // join blocks this thread until Jetty stops, so 0 is returned only after the server
            // has shut down.
            jettyServer.join();
            return 0;
        } catch (Exception e) {
            log.error("Failed to start the server", e);
            return 1;
        }

    }

    /**
     * @param args Параметры
     * @param opts Опции
     * @return Хранилище опций
     * @throws ParseException В общем случае бросается ParseException
     */
    protected CommandLine parseOptions(String[] args, String... opts) throws ParseException {
        DefaultParser parser = new DefaultParser();
        Options options = new Options();
        for (String opt : opts) {
            // Each name becomes both the short and the long option and takes one argument, so port
            // accepts -port 8080 or --port 8080.
            options.addOption(Option.builder(opt).longOpt(opt).hasArg().build());
        }

        try {
            return parser.parse(options, args);
        } catch (ParseException e) {
            printHelp(options);
            throw e;
        }
    }

    /**
     * @param options - опция для помощи в виде строки HELP
     */
    private void printHelp(Options options) {
        // The jar name in the usage line comes from the file this class was loaded from; for
        // example, a location ending in x.jar yields a line starting with java -jar x.jar.
        URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
        String jar = FilenameUtils.getName(location.getFile());
        HelpFormatter helpFormatter = new HelpFormatter();
        String syntax = "java -jar " + jar + " [ <option>... ] <command> ";
        helpFormatter.printHelp(syntax, APPLICATION_NAME, options, null);
    }

    /**
     * @param contextHandler Контекст
     */
    private void configureHttpApi(ServletContextHandler contextHandler) {
        XmlWebApplicationContext ac = new XmlWebApplicationContext();
        ac.setConfigLocation("classpath:/spring-context.xml");
        // refresh loads spring-context.xml and creates its beans here, before Jetty starts, so a
        // bean failure aborts startServer.
        ac.refresh();

        DispatcherServlet dispatcherServlet = new DispatcherServlet(ac);
        ServletHolder servletHolder = new ServletHolder(dispatcherServlet);
        servletHolder.setName("Cyberix Notification Gateway");

        ServletMapping mapping = new ServletMapping();
        mapping.setPathSpec("/api/*");
        mapping.setServletName("Cyberix Notification Gateway");

        contextHandler.getServletHandler().addServlet(servletHolder);
        contextHandler.getServletHandler().addServletMapping(mapping);
    }

    /**
     * Add utf 8 filter.
     *
     * @param contextHandler contextHandler {@link ServletContextHandler}
     */
    private void addUtf8Filter(ServletContextHandler contextHandler) {
        FilterHolder fholder = new FilterHolder(CharacterEncodingFilter.class);
        fholder.setInitParameter("encoding", "utf-8");
        // forceEncoding makes UTF-8 override any encoding already set on requests and responses;
        // the filter runs only for REQUEST dispatches, not for forwards or includes.
        fholder.setInitParameter("forceEncoding", String.valueOf(true));
        contextHandler.addFilter(fholder, "/*", EnumSet.of(DispatcherType.REQUEST));
    }
}
