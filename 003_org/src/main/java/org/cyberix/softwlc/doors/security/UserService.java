/*
 * Spring Security user lookup. loadUserByUsername fetches the User entity by name and turns it
 * into a Spring Security User that carries the stored password and one authority per role.
 */
package org.cyberix.softwlc.doors.security;

import java.util.stream.Collectors;

import org.cyberix.softwlc.doors.constants.LiteralConstants;
import org.cyberix.softwlc.doors.model.User;
import org.cyberix.softwlc.doors.repository.UserRepository;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Users from the database, with the authorities ROLE_&lt;role&gt;; also the source of the
 * authentication manager.
 */
@Service
public class UserService implements UserDetailsService {

  private final UserRepository userRepository;

  public UserService(UserRepository userRepository) {
    this.userRepository = userRepository;
  }

  @Override
  public UserDetails loadUserByUsername(String username) {
    User user = userRepository.findByUsername(username);
    // A missing user throws UsernameNotFoundException with the name as its message instead of
    // returning null, as the UserDetailsService contract expects.
    if (user == null) {
      throw new UsernameNotFoundException(username);
    }
    return new org.springframework.security.core.userdetails.User(user.getUsername(), user.getPassword(),
        user.getRole().stream()
            .map(role -> new SimpleGrantedAuthority(LiteralConstants.ROLE + role.getRole()))
            .collect(Collectors.toList()));
  }
}
