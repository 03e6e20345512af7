/*
 * Spring Data CRUD repository for Value entities; findAllByParameter derives its query from its
 * name, matching values linked to that Parameter.
 */
package org.cyberix.softwlc.bruce.scheduler.mysql.repository;

import java.util.List;

import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.Parameter;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.Value;
import org.springframework.data.repository.CrudRepository;

public interface ValuesRepository extends CrudRepository<Value, Long> {
	List<Value> findAllByParameter(Parameter parameter);
}
