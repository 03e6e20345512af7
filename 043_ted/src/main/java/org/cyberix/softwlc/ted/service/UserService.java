/*
 * Manages hotel guest accounts held in Mercury. It derives a login from the guest's last name,
 * hotel id and room digits, builds the attribute lists for check-in, room change and check-out,
 * and wraps the Mercury create, rename, edit, delete and lookup calls. The low-level helpers
 * return the raw Mercury status code, or -1 when the call throws, while tryToRenameUser and
 * tryToCreateUser fold failures into GENERIC_UGW_ERROR_CODE. Disconnecting a session goes to the
 * PCRF RadiusApi on an async thread. The creator name fields are filled by setter injection and
 * read for every check-in list.
 */
package org.cyberix.softwlc.ted.service;

import com.ibm.icu.text.Transliterator;

import grpc.Attribute;
import grpc.HotspotUserResponse;
import grpc.StatusResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.mercury.MercuryClient;
import org.cyberix.softwlc.pcrf.client.api.RadiusApi;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.cyberix.softwlc.ted.client.entity.request.GuestChangeRequest;
import org.cyberix.softwlc.ted.client.entity.response.CheckInResponse;
import org.cyberix.softwlc.ted.client.entity.response.GuestChangeResponse;
import org.cyberix.softwlc.ted.configuration.Cons;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class UserService {
  private static final Logger logger = LogManager.getLogger(UserService.class);

  /**
   * Matches one run of ASCII digits; only the first run found is used, so "A-205b" yields "205"
   * and "12B-3" yields "12".
   */
  private static final Pattern NUMBERS_PATTERN = Pattern.compile("[0-9]+");

  /**
   * Cyrillic is romanized with the BGN rules first. The second transliterator then converts any
   * other script to Latin, folds it to ASCII and deletes everything except letters, digits, space,
   * dot, underscore and hyphen, so "Müller" becomes "Muller".
   */
  private static final Transliterator TRANSLITERATOR_CYRILLIC =
      Transliterator.getInstance("Russian-Latin/BGN");

  private static final Transliterator TRANSLITERATOR_NON_CYRILLIC =
      Transliterator.getInstance("Any-Latin;Latin-ASCII; [^a-zA-Z0-9\\ ._-] Remove");

  private final MercuryClient mercuryClient;

  private final RadiusApi radiusApi;

  /**
   * Set by the setter methods below from attributes.creator.* and written into every check-in
   * attribute list as the creator's name.
   */
  private String operatorCreatorFirstName;

  private String operatorCreatorLastName;

  @Autowired
  public void setOperatorCreatorFirstName(
      @Value("${attributes.creator.firstname}") String operatorCreatorFirstName) {
    this.operatorCreatorFirstName = operatorCreatorFirstName;
  }

  @Autowired
  public void setOperatorCreatorLastName(
      @Value("${attributes.creator.lastname}") String operatorCreatorLastName) {
    this.operatorCreatorLastName = operatorCreatorLastName;
  }

  @Autowired
  public UserService(MercuryClient mercuryClient, RadiusApi radiusApi) {
    this.mercuryClient = mercuryClient;
    this.radiusApi = radiusApi;
  }

  /**
   * Cyrillic must go through the BGN pass before the generic pass, which would otherwise romanize
   * it by its own rules; the second pass also leaves only ASCII name characters.
   */
  public String transliterateLastName(String lastName) {
    var afterCyrillic = TRANSLITERATOR_CYRILLIC.transliterate(lastName);
    return TRANSLITERATOR_NON_CYRILLIC.transliterate(afterCyrillic);
  }

  /**
   * Returns empty when any argument is null or empty, when the part before the first comma is
   * empty, or when the room number has no digits. For example, "Smith, John" with room "A-205" and
   * hotel "H1" gives "Smith" and "205", so the result is "smith_h1_205". Whitespace just before
   * the comma stays in the name, because only the whole string is trimmed.
   */
  public Optional<String> getValidUserName(String guestName,
                                           String roomNumber,
                                           String hotelId) {
    if (guestName == null || roomNumber == null || hotelId == null
        || guestName.isEmpty() || roomNumber.isEmpty() || hotelId.isEmpty()) {
      return Optional.empty();
    }

    var lastName = guestName.trim().split(",", 2)[0];
    if (lastName.isEmpty()) {
      return Optional.empty();
    }
    var transliterated = transliterateLastName(lastName);

    return getValidRoomNumber(roomNumber)
        .map(roomNumberExtracted -> transliterated + "_" + hotelId + "_" + roomNumberExtracted)
        .map(String::toLowerCase);
  }

  /**
   * Null, empty or digit-free input such as "Suite" gives empty; leading zeros are kept, so "007"
   * stays "007".
   */
  public Optional<String> getValidRoomNumber(String roomNumber) {
    if (roomNumber == null || roomNumber.isEmpty()) {
      return Optional.empty();
    }

    var matcher = NUMBERS_PATTERN.matcher(roomNumber);
    if (matcher.find()) {
      var roomValue = matcher.group();
      return Optional.of(roomValue);
    }
    return Optional.empty();
  }

  /**
   * Attribute is a protobuf message, so each setter rejects null with a NullPointerException;
   * every name, operator and value passed in must be non-null.
   */
  public Attribute createAttribute(String name, String op, String value) {
    return Attribute.newBuilder()
        .setName(name)
        .setOper(op)
        .setValue(value)
        .build();
  }

  /**
   * Validates the new room first, builds the attribute list up front, then renames the user in
   * Mercury and branches on the status code. Every path ends in a GuestChangeResponse with
   * SUCCESS_CODE or GENERIC_UGW_ERROR_CODE, except the user-not-found branch, which passes on the
   * create result. Any exception is logged and falls through to the final return.
   */
  public GuestChangeResponse tryToRenameUser(String domain,
                                             String oldUsername,
                                             String newUsername,
                                             GuestChangeRequest request) {
    try {
      var newRoomNumber = request.getRoomNumber();
      var validNewRoomNumber = getValidRoomNumber(newRoomNumber);
      if (validNewRoomNumber.isEmpty()) {
        logger.error(() -> "New room number is not valid: " + newRoomNumber);
        return new GuestChangeResponse(Cons.GENERIC_UGW_ERROR_CODE);
      }
      List<Attribute> newGuestChangeAttributes = new ArrayList<>();
      var numericNewRoomNumber = validNewRoomNumber
          .get();
      var firstName = request.getGuestFirstName();
      var familyName = request.getGuestName();
      newGuestChangeAttributes.add(createAttribute(
          Cons.ATTR_USER_NAME, Cons.OP_REPLACE, newUsername));
      // The password is the room's digit run while the room attribute keeps the raw value, so
      // "A-205" gives password "205" and room "A-205".
      newGuestChangeAttributes.add(createAttribute(
          Cons.ATTR_CLEARTEXT_PASSWORD, Cons.OP_REPLACE, numericNewRoomNumber));
      newGuestChangeAttributes.add(createAttribute(
          Cons.ATTR_CYBERIX_ROOM_NUMBER, Cons.OP_SET, newRoomNumber));
      if (StringUtils.isNotBlank(firstName)) {
        newGuestChangeAttributes.add(createAttribute(
            Cons.ATTR_OPERATOR_NAME, Cons.OP_REPLACE, firstName));
      }
      if (StringUtils.isNotBlank(familyName)) {
        newGuestChangeAttributes.add(createAttribute(
            Cons.ATTR_OPERATOR_FAMILY, Cons.OP_REPLACE, familyName));
      }
      var renameUserResponse = mercuryClient.renameUser(oldUsername, domain, newUsername);

      // getCode() yields a status object holding a numeric code and a detail text; only the number
      // selects the branch.
      final var statusResponseCodeObject = renameUserResponse.getCode();
      final var statusResponseCode = statusResponseCodeObject.getCode();
      switch (statusResponseCode) {
        case Cons.SUCCESS_CODE -> {
          var editResponse = updateGuestChangeAttributes(
              newUsername, domain, newGuestChangeAttributes);
          return new GuestChangeResponse(editResponse);
        }
        case Cons.MERCURY_USER_NOT_EXISTS_CODE -> {
          // Old user is gone, so the guest is checked in under the new name
          var guestName = request.getGuestName();
          var regNumber = request.getPmsRegistrationNumber();
          // A null guest name makes getCheckInAttributes throw, and the outer catch turns that
          // into GENERIC_UGW_ERROR_CODE; a null first name falls back to an empty string instead.
          var guestFirstName = StringUtils.defaultString(request.getGuestFirstName());
          var hotelId = request.getHotelId();
          var checkInAttributes = getCheckInAttributes(hotelId,
              validNewRoomNumber.get(), newRoomNumber, regNumber,
              newUsername, guestFirstName, guestName);

          var response = tryToCreateUser(newUsername, domain,
              checkInAttributes, "");
          // The create result is SUCCESS_CODE or GENERIC_UGW_ERROR_CODE, and its message array is
          // dropped.
          return new GuestChangeResponse(response.getCode());
        }
        case Cons.MERCURY_USER_ALREADY_EXISTS_CODE -> {
          // New name is taken: drop that user, rename again and reactivate
          deleteUser(newUsername, domain);
          var renameResponseRepeat = mercuryClient
              .renameUser(oldUsername, domain, newUsername);
          if (Cons.SUCCESS_CODE != renameResponseRepeat.getCode().getCode()) {
            return new GuestChangeResponse(Cons.GENERIC_UGW_ERROR_CODE);
          }
          var editResponse = updateGuestChangeAttributes(
              newUsername, domain, newGuestChangeAttributes);
          if (Cons.SUCCESS_CODE != editResponse) {
            logger.error(() -> "Can't update attributes. Mercury responded with code:" + editResponse);
            return new GuestChangeResponse(Cons.GENERIC_UGW_ERROR_CODE);
          }
          // The user is reactivated by removing Cyberix-User-Deactivated.
          var activateUserCode = activateUser(newUsername, domain);
          if (Cons.SUCCESS_CODE != activateUserCode) {
            logger.error(() -> "Can't activate user. Mercury responded with code:" + activateUserCode);
            return new GuestChangeResponse(Cons.GENERIC_UGW_ERROR_CODE);
          }
          return new GuestChangeResponse(Cons.SUCCESS_CODE);
        }
        default -> {
          logger.error(() -> "Mercury responded for rename operation with code:" + statusResponseCode + " and message:"
              + statusResponseCodeObject.getDetail());
          return new GuestChangeResponse(Cons.GENERIC_UGW_ERROR_CODE);
        }
      }
    } catch (Exception e) {
      logger.error("Exception occurred while guest change", e);
    }
    // Reached only through the catch, since every switch branch returns.
    return new GuestChangeResponse(Cons.GENERIC_UGW_ERROR_CODE);
  }

  /**
   * Returns SUCCESS_CODE with the caller's message on success. On a non-zero Mercury code or an
   * exception, it returns GENERIC_UGW_ERROR_CODE with either Mercury's detail or the exception
   * text as the only message.
   */
  public CheckInResponse tryToCreateUser(String hotelUsername,
                                         String domain,
                                         List<Attribute> attributes,
                                         String message) {
    try {
      var userResponseObject = mercuryClient.createUser(hotelUsername, domain,
          null, attributes);
      final var userResponseCodeObject = userResponseObject.getCode();
      final var userResponseCode = userResponseCodeObject.getCode();
      if (userResponseCode != Cons.SUCCESS_CODE) {
        var detailMessage = userResponseCodeObject.getDetail();
        logger.error(() -> "Mercury responded for create request with code:" + userResponseCode
            + " and message:" + detailMessage);
        return new CheckInResponse(Cons.GENERIC_UGW_ERROR_CODE, new String[] { detailMessage });
      }
    } catch (Exception e) {
      var errorMessage = "Exception while creating user " + hotelUsername + "@" + domain;
      logger.error(errorMessage, e);
      return new CheckInResponse(Cons.GENERIC_UGW_ERROR_CODE, new String[] { errorMessage });
    }
    return new CheckInResponse(Cons.SUCCESS_CODE, new String[] { message });
  }

  /**
   * Builds the full check-in list: hotel, room and registration attributes, then User-Name and a
   * password taken from the room digits, both with the replace operator. It adds the PMS auth type
   * and category, the guest names and the configured creator names. guestFirstName and guestName
   * must be non-null because both are trimmed; the family name is the text before the first comma,
   * so "Smith, John" gives "Smith".
   */
  public List<Attribute> getCheckInAttributes(String hotelId,
                                              String numericRoomNumber,
                                              String roomNumber,
                                              String regNumber,
                                              String hotelUsername,
                                              String guestFirstName,
                                              String guestName) {
    List<Attribute> attributes = new ArrayList<>();
    attributes.add(createAttribute(Cons.ATTR_CYBERIX_HOTEL_ID, Cons.OP_SET, hotelId));
    attributes.add(createAttribute(Cons.ATTR_CYBERIX_ROOM_NUMBER, Cons.OP_SET, roomNumber));
    attributes.add(createAttribute(Cons.ATTR_CYBERIX_REGISTRATION_NUMBER, Cons.OP_SET, regNumber));
    attributes.add(createAttribute(Cons.ATTR_USER_NAME, Cons.OP_REPLACE, hotelUsername));
    attributes.add(createAttribute(Cons.ATTR_CLEARTEXT_PASSWORD, Cons.OP_REPLACE, numericRoomNumber));
    attributes.add(createAttribute(Cons.ATTR_CYBERIX_USER_AUTH_TYPE, Cons.OP_REPLACE, Cons.USER_AUTH_TYPE_PMS));
    attributes.add(createAttribute(Cons.ATTR_CYBERIX_USER_CATEGORY, Cons.OP_SET, Cons.USER_CATEGORY_PMS));

    attributes.add(createAttribute(Cons.ATTR_OPERATOR_NAME, Cons.OP_REPLACE, guestFirstName.trim()));
    attributes.add(createAttribute(Cons.ATTR_OPERATOR_FAMILY, Cons.OP_REPLACE, guestName.trim().split(",", 2)[0]));
    attributes.add(createAttribute(Cons.ATTR_OPERATOR_CREATOR_NAME, Cons.OP_SET, operatorCreatorFirstName));
    attributes.add(createAttribute(Cons.ATTR_OPERATOR_CREATOR_FAMILY, Cons.OP_SET, operatorCreatorLastName));
    return attributes;
  }

  /**
   * Returns a new mutable list on each call, holding only Cyberix-User-Deactivated == true.
   */
  public List<Attribute> getCheckOutAttributes() {
    List<Attribute> attributes = new ArrayList<>();
    attributes.add(createAttribute(Cons.ATTR_CYBERIX_USER_DEACTIVATED, Cons.OP_EQ, Cons.TRUE));
    return attributes;
  }

  /**
   * removeAttribute, updateAttributes and deleteUser share one contract: the Mercury status code
   * is returned as is, the detail is logged when the code is non-zero, and any exception is logged
   * and reported as -1.
   */
  public int removeAttribute(String username, String domain, String attrNameToRemove) {
    try {
      StatusResponse deleteAttributeResponse = mercuryClient
          .removeAttributes(username, domain, Collections.singletonList(attrNameToRemove));

      final var statusResponseCodeObject = deleteAttributeResponse.getCode();
      final var code = statusResponseCodeObject.getCode();
      if (Cons.SUCCESS_CODE != code) {
        logger.error(() -> "Can't remove user attribute in Mercury: " + statusResponseCodeObject.getDetail());
      }
      return code;
    } catch (Exception e) {
      logger.error("Mercury error: ", e);
      return -1;
    }
  }

  public int updateAttributes(
      String username, String domain, List<Attribute> newAttributes) {
    try {
      var editUserResponse = mercuryClient.editUser(username, domain, newAttributes);

      final var statusResponseCodeObject = editUserResponse.getCode();
      final var code = statusResponseCodeObject.getCode();
      if (Cons.SUCCESS_CODE != code) {
        logger.error(() -> "Can't update user attributes in Mercury: " + statusResponseCodeObject.getDetail());
      }
      return code;
    } catch (Exception e) {
      logger.error("Mercury error: ", e);
      return -1;
    }
  }

  public int deleteUser(String username, String domain) {
    try {
      var deleteUserResponse = mercuryClient.deleteUser(username, domain);

      final var statusResponseCodeObject = deleteUserResponse.getCode();
      final var code = statusResponseCodeObject.getCode();
      if (Cons.SUCCESS_CODE != code) {
        logger.error(() -> "Can't delete user from Mercury: " + statusResponseCodeObject.getDetail());
      }
      return code;
    } catch (Exception e) {
      logger.error("Mercury error: ", e);
      return -1;
    }
  }

  /**
   * Returns null when Mercury gives no response or an empty user message, since protobuf returns
   * the default instance for an unset field; exceptions from retrieveUser are not caught.
   */
  @Nullable
  public HotspotUserResponse getUser(String username, String domain) {
    var dataUserResponse = mercuryClient.retrieveUser(username, domain);
    if (dataUserResponse != null) {
      var user = dataUserResponse.getUser();
      if (!HotspotUserResponse.getDefaultInstance().equals(user)) {
        return user;
      }
    }
    return null;
  }

  /**
   * Exceptions from Mercury propagate to the caller, and the returned list is the response's
   * repeated field, which protobuf makes read-only.
   */
  public List<String> findLoginsByAttribute(String domain, String attrName, String attrValue) {
    var usersLoginsByAttribute = mercuryClient.
        findUsersLoginsByAttribute(domain, attrName, attrValue);
    var dataResponse = usersLoginsByAttribute.getDataResponse();
    return dataResponse.getLoginsList();
  }

  /**
   * Matches names exactly and case-sensitively, returns the first value when a name repeats, and
   * is empty when the name is absent.
   */
  public Optional<String> getUserCommonAttrValue(
      HotspotUserResponse userResponse,
      @NotNull String attrName) {
    return userResponse
        .getCommonAttrsList().stream()
        .filter(attribute -> attribute.getName().equals(attrName))
        .map(Attribute::getValue)
        .findFirst();
  }

  /**
   * Runs on a Spring async executor when called through the bean proxy, so the caller does not
   * wait. Only ApiException is caught and logged with the PCRF status code, and the debug line is
   * written only after disconnectAccount returns.
   */
  @Async
  public void disconnectAndDeleteMac(String username, String domain) {
    try {
      radiusApi.disconnectAccount(null, null, null, false, username, domain, null, true);
      logger.debug(() -> "User " + username + "@" + domain + " successfully disconnected with mac removing");
    } catch (ApiException e) {
      logger.error(() -> "Error while delete mac, PCRF service responded with code:" + e.getCode());
    }
  }

  /**
   * Collapses any non-zero edit result, including -1 from an exception, into
   * GENERIC_UGW_ERROR_CODE.
   */
  private int updateGuestChangeAttributes(String newUsername, String domain,
                                          List<Attribute> attributes) {
    var editResponse = updateAttributes(newUsername, domain, attributes);
    if (editResponse != Cons.SUCCESS_CODE) {
      logger.error(() -> "Mercury responded for edit operation with code:" + editResponse);
      return Cons.GENERIC_UGW_ERROR_CODE;
    }
    return Cons.SUCCESS_CODE;
  }

  /**
   * Reactivates the user by removing the deactivation flag; any non-zero result, including -1,
   * becomes GENERIC_UGW_ERROR_CODE.
   */
  private int activateUser(String newUsername, String domain) {
    var activateUserResponse = removeAttribute(
        newUsername, domain, Cons.ATTR_CYBERIX_USER_DEACTIVATED);
    if (activateUserResponse != Cons.SUCCESS_CODE) {
      logger.error(() -> "Response code:" + activateUserResponse +
          " for remove attribute request" +
          " with username:" + newUsername +
          " and domain:" + domain);
      return Cons.GENERIC_UGW_ERROR_CODE;
    }
    return Cons.SUCCESS_CODE;
  }
}
