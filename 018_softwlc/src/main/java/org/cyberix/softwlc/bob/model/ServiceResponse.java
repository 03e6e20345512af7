/*
 * Reply holding one status string, serialized by Jackson straight from its private field.
 */
package org.cyberix.softwlc.bob.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;

@AllArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ServiceResponse {

    private String status;

}
