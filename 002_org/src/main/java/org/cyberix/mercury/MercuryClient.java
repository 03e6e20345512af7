/*
 * Blocking client for the user and tariff services: each public method turns a username and
 * domain, a tariff code, or a search attribute into a protobuf request and waits on the stub's
 * reply over the channel built by the base class. No method keeps state between calls, so calls
 * may come in any order. A failed call surfaces as the exception thrown by the gRPC blocking stub
 * rather than as a returned value.
 */
package org.cyberix.mercury;

import grpc.Attribute;
import grpc.CreateUserRequest;
import grpc.DataTariffResponse;
import grpc.DataUserResponse;
import grpc.EditUserRequest;
import grpc.FindUsersLoginsByAttributeRequest;
import grpc.HotspotUser;
import grpc.HotspotUserId;
import grpc.HotspotUserIdRequest;
import grpc.NoOperatorAttribute;
import grpc.OptionalUserLoginsResponse;
import grpc.OptionalUserResponse;
import grpc.RemoveAttrRequest;
import grpc.RenameUserRequest;
import grpc.RetrieveTariffRequest;
import grpc.StatusResponse;
import grpc.TariffLinksRequest;
import grpc.TariffServiceGrpc;
import grpc.UpdateScenarioIndexRequest;
import grpc.UserServiceGrpc;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MercuryClient extends MercuryClientBase {

    private final UserServiceGrpc.UserServiceBlockingStub userService;
    private final TariffServiceGrpc.TariffServiceBlockingStub tariffService;

    public MercuryClient(String host, int port, boolean isTrustedSrc) {
       // No executor is passed, so the channel uses gRPC's default executor, and close() has no
       // pool of its own to shut down.
       super(host, port, isTrustedSrc, null);
       // Both stubs share this one channel, so closing the client stops both.
       userService = UserServiceGrpc.newBlockingStub(channel);
       tariffService = TariffServiceGrpc.newBlockingStub(channel);
    }

    /**
     * The tariff code may be null; it is then sent as an empty string.
     */
    public StatusResponse createUser(@NotNull String userName, @NotNull String domain,
                                     @Nullable String tariffCode, @NotNull List<Attribute> attributes) {
        CreateUserRequest request = createUserRequest(userName, domain, tariffCode, attributes);
        return userService.createHotspotUser(request);
    }

    private CreateUserRequest createUserRequest(@NotNull String userName, @NotNull String domain,
                                                @Nullable String tariffCode, @NotNull List<Attribute> attributes) {
        var userId = createUserId(userName, domain);
        var hotspotUser = HotspotUser.newBuilder()
                .setUserId(userId)
                .setTariffCode(StringUtils.defaultString(tariffCode))
                .addAllAttribute(attributes)
                .build();
        return CreateUserRequest.newBuilder()
                .setHotspotUser(hotspotUser)
                .build();
    }

    public StatusResponse deleteUser(@NotNull String userName, @NotNull String domain) {
        var hotspotUserId = createUserId(userName, domain);
        HotspotUserIdRequest request = HotspotUserIdRequest.newBuilder()
                .setHotspotUserId(hotspotUserId)
                .build();
        return userService.deleteHotspotUser(request);
    }

    public DataUserResponse retrieveUser(@NotNull String userName, @NotNull String domain) {
        var hotspotUserId = createUserId(userName, domain);
        HotspotUserIdRequest request = HotspotUserIdRequest.newBuilder()
                .setHotspotUserId(hotspotUserId)
                .build();
        return userService.retrieveHotspotUser(request);
    }

    public StatusResponse setTariff(@NotNull String userName, @NotNull String domain, @NotNull String tariffCode) {
        var hotspotUserId = createUserId(userName, domain);
        TariffLinksRequest request = TariffLinksRequest.newBuilder()
                .setHotspotUserId(hotspotUserId)
                .setTariffCode(tariffCode)
                .build();
        return tariffService.setTariffForHotspotUser(request);
    }

    /**
     * Sends the edit with returningUser false and reads only the status part of the reply.
     */
    public StatusResponse editUser(@NotNull String username, @NotNull String domain, @NotNull List<Attribute> attributes) {
        return editUserInternal(username, domain, attributes, false).getStatusResponse();
    }

    /**
     * Sends the same request with returningUser true and reads the user data part of the reply
     * instead of the status.
     */
    public DataUserResponse editUserReturningResult(@NotNull String username, @NotNull String domain, @NotNull List<Attribute> attributes) {
        return editUserInternal(username, domain, attributes, true).getDataResponse();
    }

    /**
     * Shared by both edit methods: the flag is sent as returningUser, and each caller reads the
     * getter that matches the flag it passed.
     */
    private OptionalUserResponse editUserInternal(@NotNull String username, @NotNull String domain,
                                                  @NotNull List<Attribute> attributes, boolean returningUser)
    {
        final var userId = createUserId(username, domain);
        final var request = EditUserRequest.newBuilder()
                .setUserId(userId)
                .addAllAttribute(attributes)
                .setReturningUser(returningUser)
                .build();
        return userService.editHotspotUser(request);
    }

    public StatusResponse updateUserActivity(@NotNull String username, @NotNull String domain) {
        var hotspotUserId = createUserId(username, domain);
        var request = HotspotUserIdRequest.newBuilder()
                .setHotspotUserId(hotspotUserId)
                .build();
        return userService.updateUserActivity(request);
    }

    /**
     * attrs holds attribute names only, not the name-value Attribute objects that createUser and
     * editUser send.
     */
    public StatusResponse removeAttributes(@NotNull String username, @NotNull String domain, List<String> attrs) {
        var userId = createUserId(username, domain);
        var request = RemoveAttrRequest.newBuilder()
                .setHotspotUserId(userId)
                .addAllAttribute(attrs)
                .build();
        return userService.removeUserAttributes(request);

    }

    /**
     * Blocking counterpart of AsyncMercuryClient.updateTariffScenarioIndex; it builds the same
     * request but waits for the StatusResponse.
     */
    public StatusResponse updateTariffScenarioIndex(@NotNull String username, @NotNull String domain, int index) {
        var userId = createUserId(username, domain);
        var request = UpdateScenarioIndexRequest.newBuilder()
                .setHotspotUserId(userId)
                .setIndex(index)
                .build();
        return tariffService.updateTariffScenarioIndex(request);
    }

    /**
     * Needs no user id, because the tariff is looked up by its code alone.
     */
    public DataTariffResponse retrieveTariff(@NotNull String tariffCode) {
        var request = RetrieveTariffRequest.newBuilder()
                .setTariffCode(tariffCode)
                .build();
        return tariffService.retrieveTariff(request);
    }

    /**
     * The current username and domain identify the user; the request carries only a new username,
     * not a new domain.
     */
    public StatusResponse renameUser(@NotNull String username, @NotNull String domain, @NotNull String newUsername) {
        var userId = createUserId(username, domain);
        var renameUserRequest = RenameUserRequest.newBuilder()
                .setUserId(userId)
                .setNewUsername(newUsername)
                .build();
        return userService.renameHotSpotUser(renameUserRequest);
    }

    /**
     * Takes no username: the search is scoped by a domain and a single name-value attribute, and
     * the reply holds the logins that match.
     */
    public OptionalUserLoginsResponse findUsersLoginsByAttribute(
            @NotNull String domain,
            @NotNull String attributeName,
            @NotNull String attributeValue)
    {
        var searchAttr = NoOperatorAttribute.newBuilder()
                .setName(attributeName)
                .setValue(attributeValue)
                .build();
        var request = FindUsersLoginsByAttributeRequest.newBuilder()
                .setDomain(domain)
                .setSearchAttr(searchAttr)
                .build();
        return userService.findUsersLoginsByAttribute(request);
    }
}
