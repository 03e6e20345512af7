/*
 * Declares the GET /checkMac endpoint, which takes a required "mac" query parameter and produces
 * JSON. The Spring MVC mapping and Swagger documentation live here, and the controller
 * implementing this interface inherits them. The documented responses match what the controller
 * returns: 200 with a JsonMacInfo on success, 400 when the request is rejected, and 500 when EMS
 * reports an error.
 */
package org.cyberix.softwlc.ott.macchecker.api;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.cyberix.softwlc.ott.macchecker.model.JsonMacInfo;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Api(value = "checkMac", description = "the checkMac API")
public interface CheckMacApi {

  @ApiOperation(value = "Check information about AP by its MAC-address", nickname = "checkMac",
      notes = "Returns AP's status and Domain name or error, if it wasn't found", response = JsonMacInfo.class, 
      tags={  })
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Successful operation", response = JsonMacInfo.class),
      @ApiResponse(code = 400, message = "Bad Request"),
      @ApiResponse(code = 500, message = "No connection with EMS Main") })
  @RequestMapping(value = "/checkMac", produces = {
      "application/json"}, method = RequestMethod.GET)
  ResponseEntity<JsonMacInfo> checkMac(@NotNull @ApiParam(
      value = "MAC-address (any format)", required = true) @Valid @RequestParam(value = "mac",
          required = true) String mac);

}
