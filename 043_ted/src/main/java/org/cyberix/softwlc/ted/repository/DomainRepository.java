/*
 * Looks up domains and their hotel_id parameter in both directions through Spring Data JPA
 * queries.
 */
package org.cyberix.softwlc.ted.repository;

import java.util.Optional;

import org.cyberix.softwlc.ted.domain.DomainsEntity;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DomainRepository extends JpaRepository<DomainsEntity, Integer> {
  Optional<DomainsEntity> findOneByFullName(String domainFullName);

  /**
   * Results are cached per domain name in hotelIds, so a changed hotel_id is not seen while the
   * old entry stays cached.
   */
  @Cacheable("hotelIds")
  @Query("SELECT paramValue FROM DomainParamsEntity WHERE paramName='hotel_id' AND domainsByDomainId.fullName=?1")
  Optional<String> findHotelIdUsingDomainFullName(String domain);

  /**
   * Reverse lookup, cached per hotel id in the domains cache.
   */
  @Cacheable("domains")
  @Query("SELECT dpe.domainsByDomainId FROM DomainParamsEntity dpe WHERE dpe.paramName='hotel_id' AND dpe.paramValue=?1")
  Optional<DomainsEntity> findDomainsEntityUsingHotelId(String hotelId);
}
