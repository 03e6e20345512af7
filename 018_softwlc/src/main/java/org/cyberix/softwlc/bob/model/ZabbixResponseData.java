/*
 * Serializable generic wrapper around a list named data; the no-argument constructor starts with
 * an empty list.
 */
package org.cyberix.softwlc.bob.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ZabbixResponseData<T> implements Serializable {

    private final List<T> data;

    public ZabbixResponseData() {
        this.data = new ArrayList<>();
    }

    public ZabbixResponseData(List<T> data) {
        this.data = data;
    }

    public List<T> getData() {
        // A null list passed to the second constructor reads back as a new empty list, so getData
        // never returns null.
        if (this.data == null) {
            return new ArrayList<>();
        }
        return this.data;
    }

}
