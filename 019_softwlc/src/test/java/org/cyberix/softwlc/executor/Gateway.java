package org.cyberix.softwlc.executor;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.loader.JarLauncher;
import org.springframework.boot.loader.LaunchedURLClassLoader;
import org.springframework.boot.loader.archive.JarFileArchive;
import org.springframework.boot.loader.jar.JarFile;

/**
 * The notification gateway, started from its Boot jar (the test dependency) in a class loader of its
 * own, which sees only the gateway's libraries and resources; it mails through the given SMTP port
 * and keeps its data in the given database.
 */
final class Gateway {

    private Gateway() {
    }

    /** Starts the gateway on the port and returns its context. */
    static AutoCloseable start(int port, int smtpPort, String database) throws Exception {
        Path dir = Files.createTempDirectory("ngw");
        Files.writeString(dir.resolve("email.conf"), "connection { host = 127.0.0.1, port = " + smtpPort
                + ", login = \"ngw@localhost\", password = secret }");
        Path conf = dir.resolve("application.conf");
        Files.writeString(conf, "database.jdbc.url = \"jdbc:mysql://127.0.0.1:3306/" + database + "\"\n"
                + "gateway.configuration.location = \"" + dir + "\"\nemail.outgoing.config = email.conf\n");
        File jar = new File(JarLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ClassLoader loader = new GatewayLauncher(jar).classLoader();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // Only one Tomcat in the JVM may install its URL handler factory: leave it to the executor's.
            loader.loadClass("org.apache.catalina.webresources.TomcatURLStreamHandlerFactory").getMethod("disable").invoke(null);
            return (AutoCloseable) loader.loadClass("org.springframework.boot.SpringApplication")
                    .getMethod("run", Class.class, String[].class)
                    .invoke(null, loader.loadClass("org.cyberix.softwlc.notification.NgwServer"), new String[] {
                        "--server.port=" + port, "--config.files=file:" + conf + ",classpath:ngw-defaults.conf"});
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static class GatewayLauncher extends JarLauncher {
        GatewayLauncher(File jar) throws Exception {
            super(new JarFileArchive(jar));
        }

        ClassLoader classLoader() throws Exception {
            JarFile.registerUrlProtocolHandler();
            return createClassLoader(getClassPathArchivesIterator());
        }

        @Override
        protected ClassLoader createClassLoader(URL[] urls) {
            return new LaunchedURLClassLoader(false, getArchive(), urls, ClassLoader.getPlatformClassLoader());
        }
    }
}
