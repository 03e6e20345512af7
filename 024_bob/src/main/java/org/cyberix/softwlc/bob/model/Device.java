/*
 * Marker supertype of the device views; its query reads every device row.
 */
package org.cyberix.softwlc.bob.model;

import org.davidmoten.rx.jdbc.annotations.Query;

@Query("select * from device")
public interface Device {
}
