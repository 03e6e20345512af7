/*
 * Serves GET /getversion, returning the injected VersionService's string as the body of an HTTP
 * 200 reply.
 */
package org.cyberix.softwlc.ted.web;

import org.cyberix.softwlc.ted.service.VersionService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * This controller responsible for returning version info by /getversion api method.
 */
@RestController
public class VersionController {

    private final VersionService service;

    @Autowired
    VersionController(VersionService service) {
        this.service = service;
    }

    @GetMapping("/getversion")
    public ResponseEntity<String> getVersion() {
        // The version text comes unchanged from VersionService.
        return ResponseEntity.ok(service.getVersion());
    }

}
