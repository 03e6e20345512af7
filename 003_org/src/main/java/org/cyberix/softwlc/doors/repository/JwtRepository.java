/*
 * Gives Spring Data JPA access to stored Jwt rows, which are keyed by an Integer id. It offers
 * lookups by token text or by the owning user's username, an expiry query used by the scheduled
 * cleanup, and a delete by username.
 */
package org.cyberix.softwlc.doors.repository;

import java.util.Date;
import java.util.List;

import org.cyberix.softwlc.doors.model.Jwt;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface JwtRepository extends JpaRepository<Jwt,Integer> {
    @Query(value = "SELECT jwt from Jwt jwt where token=:token")
    List<Jwt> findByToken(String token);

    Jwt findJwtByUserUsername(String username);

    /**
     * TIMEDIFF goes through JPQL to the database as written. The scheduler passes a date derived
     * from the refresh lifetime as expirationTokenTimeout and the current time as currentDateTime.
     */
    @Query(value = "select jwt from Jwt jwt where TIMEDIFF(:currentDateTime, created_at) > TIMEDIFF(:expirationTokenTimeout, :currentDateTime)")
    List<Jwt> findExpired(Date expirationTokenTimeout, Date currentDateTime);

    /**
     * Runs in its own transaction, so a caller that has none can still delete.
     */
    @Transactional
    @Modifying
    void deleteByUserUsername(String username);
}
