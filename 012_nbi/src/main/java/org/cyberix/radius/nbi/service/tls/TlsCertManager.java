package org.cyberix.radius.nbi.service.tls;

import java.io.File;

import org.cyberix.radius.nbi.object.response.NbiRadiusUserWithMacs;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The TLS client certificates of RADIUS users, kept as &lt;user&gt;_&lt;domain&gt;.p12 files in
 * tls.cert.files.path.
 */
@Component
@Lazy
public class TlsCertManager {
    private final String certDir;

    public TlsCertManager(@Value("${" + NbiCons.CERT_FILES_PATH + ":" + NbiCons.PATH_DIR_CERT + "}") String certDir) {
        this.certDir = certDir;
    }

    /** Sets the path of the user's certificate when it has one. */
    public void setCrtPath(NbiRadiusUserWithMacs user) {
        File file = new File(certDir, user.getName() + "_" + user.getDomain() + ".p12");
        if (file.isFile()) {
            user.setCrtPath(file.getAbsolutePath());
        }
    }
}
