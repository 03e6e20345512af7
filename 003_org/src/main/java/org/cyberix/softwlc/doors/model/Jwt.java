/*
 * A JPA entity for table auth_token. Each row stores one refresh token with its creation time and
 * its owning user, joined through user_id.
 */
package org.cyberix.softwlc.doors.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The stored refresh token of a user.
 */
@Entity
@Table(name = "auth_token")
public class Jwt {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;
  private String token;
  /**
   * Expiry is judged from this timestamp. Moving it back 31 days makes the scheduler delete the
   * row, as DoorsApplicationTest shows.
   */
  private Date createdAt;
  @OneToOne
  @JoinColumn(name = "user_id")
  private User user;

  public void setToken(String token) {
    this.token = token;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public void setUser(User user) {
    this.user = user;
  }
}
