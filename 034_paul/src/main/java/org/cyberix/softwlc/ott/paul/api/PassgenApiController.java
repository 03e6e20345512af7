package org.cyberix.softwlc.ott.paul.api;

import java.util.Collections;
import java.util.Map;

import org.cyberix.softwlc.ott.paul.Generator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AP password generator endpoint, called by the service activator: answers exactly
 * {"password": "..."}, or 400 with no body when Generator rejects the MAC or type.
 */
@RestController
@RequestMapping("/ott/passgen")
public class PassgenApiController {

    private static final Logger log = LoggerFactory.getLogger(PassgenApiController.class);

    @GetMapping(value = "/getpass", produces = "application/json")
    public ResponseEntity<Map<String, String>> getpass(
            @RequestParam(value = "mac", required = false) String mac,
            @RequestParam(value = "hwtype", required = false) String hwtype) {
        try {
            return ResponseEntity.ok(Collections.singletonMap("password", Generator.generate(mac, hwtype)));
        } catch (Exception e) {
            log.error("Password for {" + mac + "}, {" + hwtype + "} not generated: " + e.getMessage());
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }
}
