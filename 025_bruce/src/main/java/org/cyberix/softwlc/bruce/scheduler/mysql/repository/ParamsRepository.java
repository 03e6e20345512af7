/*
 * Spring Data CRUD repository for Parameter entities keyed by Long; findAllByJobId's query is
 * derived from its name.
 */
package org.cyberix.softwlc.bruce.scheduler.mysql.repository;

import java.util.List;

import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.Parameter;
import org.springframework.data.repository.CrudRepository;

public interface ParamsRepository extends CrudRepository<Parameter, Long> {
	List<Parameter> findAllByJobId(Long jobId);
}
