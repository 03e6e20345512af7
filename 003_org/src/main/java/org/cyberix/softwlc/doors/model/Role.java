/*
 * A read-only JPA entity; role is the text that UserService turns into an authority.
 */
package org.cyberix.softwlc.doors.model;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Role {
  @Id
  private Integer id;
  private String role;

  public String getRole() {
    return role;
  }
}
