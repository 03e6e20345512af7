/*
 * Names columns of a geographic object record and turns each name into a jOOQ plain-SQL field
 * through DSL.field, building a new Field on every getField call.
 */
package org.cyberix.softwlc.executor.misc;

import org.jooq.Field;
import org.jooq.impl.DSL;

public enum CyberixObjGeo {

	TYPE("type"),
	SUBTYPE("subtype"),
	DOMAIN("domain"),
	MAC("mac"),
	IP("ip"),
	ZIP("zip"),
	COUNTRY("country"),
	REGION("region"),
	DISTRICT("district"),
	CITY("city"),
	STREET("street"),
	HOUSE("house"),
	BUILDING("building"),
	FLOOR("floor"),
	OFFICE("office"),
	AVAILABLE("available"),
	STATUS("status"),
	STATUS_CAUSE("statusCause");

	private final String fieldName;

	CyberixObjGeo(String fieldName) {
		this.fieldName = fieldName;
	}

	public Field<Object> getField() {
		return DSL.field(fieldName);
	}
}
