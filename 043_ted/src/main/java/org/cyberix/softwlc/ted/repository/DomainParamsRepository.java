/*
 * Spring Data JPA repository with only the inherited CRUD and paging operations for
 * DomainParamsEntity, keyed by Integer.
 */
package org.cyberix.softwlc.ted.repository;

import org.cyberix.softwlc.ted.domain.DomainParamsEntity;
import org.springframework.data.jpa.repository.JpaRepository;

public interface DomainParamsRepository extends JpaRepository<DomainParamsEntity, Integer> {

}
