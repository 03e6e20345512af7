package org.cyberix.softwlc.bruce.scheduler.mysql.repository;

import java.util.List;
import java.util.Optional;

import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.ScheduleTemplate;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JPA repository to {@link ScheduleTemplate}.
 * Queries filtering by parameter values join the template's parameters and their values.
 */
@Repository
public interface ScheduleTemplateRepository extends JpaRepository<ScheduleTemplate, Long> {

    /**
     * Empty when no template has this id.
     */
    Optional<ScheduleTemplate> findBySchedulerId(String schedulerId);

    List<ScheduleTemplate> findAllBySchedulerIdIn(List<String> schedulerIds);

    /**
     * A derived delete query; Spring Data JPA needs it to run inside a transaction.
     */
    void deleteBySchedulerId(String schedulerId);

    /**
     * Domain is a prefix match: "a.b" also matches "a.b.c" and "a.bx", and wildcard characters in
     * the argument are not escaped.
     */
    @Query("SELECT st FROM ScheduleTemplate st WHERE st.domain LIKE :domain%")
    List<ScheduleTemplate> findAllByDomain(String domain, Pageable pageable);

    @Query("SELECT COUNT(st) FROM ScheduleTemplate st WHERE st.domain LIKE :domain%")
    long countByDomain(String domain);
    
    /**
     * Method returns count of {@link ScheduleTemplate} objects in the domain
     * whose report name matches the filter.
     * 
     * @param domain domain prefix
     * @param filter filter string by report name column
     * @return count of {@link ScheduleTemplate} objects
     */
    @Query("SELECT COUNT(st) FROM ScheduleTemplate st WHERE st.domain LIKE :domain% AND st.name LIKE %:filter%")
    long countByDomainAndReportName(@Param("domain") String domain, @Param("filter") String filter);

    /**
     * Method returns count of {@link ScheduleTemplate} objects in the domain
     * whose scheduler id matches the filter.
     * 
     * @param domain domain prefix
     * @param filter filter string by scheduler id column
     * @return count of {@link ScheduleTemplate} objects
     */
    @Query("SELECT COUNT(st) FROM ScheduleTemplate st WHERE st.domain LIKE :domain% AND st.schedulerId LIKE %:filter%")
    long countByDomainAndId(@Param("domain") String domain, @Param("filter") String filter);

    /**
     * Method returns count of {@link ScheduleTemplate} objects in the domain
     * whose scheduler id or report name matches the filter.
     * 
     * @param domain domain prefix
     * @param filter filter string by scheduler id or report name column
     * @return count of {@link ScheduleTemplate} objects
     */
    @Query("SELECT COUNT(st) FROM ScheduleTemplate st WHERE st.domain LIKE :domain% " +
            "AND (st.name LIKE %:filter% OR st.schedulerId LIKE %:filter%)")
    long countByDomainAndIdOrName(@Param("domain") String domain, @Param("filter") String filter);

    /**
     * Method returns count of {@link ScheduleTemplate} objects 
     * that have a parameter named 'output' with a value
     * matching given filter string.
     * 
     * @param domain domain prefix
     * @param filter filter string by paramValue column
     * @return count of ScheduleTemplate objects
     */
    @Query("SELECT COUNT(st) FROM ScheduleTemplate st JOIN st.parameters p JOIN p.values v WHERE st.domain LIKE :domain% " +
            "AND v.paramValue LIKE %:filter%  AND p.name LIKE 'output'")
    long countByDomainAndEmailFilter(@Param("domain") String domain, @Param("filter") String filter);

    @Query("SELECT st FROM ScheduleTemplate st WHERE st.domain LIKE :domain% AND st.name LIKE %:filter%")
    List<ScheduleTemplate> findAllByDomainWithReportNameFiltersPageable(@Param("domain") String domain,
                                                              @Param("filter") String filter,
                                                              Pageable pageable);

    @Query("SELECT st FROM ScheduleTemplate st WHERE st.domain LIKE :domain% AND st.schedulerId LIKE %:filter%")
    List<ScheduleTemplate> findAllByDomainWithIdFiltersPageable(@Param("domain") String domain,
                                                              @Param("filter") String filter,
                                                              Pageable pageable);

    @Query("SELECT st FROM ScheduleTemplate st WHERE st.domain LIKE :domain% AND (st.name LIKE %:filter% " +
            "OR st.schedulerId LIKE %:filter%)")
    List<ScheduleTemplate> findAllByDomainWithFiltersPageable(@Param("domain") String domain,
                                                                @Param("filter") String filter,
                                                                Pageable pageable);

    /**
     * The joins can return the same template several times, once per matching output value.
     */
    @Query("SELECT st FROM ScheduleTemplate st JOIN st.parameters p JOIN p.values v " +
            "WHERE st.domain LIKE :domain% AND v.paramValue LIKE %:filter% AND p.name LIKE 'output'")
    List<ScheduleTemplate> findAllByDomainWithEmailFilterPageable(@Param("domain") String domain,
                                                                @Param("filter") String filter,
                                                                Pageable pageable);

}
