/*
 * A JPA entity for a login account. It holds the username, the stored password and the roles,
 * linked through the user_role join table that maps user_id to role_id. Only the password can be
 * changed from Java.
 */
package org.cyberix.softwlc.doors.model;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

@Entity
public class User {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;
  private String username;
  private String password;
  /**
   * Loaded with the user, since the JWT filter reads the roles outside a transaction.
   */
  @ManyToMany(fetch = FetchType.EAGER)
  @JoinTable(name = "user_role", joinColumns = @JoinColumn(name = "user_id"),
      inverseJoinColumns = @JoinColumn(name = "role_id"))
  private Set<Role> role;

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  /**
   * Replaces the stored value exactly as given; any encoding has to happen before this call.
   */
  public void setPassword(String password) {
    this.password = password;
  }

  public Set<Role> getRole() {
    return role;
  }
}
