/*
 * Gives Spring Data JPA access to User rows keyed by a String id, with one JPQL lookup by username
 * that returns null when no row matches.
 */
package org.cyberix.softwlc.doors.repository;

import org.cyberix.softwlc.doors.model.User;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User,String> {

    @Query(value = "select user from User user where user.username=:username")
    User findByUsername(String username);

}
