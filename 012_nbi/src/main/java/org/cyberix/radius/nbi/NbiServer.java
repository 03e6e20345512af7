package org.cyberix.radius.nbi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.transport.http.AxisServlet;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the service: embedded Tomcat with AxisServlet at /axis2/services/*, over the Axis2
 * repository of this module (service RadiusNbiService and module nbi-auth). Settings (system
 * properties): nbi.address (127.0.0.1), nbi.port (8080), nbi.conf.dir and the others of
 * nbi.properties.
 */
public final class NbiServer {
    /**
     * These are the only files copied when the repository sits inside a jar, so any other service
     * or module file is left out of that copy.
     */
    private static final String[] REPOSITORY_FILES = {
        "services/RadiusNbiService/META-INF/services.xml",
        "modules/nbi-auth/META-INF/module.xml"
    };

    private final Tomcat tomcat = new Tomcat();

    public NbiServer(String address, int port) throws IOException {
        // A fresh temporary directory per instance, so two servers in one JVM do not share a work
        // directory or repository copy.
        Path base = Files.createTempDirectory("nbi-tomcat");
        tomcat.setBaseDir(base.toString());
        tomcat.setHostname(address);
        tomcat.setPort(port);
        // Binds the connector to this address only; setHostname alone names the virtual host and
        // does not restrict the listening interface.
        tomcat.getConnector().setProperty("address", address);
        Context context = tomcat.addContext("/axis2", base.toString());
        // Lets the web context load classes from this module's class loader, where the service and
        // handler classes live.
        context.setParentClassLoader(NbiServer.class.getClassLoader());
        Wrapper servlet = Tomcat.addServlet(context, "AxisServlet", new AxisServlet() {
            // Axis2 writes the WSDL anew for each ?wsdl GET, and two at once can cut one short
            @Override
            protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                super.doGet(request, response);
            }
        });
        // Axis2 reads its services and modules from this path at servlet init, so the repository
        // must exist before start.
        servlet.addInitParameter("axis2.repository.path", repository(base.resolve("repository")).toString());
        // Loads the servlet, and with it Axis2, when Tomcat starts rather than on the first
        // request.
        servlet.setLoadOnStartup(1);
        context.addServletMappingDecoded("/services/*", "AxisServlet");
    }

    /** The Axis2 repository of the classpath, copied out when it lies in a jar. */
    private static Path repository(Path target) throws IOException {
        URL url = NbiServer.class.getResource("/axis2");
        // A file URL means the classpath holds a plain directory, as under an IDE or exploded
        // build, which Axis2 can use in place.
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).toPath();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        // Inside a jar there is no directory to hand Axis2, so each listed file is written to the
        // same relative path under target, replacing older copies.
        for (String file : REPOSITORY_FILES) {
            Path path = target.resolve(file);
            Files.createDirectories(path.getParent());
            try (InputStream in = NbiServer.class.getResourceAsStream("/axis2/" + file)) {
                Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target;
    }

    public NbiServer start() throws LifecycleException {
        tomcat.start();
        return this;
    }

    public int getPort() {
        // Gives the port actually bound, which differs from the one asked for when port 0 requests
        // any free port; read it after start.
        return tomcat.getConnector().getLocalPort();
    }

    public void stop() throws LifecycleException {
        tomcat.stop();
        // Stops and then destroys, so this instance cannot be started again.
        tomcat.destroy();
    }

    public static void main(String[] args) throws Exception {
        NbiServer server = new NbiServer(System.getProperty("nbi.address", "127.0.0.1"),
                Integer.getInteger("nbi.port", 8080)).start();
        System.out.println("RADIUS NBI: http://" + System.getProperty("nbi.address", "127.0.0.1") + ":"
                + server.getPort() + "/axis2/services/RadiusNbiService?wsdl");
        // Keeps the main thread alive on the Tomcat server until it receives its shutdown command.
        server.tomcat.getServer().await();
    }
}
