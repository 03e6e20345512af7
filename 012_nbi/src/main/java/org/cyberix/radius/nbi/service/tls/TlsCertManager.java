/*
 * Locates and issues TLS client certificates for RADIUS users. setCrtPath only checks whether
 * user_domain.p12 exists in the certificate directory and records its absolute path.
 * createCertificate builds an openssl-style subject and runs the creation script through sh,
 * passing the user, domain, password, days, subject and both directories as arguments. It takes
 * the serial number from the last line of the script's output. The certificate directory comes
 * through the constructor, while the Tomcat and script directories come by field injection and are
 * set only after construction.
 */
package org.cyberix.radius.nbi.service.tls;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserWithMacs;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The TLS client certificates of RADIUS users, kept as &lt;user&gt;_&lt;domain&gt;.p12 files in
 * tls.cert.files.path (copied to tls.cert.tomcat.path) and issued by the script
 * create_user_cert.sh of tls.cert.scripts.dir (openssl).
 */
@Component
@Lazy
public class TlsCertManager {
    private static final String CREATE_SCRIPT = "create_user_cert.sh";

    private final String certDir;
    @Value("${" + NbiCons.TOMCAT_CERT_FILES_PATH + ":" + NbiCons.PATH_DIR_CERT + "}")
    private String tomcatDir;
    @Value("${" + NbiCons.CERT_SCRIPTS_DIR + ":/usr/lib/cyberix-radius-nbi/scripts}")
    private String scriptsDir;

    public TlsCertManager(@Value("${" + NbiCons.CERT_FILES_PATH + ":" + NbiCons.PATH_DIR_CERT + "}") String certDir) {
        this.certDir = certDir;
    }

    /** Sets the path of the user's certificate when it has one. */
    public void setCrtPath(NbiRadiusUserWithMacs user) {
        // The name is built without escaping: user alice in domain lab gives alice_lab.p12. When
        // no such regular file exists, the user's path is left as it was.
        File file = new File(certDir, user.getName() + "_" + user.getDomain() + ".p12");
        if (file.isFile()) {
            user.setCrtPath(file.getAbsolutePath());
        }
    }

    /**
     * Issues the certificate of user@domain for the given days, its subject CN being
     * user@cnDomain with the filled fields of the subject info, and returns its serial number.
     */
    public String createCertificate(String user, String domain, String cnDomain, String password, int days,
                                    CertificateSubjectInfo info) throws CyberixException {
        StringBuilder subject = new StringBuilder("/CN=").append(user).append('@').append(cnDomain);
        if (info != null) {
            appendField(subject, "C", info.getCountry());
            appendField(subject, "ST", info.getState());
            appendField(subject, "L", info.getLocation());
            appendField(subject, "O", info.getOrganization());
            appendField(subject, "OU", info.getOrganizationUnit());
            appendField(subject, "emailAddress", info.getEmail());
        }
        // A null password is passed as an empty argument, because List.of rejects null elements.
        List<String> command = new ArrayList<>(List.of("sh", new File(scriptsDir, CREATE_SCRIPT).getPath(), user, domain,
                password == null ? "" : password, Integer.toString(days), subject.toString(), certDir, tomcatDir));
        try {
            // Standard error is merged into standard output, so one stream carries both the error
            // messages and the serial number.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reading runs on another thread while this one waits, so the script never stalls on a
            // full output pipe during waitFor.
            CompletableFuture<String> reader = CompletableFuture.supplyAsync(() -> readOutput(process));
            boolean finished = process.waitFor(60, TimeUnit.SECONDS);
            if (!finished) {
                // On timeout the child processes are killed before the shell itself; the output
                // stream then ends and the join below returns.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            String output = reader.join();
            if (!finished || process.exitValue() != 0) {
                Log.l.error("Certificate of %s@%s not created: %s", user, domain, output);
                throw new SystemErrorException("Failed to create the certificate: ", output);
            }
            // The serial number is the last line of the trimmed output: "...\n1A2B" gives "1A2B".
            // Output without a newline is returned whole, because lastIndexOf gives -1.
            return output.substring(output.lastIndexOf('\n') + 1);
        } catch (IOException | CompletionException e) {
            throw new SystemErrorException(e, new Object[]{"Failed to run ", CREATE_SCRIPT});
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown,
            // before converting the exception.
            Thread.currentThread().interrupt();
            throw new SystemErrorException(e, new Object[]{"Interrupted while creating the certificate"});
        }
    }

    private static String readOutput(Process process) {
        try {
            return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void appendField(StringBuilder subject, String field, String value) {
        if (!StringUtils.isBlank(value)) {
            // Slashes in a value are escaped so they cannot start another subject field:
            // organization "R/D" adds "/O=R\/D".
            subject.append('/').append(field).append('=').append(value.replace("/", "\\/"));
        }
    }
}
