/*
 * Builds a RadiusNbiClient from the services.nbi settings, creating a new instance on every call
 * and passing it the root logger and both timeouts.
 */
package org.cyberix.softwlc.executor.services;

import java.io.IOException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class NbiClient {

   /**
    * Location, login and password fall back to empty when the property is unset, whereas the two
    * timeouts below have no default in their placeholders.
    */
   @Value("${services.nbi.wsdl:}")
   private String wsdlLocation;
   @Value("${services.nbi.login:}")
   private String login;
   @Value("${services.nbi.password:}")
   private String password;
   @Value("${services.nbi.connectionTimeout}")
   private int connectionTimeout;
   @Value("${services.nbi.requestTimeout}")
   private int requestTimeout;

   public RadiusNbiClient getNbiClient() {
       try {
           // A malformed location makes the URL constructor throw MalformedURLException, which is
           // an IOException, so it is logged and rethrown unchecked.
           return new RadiusNbiClient(new URL(wsdlLocation), login, password,
                   LogManager.getRootLogger(), connectionTimeout, requestTimeout);
       } catch (IOException e) {
           LogManager.getRootLogger().error("Error while initializing RadiusNbiClient", e);
           throw new RuntimeException(e);
       }
   }
}
