/*
 * Handles guest check-in, check-out, guest change (moving a guest to a new username), charge and
 * username search as JSON endpoints. Each one turns the request into user operations through
 * UserService inside a domain. Check-in, check-out and guest change find that domain by the
 * request's hotel id. Charge and search go the other way, finding the hotel id from the request's
 * domain. The Cyberix-Registration-Number attribute ties one guest stay together across check-in,
 * check-out and guest change, and charges are passed on to UGW through UgwClient with the
 * configured posId. The JSON endpoints and the JsonMappingException handler always answer HTTP
 * 200, with success or failure carried in the body's code.
 */
package org.cyberix.softwlc.ted.web;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.fasterxml.jackson.databind.JsonMappingException;

import grpc.Attribute;
import grpc.HotspotUserResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.ted.client.entity.request.CheckInRequest;
import org.cyberix.softwlc.ted.client.entity.request.CheckOutRequest;
import org.cyberix.softwlc.ted.client.entity.request.GuestChangeRequest;
import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.cyberix.softwlc.ted.client.entity.response.CheckInResponse;
import org.cyberix.softwlc.ted.client.entity.response.CheckOutResponse;
import org.cyberix.softwlc.ted.client.entity.response.GuestChangeResponse;
import org.cyberix.softwlc.ted.client.entity.response.GuestChargeResponse;
import org.cyberix.softwlc.ted.client.entity.response.SearchResponse;
import org.cyberix.softwlc.ted.client.utils.YesNoValue;
import org.cyberix.softwlc.ted.configuration.Cons;
import org.cyberix.softwlc.ted.domain.DomainsEntity;
import org.cyberix.softwlc.ted.repository.DomainRepository;
import org.cyberix.softwlc.ted.service.UserService;
import org.cyberix.softwlc.ted.web.utils.CodeResponse;
import org.cyberix.softwlc.ted.web.utils.WebUtils;
import org.cyberix.softwlc.ted.web.utils.validators.CheckInRequestValidator;
import org.cyberix.softwlc.ted.web.utils.validators.CheckOutRequestValidator;
import org.cyberix.softwlc.ted.web.utils.validators.GuestChangeRequestValidator;
import org.cyberix.softwlc.ted.web.utils.validators.GuestChargeRequestValidator;
import org.cyberix.softwlc.ted.web.utils.validators.SearchRequestValidator;
import org.cyberix.softwlc.ugw.client.UgwClient;
import org.cyberix.softwlc.ugw.client.entity.request.ChargeRequest;
import org.cyberix.softwlc.ugw.client.entity.response.ChargeResponse;
import org.cyberix.softwlc.ugw.client.utils.TypeEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * Contains API interface for UGW webportal for easy integration guests with RADIUS.
 */
@RestController
@RestControllerAdvice
public class TedController {

    private static final Logger logger = LogManager.getLogger(TedController.class);

    /**
     * Links a hotel id and a full domain name in both directions: by hotel id for check-in,
     * check-out and guest change, and by domain for charge and search.
     */
    private final DomainRepository domainRepository;

    /**
     * Used only by charge, to post the guest charge to UGW.
     */
    private final UgwClient ugwClient;

    private final UserService userService;

    /**
     * Point-of-sale id read from the attributes.posId property; it is sent unchanged in every
     * ChargeRequest built by charge.
     */
    @Value("${attributes.posId}")
    private int posId;

    @Autowired
    public TedController(DomainRepository domainRepository, UgwClient ugwClient,
                         UserService userService) {
        this.domainRepository = domainRepository;
        this.ugwClient = ugwClient;
        this.userService = userService;
    }

