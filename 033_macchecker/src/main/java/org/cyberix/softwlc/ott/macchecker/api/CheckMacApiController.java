/*
 * Serves /checkMac by asking EMS about a MAC address and passing the result back as JSON. Each
 * request builds a new EMS client from EmsConfig's base path, wraps the EMS answer in a
 * JsonMacInfo, and picks the HTTP status from the EMS result code. Requests whose Accept header
 * lacks application/json are refused with 400 and no body.
 */
package org.cyberix.softwlc.ott.macchecker.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.cyberix.softwlc.ott.macchecker.Const;
import org.cyberix.softwlc.ott.macchecker.EmsConfig;
import org.cyberix.softwlc.ott.macchecker.client.apis.DefaultApi;
import org.cyberix.softwlc.ott.macchecker.client.models.EmsMacInfo;
import org.cyberix.softwlc.ott.macchecker.model.JsonMacInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CheckMacApiController implements CheckMacApi {

  private static final Logger log = LoggerFactory.getLogger(CheckMacApiController.class);

  private final ObjectMapper objectMapper;

  private final HttpServletRequest request;


  @Autowired
  public CheckMacApiController(ObjectMapper objectMapper, HttpServletRequest request) {
    this.objectMapper = objectMapper;
    this.request = request;
  }

  /**
   * The two EMS error codes, client error (110) and no EMS connection (120), both return the body
   * with status 500; any other code returns status 200.
   */
  @Override
  public ResponseEntity<JsonMacInfo> checkMac(
      @NotNull @ApiParam(value = "MAC-address (any format)",
          required = true) @Valid @RequestParam(value = "mac", required = true) String mac) {
    String accept = request.getHeader("Accept");
    log.info("New request: checkMac?mac=" + "{" + mac + "}");
    if (accept != null && accept.contains("application/json")) {

      // The measured time covers the EMS call and building the response object.
      long start = System.currentTimeMillis();
      // Get MAC info from EMS
      EmsMacInfo resp = new DefaultApi(EmsConfig.getInstance().getBasePath()).checkMac(mac);
      JsonMacInfo macInfo = new JsonMacInfo(resp);
      log.info(
          "Request {" + mac + "} finished, time: " + (System.currentTimeMillis() - start) + " ms");

      switch (resp.getCode()) {
        case Const.CLIENT_ERROR_CODE:
          // Client error
          return new ResponseEntity<JsonMacInfo>(macInfo, HttpStatus.INTERNAL_SERVER_ERROR);
        case Const.SERVER_ERROR_CODE:
          // No connection to EMS
          return new ResponseEntity<JsonMacInfo>(macInfo, HttpStatus.INTERNAL_SERVER_ERROR);
        default:
          return new ResponseEntity<JsonMacInfo>(macInfo, HttpStatus.OK);
      }
    }
    log.error("Request {" + mac + "} is not valid. Accept header must contain 'application/json'");
    return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
  }

}
