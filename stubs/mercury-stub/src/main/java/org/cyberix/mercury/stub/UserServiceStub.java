/*
 * Stand-in for the mercury server's UserService: maps the gRPC requests onto MercuryStore.
 */
package org.cyberix.mercury.stub;

import static org.cyberix.mercury.stub.MercuryStubServer.reply;
import static org.cyberix.mercury.stub.MercuryStubServer.run;
import static org.cyberix.mercury.stub.MercuryStubServer.statusResponse;

import grpc.CreateUserRequest;
import grpc.DataUserResponse;
import grpc.EditUserRequest;
import grpc.FindUsersLoginsByAttributeRequest;
import grpc.HotspotUserIdRequest;
import grpc.HotspotUserResponse;
import grpc.OptionalUserLoginsResponse;
import grpc.OptionalUserResponse;
import grpc.RemoveAttrRequest;
import grpc.RenameUserRequest;
import grpc.StatusResponse;
import grpc.UserLoginsResponse;
import grpc.UserServiceGrpc;

import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.mercury.enums.UserAttributeType;
import org.cyberix.mercury.object.User;
import org.cyberix.mercury.object.attr.UserAttribute;

/**
 * Each call replies once. A failure thrown as CyberixException comes back as that status code.
 * editHotspotUser applies the edit in either case, but returns the user only when returningUser is
 * set and otherwise returns just the status. findUsersLoginsByAttribute always fills the data
 * branch, with an empty list when nothing matches. A missing tariff code or verification way is
 * sent as an empty string.
 */
class UserServiceStub extends UserServiceGrpc.UserServiceImplBase {

    private final MercuryStore store;

    UserServiceStub(MercuryStore store) {
        this.store = store;
    }

    @Override
    public void createHotspotUser(CreateUserRequest request, StreamObserver<StatusResponse> observer) {
        var user = request.getHotspotUser();
        reply(observer, statusResponse(run(() -> store.createUser(user.getUserId().getUsername(),
                user.getUserId().getDomain(), user.getTariffCode(), user.getAttributeList()))));
    }

    @Override
    public void deleteHotspotUser(HotspotUserIdRequest request, StreamObserver<StatusResponse> observer) {
        var id = request.getHotspotUserId();
        reply(observer, statusResponse(run(() -> store.deleteUser(id.getUsername(), id.getDomain()))));
    }

    @Override
    public void retrieveHotspotUser(HotspotUserIdRequest request, StreamObserver<DataUserResponse> observer) {
        var id = request.getHotspotUserId();
        var response = DataUserResponse.newBuilder();
        response.setCode(run(() -> response.setUser(toResponse(store.findUser(id.getUsername(), id.getDomain())))));
        reply(observer, response.build());
    }

    @Override
    public void editHotspotUser(EditUserRequest request, StreamObserver<OptionalUserResponse> observer) {
        var id = request.getUserId();
        var data = DataUserResponse.newBuilder();
        var code = run(() -> data.setUser(toResponse(store.editUser(id.getUsername(), id.getDomain(),
                request.getAttributeList()))));
        var response = OptionalUserResponse.newBuilder();
        if (request.getReturningUser()) {
            response.setDataResponse(data.setCode(code));
        } else {
            response.setStatusResponse(statusResponse(code));
        }
        reply(observer, response.build());
    }

    @Override
    public void updateUserActivity(HotspotUserIdRequest request, StreamObserver<StatusResponse> observer) {
        var id = request.getHotspotUserId();
        reply(observer, statusResponse(run(() -> store.updateUserActivity(id.getUsername(), id.getDomain()))));
    }

    @Override
    public void removeUserAttributes(RemoveAttrRequest request, StreamObserver<StatusResponse> observer) {
        var id = request.getHotspotUserId();
        reply(observer, statusResponse(run(() -> store.removeAttributes(id.getUsername(), id.getDomain(),
                request.getAttributeList()))));
    }

    @Override
    public void renameHotSpotUser(RenameUserRequest request, StreamObserver<StatusResponse> observer) {
        var id = request.getUserId();
        reply(observer, statusResponse(run(() -> store.renameUser(id.getUsername(), id.getDomain(),
                request.getNewUsername()))));
    }

    @Override
    public void findUsersLoginsByAttribute(FindUsersLoginsByAttributeRequest request,
                                           StreamObserver<OptionalUserLoginsResponse> observer) {
        var attr = request.getSearchAttr();
        var logins = store.findLogins(request.getDomain(), attr.getName(), attr.getValue());
        reply(observer, OptionalUserLoginsResponse.newBuilder()
                .setDataResponse(UserLoginsResponse.newBuilder().addAllLogins(logins))
                .build());
    }

    private HotspotUserResponse toResponse(User user) {
        var factory = store.getAttributeFactory();
        return HotspotUserResponse.newBuilder()
                .setUsername(user.getUserName())
                .setDomain(user.getDomain())
                .setTariffCode(StringUtils.defaultString(user.getTariffCode()))
                .setVerificationWay(StringUtils.defaultString(user.getVerificationWay()))
                .addAllCheckAttrs(factory.getAttrList(attrs(user, UserAttributeType.CHECK)))
                .addAllCommonAttrs(factory.getAttrList(attrs(user, UserAttributeType.COMMON)))
                .addAllReplyAttrs(factory.getAttrList(attrs(user, UserAttributeType.REPLY)))
                .build();
    }

    private static List<UserAttribute> attrs(User user, UserAttributeType type) {
        return new ArrayList<>(user.getAttributes().getOrDefault(type, List.of()));
    }
}