    /**
     * Method for contains logic for create user.
     *
     * @param checkInRequest request
     * @return ResponseEntity with body contains status code with message and headers.
     */
    @PostMapping(value = "/checkin", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<CheckInResponse> checkIn(@RequestBody CheckInRequest checkInRequest,
                                                   BindingResult result) {
        // Starts as success; each failure branch below overwrites the code and the message, and
        // the common exit at the end of the method sends them.
        int resultStatusCode = Cons.SUCCESS_CODE;
        String message = "Success";
        // This object is the reply for the resync, validation and same-registration paths; the
        // creation path returns its own response instead.
        CheckInResponse response = new CheckInResponse(resultStatusCode, new String[]{message});
        // A YES swap flag marks a resync message, so it gets success before validation and nothing
        // is read or changed; a null or NO flag goes on to normal processing.
        YesNoValue swapFlag = checkInRequest.getSwapFlag();
        if (swapFlag == YesNoValue.YES) {
            logger.debug(() -> "Skipping resync checkin request: " + checkInRequest);
            return ResponseEntity.ok(response);
        }
        // Unlike the other endpoints, check-in collects every field error into its own message, so
        // the caller sees all invalid fields in one reply.
        CheckInRequestValidator validator = new CheckInRequestValidator();
        validator.validate(checkInRequest, result);
        if (result.hasFieldErrors()) {
            response.setCode(Cons.GENERIC_UGW_ERROR_CODE);
            List<String> errorMessages = new ArrayList<>();
            result.getFieldErrors().forEach(err -> {
                String field = err.getField();
                Object rejectedValue = err.getRejectedValue();
                String errorMessage = "Mandatory field '" + field
                        + "' has invalid value: '" + rejectedValue + "'";
                logger.error(errorMessage);
                errorMessages.add(errorMessage);
            });
            response.setMessages(errorMessages.toArray(new String[0]));
            return ResponseEntity.ok(response);
        }

        String hotelId = checkInRequest.getHotelId();
        // Without a domain no username can be scoped, so the request fails with the 'Domain for
        // hotel id not found' message and no user is touched.
        Optional<DomainsEntity> domainsEntityOptional =
                domainRepository.findDomainsEntityUsingHotelId(hotelId);
        if (domainsEntityOptional.isPresent()) {
            DomainsEntity domainsEntity = domainsEntityOptional.get();
            String domain = domainsEntity.getFullName();
            String guestName = checkInRequest.getGuestName();
            String guestFirstName = checkInRequest.getGuestFirstName();
            String roomNumber = checkInRequest.getRoomNumber();
            String regNumber = checkInRequest.getPmsRegistrationNumber();

            // Username and room number are derived separately; if either cannot be derived, the
            // else branch reports invalid input without touching any user.
            Optional<String> hotelUsernameOpt = userService
                    .getValidUserName(guestName, roomNumber, hotelId);
            Optional<String> numericOnlyRoomNumberOpt = userService.getValidRoomNumber(roomNumber);
            if (hotelUsernameOpt.isPresent() && numericOnlyRoomNumberOpt.isPresent()) {
                String hotelUsername = hotelUsernameOpt.get();
                String numericOnlyRoomNumber = numericOnlyRoomNumberOpt.get();
                // Built once and used either to update an existing user with the same registration
                // number or to create the new user.
                List<Attribute> attributes = userService.getCheckInAttributes(hotelId,
                        numericOnlyRoomNumber, roomNumber, regNumber, hotelUsername,
                        guestFirstName, guestName);

                try {
                    // A null result is taken as 'no such user', which goes straight to creation
                    // with the 'Success' message.
                    HotspotUserResponse user = userService.getUser(hotelUsername, domain);
                    if (user != null) {
                        Optional<String> regNumberAttributeValueOpt =
                                userService.getUserCommonAttrValue(user, "Cyberix-Registration-Number");
                        // A matching registration number means a repeated check-in for the same
                        // stay, so the existing account is kept and only refreshed instead of
                        // recreated.
                        if (regNumberAttributeValueOpt.isPresent()
                                && regNumber.equals(regNumberAttributeValueOpt.get())) {
                            logger.debug(() -> "User: " + hotelUsername
                                    + " exists for hotel id: " + hotelId
                                    + " with the same registration number: " + regNumber);
                            // Deactivation is cleared first, then the new check-in attributes are
                            // written. Failures of either step are logged, and the response
                            // reports code 9.
                            int removeAttrCode =
                                    userService.removeAttribute(
                                            hotelUsername, domain, "Cyberix-User-Deactivated");
                            // The update below still runs when the removal failed, so the two
                            // results are judged together afterwards.
                            if (removeAttrCode != Cons.SUCCESS_CODE) {
                                logger.error(() -> "Response code:"
                                        + removeAttrCode
                                        + " for remove attribute request with username:"
                                        + hotelUsername
                                        + " and domain:" + domain);
                            }
                            int updateAttrCode =
                                    userService.updateAttributes(hotelUsername, domain, attributes);
                            if (updateAttrCode != Cons.SUCCESS_CODE) {
                                logger.error(() -> "Response code:"
                                        + updateAttrCode
                                        + " for update attributes request with username:"
                                        + hotelUsername
                                        + " and domain:" + domain);
                            }
                            if (removeAttrCode != Cons.SUCCESS_CODE || updateAttrCode != Cons.SUCCESS_CODE) {
                                response.setCode(Cons.GENERIC_UGW_ERROR_CODE);
                                response.setMessages(new String[]{"User with the same regNum. " +
                                        "Attributes update failed"});
                                return ResponseEntity.ok(response);
                            }
                            // The code stays at the success value set when the response was built.
                            response.setMessages(new String[]{"User with the same regNum. " +
                                    "Attributes updated"});
                            return ResponseEntity.ok(response);
                        }
                        // If the registration number attribute is absent or differs,
                        // remove user and create new user with same username
                        String otherRegNumber = regNumberAttributeValueOpt.orElse("");
                        logger.debug(() -> "User: " + hotelUsername
                                + " exists for hotel id: " + hotelId
                                + " with other registration number: " + otherRegNumber);
                        // A failed delete is only logged; creation is still attempted, and its
                        // outcome decides the reply.
                        int code = userService.deleteUser(hotelUsername, domain);
                        if (code != Cons.SUCCESS_CODE) {
                            logger.error(() -> "Response code:"
                                    + code + " for delete user request with username:"
                                    + hotelUsername +
                                    " and domain:" + domain);
                        }
                        // Replaces the 'Success' text that tryToCreateUser would otherwise
                        // receive, so the caller can tell a replaced account from a fresh one.
                        message = "User with same login and different regNum removed. "
                                + "New user created.";
                    }
                    // The response built by tryToCreateUser is returned as it is, so its code and
                    // messages come from that call and not from the response object above.
                    return ResponseEntity.ok(
                            userService.tryToCreateUser(hotelUsername, domain,
                                    attributes, message));
                } catch (Exception e) {
                    // Any exception from the lookup, update, delete or creation ends here; the
                    // generic code and message are then sent by the common exit.
                    logger.error("Error occured while check in", e);
                    resultStatusCode = Cons.GENERIC_UGW_ERROR_CODE;
                    message = "Internal Server Error";
                }
            } else {
                logger.error(() -> "Username is not valid. Guest name:"
                        + guestName + ". Room number:" + roomNumber + ". Hotel id:" + hotelId);
                resultStatusCode = Cons.GENERIC_UGW_ERROR_CODE;
                message = "Room number, guest name or hotel id is invalid";
            }
        } else {
            logger.error(() -> "Domain not found by hotelId: " + hotelId);
            resultStatusCode = Cons.GENERIC_UGW_ERROR_CODE;
            message = "Domain for hotel id not found";
        }
        // Common exit for the domain, username and exception failures; the success paths all
        // return earlier, so only error codes reach this point.
        response.setCode(resultStatusCode);
        response.setMessages(new String[]{message});
        return ResponseEntity.ok(response);
    }

    /**
     * Method with logic for check out guest.
     *
     * @param request with guest request
     * @return ResponseEntity body with checkout info and headers.
     */
    @PostMapping(value = "/checkout", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<CheckOutResponse> checkOut(@RequestBody CheckOutRequest request,
                                                     BindingResult result) {
        int resultStatusCode = Cons.SUCCESS_CODE;
        // Stays success unless the domain is missing or an exception escapes the loop; failed
        // attribute updates for a login are only logged.
        CheckOutResponse response = new CheckOutResponse(resultStatusCode);

        // Same resync rule as check-in: YES returns success with no validation and no changes.
        YesNoValue swapFlag = request.getSwapFlag();
        if (swapFlag == YesNoValue.YES) {
            logger.debug(() -> "Skipping resync checkout request: " + request);
            return ResponseEntity.ok(response);
        }
        CheckOutRequestValidator validator = new CheckOutRequestValidator();
        validator.validate(request, result);
        // Only the first field error is logged, and the reply carries just the generic code with
        // no messages.
        if (result.hasFieldErrors()) {
            FieldError fieldError = result.getFieldError();
            String field = fieldError.getField();
            Object rejectedValue = fieldError.getRejectedValue();
            logger.error("Mandatory field '" + field
                    + "' has invalid value:'" + rejectedValue + "'");
            response.setCode(Cons.GENERIC_UGW_ERROR_CODE);
            return ResponseEntity.ok(response);
        }

        String hotelId = request.getHotelId();
        String registrationNumber = request.getPmsRegistrationNumber();
        Optional<DomainsEntity> domainOptional =
                domainRepository.findDomainsEntityUsingHotelId(hotelId);
        if (domainOptional.isPresent()) {
            try {
                DomainsEntity domainsEntity = domainOptional.get();
                String domain = domainsEntity.getFullName();
                // The same checkout attribute set is applied to every login carrying this
                // registration number; when no login matches, the code stays success and nothing
                // changes.
                List<Attribute> attributes = userService.getCheckOutAttributes();
                // Several logins can share one registration number, so each of them is checked
                // out, not only the first.
                List<String> loginsList = userService.findLoginsByAttribute(domain, "Cyberix-Registration-Number", registrationNumber);
                loginsList.forEach(login -> {
                    int code = userService.updateAttributes(login, domain, attributes);
                    if (code != Cons.SUCCESS_CODE) {
                        logger.error(() -> "Result code:" + code +
                                " for attribute update request with username: " +
                                login +
                                " and domain: " + domain);
                    }
                    // Runs even when the attribute update for this login failed. An exception for
                    // one login stops the forEach, so later logins are skipped and the generic
                    // code is returned.
                    userService.disconnectAndDeleteMac(login, domain);
                });
            } catch (Exception e) {
                logger.error("Exception while checkout", e);
                resultStatusCode = Cons.GENERIC_UGW_ERROR_CODE;
            }
        } else {
            logger.error(() -> "Domain not found by hotel id: " + hotelId);
            resultStatusCode = Cons.GENERIC_UGW_ERROR_CODE;
        }
        response.setCode(resultStatusCode);
        return ResponseEntity.ok(response);
    }

    /**
     * Method with logic for guest change.
     *
     * @param request with guest info
     * @return ResponseEntity.
     */
    @PostMapping(value = "/guestchange", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<GuestChangeResponse> guestChange(@RequestBody GuestChangeRequest request,
                                                           BindingResult result) {
        int statusCode = Cons.SUCCESS_CODE;
        // There is no swap-flag check here: every guest change is validated and processed.
        GuestChangeResponse response = new GuestChangeResponse(statusCode);

        GuestChangeRequestValidator validator = new GuestChangeRequestValidator();
        validator.validate(request, result);
        if (result.hasFieldErrors()) {
            FieldError fieldError = result.getFieldError();
            String field = fieldError.getField();
            Object rejectedValue = fieldError.getRejectedValue();
            logger.error("Mandatory field '" + field
                    + "' has invalid value:'" + rejectedValue + "'");
            response.setCode(Cons.GENERIC_UGW_ERROR_CODE);
            return ResponseEntity.ok(response);
        }

        String hotelId = request.getHotelId();

        String oldRoomNumber = request.getOldRoom();
        String newRoomNumber = request.getRoomNumber();

        // With no old room given, the new room is used, so if no login matches the registration
        // number the old username is derived from the new room.
        if (oldRoomNumber == null || oldRoomNumber.isEmpty()) {
            logger.warn(() -> "Old room number was not specified for request: " + request);
            oldRoomNumber = newRoomNumber;
        }

        Optional<DomainsEntity> domainOptional = domainRepository
                .findDomainsEntityUsingHotelId(hotelId);

        if (domainOptional.isEmpty()) {
            logger.error(() -> "Domain with specified hotelId is not found!."
                    + " Check EMS settings for the presence of hotelId: "
                    + hotelId);
            response.setCode(Cons.GENERIC_UGW_ERROR_CODE);
            return ResponseEntity.ok(response);
        }

        // Process find old hotel user by regNumber
        DomainsEntity domainEntity = domainOptional.get();
        // The lookups below, and the rename, all run inside this domain.
        String domain = domainEntity.getFullName();
        String guestName = request.getGuestName();
        String registrationNumber = request.getPmsRegistrationNumber();

        // The registration number is tried first to find the current user; only the first match is
        // used, in the order findLoginsByAttribute returns.
        List<String> loginsList =
                userService.findLoginsByAttribute(domain, "Cyberix-Registration-Number", registrationNumber);
        Optional<String> oldUserNameOptional = loginsList.stream().findFirst();
        if (oldUserNameOptional.isEmpty()) {
            // Fallback when no login carries the registration number: the old username is rebuilt
            // from guest name and old room.
            oldUserNameOptional = userService
                    .getValidUserName(guestName, oldRoomNumber, hotelId);
            if (oldUserNameOptional.isEmpty()) {
                logger.error("Username is not valid. Guest name:"
                        + guestName + ". Room number:" + oldRoomNumber + ". Hotel id:"
                        + hotelId);
                response.setCode(Cons.GENERIC_UGW_ERROR_CODE);
                return ResponseEntity.ok(response);
            }
        }

        // At this point the old username comes either from the registration lookup or from the
        // fallback, and both branches above make it present.
        String oldUsername = oldUserNameOptional.get();
        Optional<String> newUserNameOptional = userService
                .getValidUserName(guestName, newRoomNumber, hotelId);
        if (newUserNameOptional.isEmpty()) {
            logger.error(() -> "New username is not valid. Guest name:"
                    + guestName + ". New room number:" + newRoomNumber + ". Hotel id:"
                    + hotelId);
            response.setCode(Cons.GENERIC_UGW_ERROR_CODE);
            return ResponseEntity.ok(response);
        }

        // Comparing the two derived names decides between a plain attribute refresh and a full
        // rename.
        String newUsername = newUserNameOptional.get();
        // An unchanged username needs no rename; only Operator-Name is brought in line with the
        // request's first name.
        if (newUsername.equals(oldUsername)) {
            logger.info("New username is equal to old username. Check other attributes");
            logger.debug(() -> "Request: " + request);

            String guestFirstName = request.getGuestFirstName();
            // A blank first name skips the lookup, so an unchanged username with no first name
            // simply returns success.
            if (StringUtils.isNotBlank(guestFirstName)) {
                HotspotUserResponse user = userService.getUser(newUsername, domain);
                if (user != null) {
                    Optional<String> userFirstNameOpt =
                            userService.getUserCommonAttrValue(user,
                                    "Operator-Name");
                    // A missing Operator-Name counts as changed, so it gets written; a stored
                    // value equal to the request's first name gives false and nothing is written.
                    boolean firstNameChanged = userFirstNameOpt
                            .map(name -> !name.equals(guestFirstName))
                            .orElse(true);
                    if (firstNameChanged) {
                        logger.debug("Guest first name changed. Updating attribute in database");
                        // We have to update first name attribute in attr table.
                        Attribute firstNameAttr = userService
                                .createAttribute("Operator-Name", ":=", guestFirstName);

                        userService.updateAttributes(newUsername, domain,
                                Collections.singletonList(firstNameAttr));
                    }
                }
            }

            // Success is reported even when the user was not found or the first-name update
            // returned an error code, since neither result is checked.
            response.setCode(Cons.SUCCESS_CODE);
            return ResponseEntity.ok(response);
        }

        // Update userName, roomNumber. regNumber must be the same.
        GuestChangeResponse guestChangeResponse =
                userService.tryToRenameUser(domain, oldUsername, newUsername, request);

        // Disconnect user and delete mac on success.
        if (Cons.SUCCESS_CODE == guestChangeResponse.getCode()) {
            // Only after a successful rename is the session under the old username disconnected
            // and its MAC removed.
            userService.disconnectAndDeleteMac(oldUsername, domain);
            return ResponseEntity.ok(guestChangeResponse);
        }
        // Return error code if failed.
        return ResponseEntity.ok(guestChangeResponse);
    }

    /**
     * Method for charging a guest through UGW.
     *
     * @param request with parameters.
     * @return ResponseEntity with status code or ok.
     */
    @PostMapping(value = "/charge", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<GuestChargeResponse> charge(@RequestBody GuestChargeRequest request,
                                                      BindingResult result) {
        // A failed validation puts 400 in both numeric fields of the body, while the HTTP status
        // stays 200.
        GuestChargeRequestValidator validator = new GuestChargeRequestValidator();

        validator.validate(request, result);
        if (result.hasFieldErrors()) {
            FieldError fieldError = result.getFieldError();
            String field = fieldError.getField();
            Object rejectedValue = fieldError.getRejectedValue();
            String message = "Mandatory field '" + field
                    + "' has invalid value:'" + rejectedValue + "'";
            logger.error(message);
            return ResponseEntity.ok(new GuestChargeResponse(HttpStatus.BAD_REQUEST.value(),
                    message, HttpStatus.BAD_REQUEST.value()));
        }

        String domain = request.getDomain();
        // Charge is the reverse lookup: the request names the domain, and the hotel id is needed
        // both to derive the username and for the UGW charge.
        Optional<String> hotelIdOptional = domainRepository.findHotelIdUsingDomainFullName(domain);
        if (hotelIdOptional.isPresent()) {
            String hotelId = hotelIdOptional.get();
            String roomNumber = request.getRoomNumber();
            // Price and tariff code are passed to UGW as the strings received, with no parsing
            // here.
            String price = request.getTariffPrice();
            String tariffCode = request.getTariffCode();
            String guestName = request.getGuestName();
            // This is a random number in the range 1 to 99999998 passed as the charge's check
            // number. Repeats are possible.
            long checkNum = RandomUtils.nextLong(1, 99999999);

            // The username is derived the same way as at check-in, so a guest name or room that
            // differs from check-in finds a different or no user.
            Optional<String> hotelUserNameOpt = userService
                    .getValidUserName(guestName, roomNumber, hotelId);
            if (hotelUserNameOpt.isEmpty()) {
                String errorMessage = "Username is not valid. Guest name:" + guestName
                        + ". Room number:" + roomNumber + ". Hotel id:" + hotelId;
                logger.error(errorMessage);
                return ResponseEntity.ok(new GuestChargeResponse(HttpStatus.BAD_REQUEST.value(),
                        errorMessage, HttpStatus.BAD_REQUEST.value()));
            }
            String username = hotelUserNameOpt.get();

            try {
                // The user must already exist; a null result gives 404 in the body.
                HotspotUserResponse user = userService.getUser(username, domain);
                if (user == null) {
                    String errorMessage = "User not found by username: "
                            + username + " and domain: " + domain;
                    logger.error(errorMessage);
                    return ResponseEntity.ok(new GuestChargeResponse(HttpStatus.NOT_FOUND.value(),
                            errorMessage, HttpStatus.NOT_FOUND.value()));
                }
                // The room sent to UGW is the value stored on the user as Cyberix-Room-Number, not
                // the request's room number, which is used only to derive the username.
                Optional<String> roomAttrOpt =
                        userService.getUserCommonAttrValue(user, "Cyberix-Room-Number");
                if (roomAttrOpt.isEmpty()) {
                    String errorMessage = "Room attribute not found for user: "
                            + username + "@" + domain;
                    logger.error(errorMessage);
                    return ResponseEntity.ok(
                            new GuestChargeResponse(HttpStatus.BAD_REQUEST.value(),
                                    errorMessage, HttpStatus.BAD_REQUEST.value()));
                }
                String originalRoomNumber = roomAttrOpt.get();
                // The charge type is fixed to TypeEnum.C, and the check number is the random value
                // drawn above.
                ChargeRequest chargeRequest = new ChargeRequest(hotelId, originalRoomNumber, posId,
                        checkNum, TypeEnum.C, price, tariffCode);

                // Errors raised by this call are handled by the catch blocks below.
                ResponseEntity<ChargeResponse> chargeResponse = ugwClient.charge(chargeRequest);
                ChargeResponse chargeResponseBody = chargeResponse.getBody();
                // A missing body is only logged and is still passed to
                // WebUtils.createGuestChargeResponse.
                if (chargeResponseBody == null) {
                    logger.warn("ChargeResponse is null. Check UGW configuration. "
                            + "Check portal settings.");
                }
                GuestChargeResponse guestChargeResponse = WebUtils.createGuestChargeResponse(
                        chargeResponseBody);
                return ResponseEntity.ok(guestChargeResponse);
            } catch (HttpStatusCodeException e) {
                // This catch must stay before the RestClientException one, since
                // HttpStatusCodeException extends it. The UGW status is copied into both code
                // fields, with the reason phrase and exception message as the text.
                int code = e.getRawStatusCode();
                String reason = e.getStatusCode().getReasonPhrase();
                String message = e.getMessage();
                GuestChargeResponse guestChargeResponse = new GuestChargeResponse(code,
                        reason + " " + message, code);
                return ResponseEntity.ok(guestChargeResponse);
            } catch (RestClientException e) {
                // Other REST failures give 500 in the body, with 0 as the second code.
                logger.error(() -> "Rest exception occurred while charging client with hotelId: "
                        + hotelId + " and room number:" + roomNumber, e);
                return ResponseEntity.ok(
                        new GuestChargeResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                                e.getMessage(), 0));
            } catch (Exception e) {
                // Any other exception gets the same 500 reply, but here the exception is not
                // passed to the logger.
                logger.error(() -> "Exception occurred while charging client with hotelId: "
                        + hotelId + " and room number:" + roomNumber);
                return ResponseEntity.ok(
                        new GuestChargeResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                                e.getMessage(), 0));
            }
        }
        // Reached only when no hotel id is linked to the domain.
        return ResponseEntity.ok(
                new GuestChargeResponse(Cons.HOTEL_ID_NOT_FOUND_CODE,
                        "Hotel id not found for specified domain: " + domain, 0));
    }

    /**
     * Search method for constructing user name using specified parameters.
     *
     * @param request with search parameters.
     * @return ResponseEntity with operation code or info or error.
     */
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<SearchResponse> search(@RequestBody SearchRequest request,
                                                 BindingResult result) {

        // Builds the username the other endpoints would derive for this guest, room and domain,
        // without checking that such a user exists.
        SearchRequestValidator validator = new SearchRequestValidator();
        validator.validate(request, result);
        if (result.hasFieldErrors()) {
            FieldError fieldError = result.getFieldError();

            String field = fieldError.getField();
            Object rejectedValue = fieldError.getRejectedValue();
            String message = "Mandatory field '" + field
                    + "' has invalid value:'" + rejectedValue + "'";
            logger.error(message);

            // A validation failure gives 400 in the body and an empty username.
            return ResponseEntity.ok(new SearchResponse(HttpStatus.BAD_REQUEST.value(),
                    message, ""));
        }

        String guestName = request.getGuestName();
        String roomNumber = request.getRoomNumber();
        String domain = request.getDomain();

        Optional<String> hotelId = domainRepository.findHotelIdUsingDomainFullName(domain);
        if (hotelId.isEmpty()) {
            logger.warn(() -> "Hotel Id not found for domain: "
                    + domain + ". User: " + guestName + "@" + roomNumber);
            // A missing hotel id gives a null username, while an invalid guest name or room below
            // gives an empty string, so callers must handle both.
            return ResponseEntity.ok(new SearchResponse(Cons.HOTEL_ID_NOT_FOUND_CODE, "Hotel Id not found for specified domain",
                    null));
        }

        Optional<String> formattedUsername = userService
                .getValidUserName(guestName, roomNumber, hotelId.get());
        if (formattedUsername.isEmpty()) {
            logger.warn(() -> "Invalid or absent parameters guestName: " +
                    guestName + ", roomNumber: " + roomNumber);
            return ResponseEntity.ok(
                    new SearchResponse(Cons.USER_NAME_INCORRECT_CODE, "Specified guest name or room number is incorrect", ""));
        }

        // The username is formatted by the same UserService rule used by check-in and charge.
        return ResponseEntity.ok(new SearchResponse(Cons.SUCCESS_CODE, "Success", formattedUsername.get()));
    }

    /**
     * SaleDone dummy method.
     */
    @PostMapping(value = "/saledone", consumes = APPLICATION_JSON_VALUE)
    public ResponseEntity<CodeResponse> saleDone(@RequestBody HttpEntity<String> httpEntity) {

        // The body is only logged; the reply is always success and nothing is stored or forwarded.
        String jsonString = httpEntity.getBody();
        logger.debug("Sale done request: " + jsonString);
        CodeResponse response = new CodeResponse();
        response.setCode(Cons.SUCCESS_CODE);
        return ResponseEntity.ok(response);
    }

    @GetMapping("favicon.ico")
    @ResponseBody
    public void returnNoFavicon() {

        // Method does nothing and responsable for not showing errors if anw use web browser
        // for check out webportal.
    }

    /**
     * Exception handler for {@link JsonMappingException} which can occur while
     * mapping body request to json.
     *
     * @param exception to handle
     * @return ResponseData.
     */
    @ExceptionHandler(JsonMappingException.class)
    public ResponseEntity<CodeResponse> handleException(JsonMappingException exception) {

        // Because the class is also a @RestControllerAdvice, this handler answers a
        // JsonMappingException from any controller, with the generic code in a 200 reply.
        logger.error(exception);
        CodeResponse codeResponse = new CodeResponse();
        codeResponse.setCode(Cons.GENERIC_UGW_ERROR_CODE);
        return ResponseEntity.ok(codeResponse);
    }

}
