/*
 * Stand-in for the mercury server's TariffService: maps the gRPC requests onto MercuryStore.
 */
package org.cyberix.mercury.stub;

import static org.cyberix.mercury.stub.MercuryStubServer.reply;
import static org.cyberix.mercury.stub.MercuryStubServer.run;
import static org.cyberix.mercury.stub.MercuryStubServer.statusResponse;

import com.google.protobuf.Timestamp;

import grpc.DataTariffResponse;
import grpc.HotspotTariffResponse;
import grpc.RetrieveTariffRequest;
import grpc.StatusResponse;
import grpc.TariffLinksRequest;
import grpc.TariffServiceGrpc;
import grpc.UpdateScenarioIndexRequest;

import io.grpc.stub.StreamObserver;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.mercury.enums.TariffAttributeType;
import org.cyberix.mercury.object.Tariff;
import org.cyberix.mercury.object.attr.TariffAttribute;

/**
 * Each call replies once, with a status code from run. retrieveTariff sets the tariff only when
 * the lookup succeeds, so an unknown code gives the FAILED status and no tariff. The creation time
 * is sent in whole seconds, with milliseconds dropped, and only when the tariff has one.
 */
class TariffServiceStub extends TariffServiceGrpc.TariffServiceImplBase {

    private final MercuryStore store;

    TariffServiceStub(MercuryStore store) {
        this.store = store;
    }

    @Override
    public void setTariffForHotspotUser(TariffLinksRequest request, StreamObserver<StatusResponse> observer) {
        var id = request.getHotspotUserId();
        reply(observer, statusResponse(run(() -> store.setTariff(id.getUsername(), id.getDomain(),
                request.getTariffCode()))));
    }

    @Override
    public void retrieveTariff(RetrieveTariffRequest request, StreamObserver<DataTariffResponse> observer) {
        var response = DataTariffResponse.newBuilder();
        response.setCode(run(() -> response.setTariff(toResponse(store.findTariff(request.getTariffCode())))));
        reply(observer, response.build());
    }

    @Override
    public void updateTariffScenarioIndex(UpdateScenarioIndexRequest request, StreamObserver<StatusResponse> observer) {
        var id = request.getHotspotUserId();
        reply(observer, statusResponse(run(() -> store.updateScenarioIndex(id.getUsername(), id.getDomain(),
                request.getIndex()))));
    }

    private HotspotTariffResponse toResponse(Tariff tariff) {
        var response = HotspotTariffResponse.newBuilder()
                .setName(tariff.getName())
                .setDomain(tariff.getDomain())
                .setCode(tariff.getCode())
                .setDescription(StringUtils.defaultString(tariff.getDescription()))
                .setDeactivated(tariff.isDeactivated())
                .setType(tariff.getType().name())
                .addAllCheckAttrs(attrs(tariff, TariffAttributeType.CHECK))
                .addAllReplyAttrs(attrs(tariff, TariffAttributeType.REPLY))
                .addAllGroupCheckAttrs(attrs(tariff, TariffAttributeType.GROUPCHECK))
                .addAllGroupReplyAttrs(attrs(tariff, TariffAttributeType.GROUPREPLY))
                .addAllPortalAttrs(attrs(tariff, TariffAttributeType.PORTAL));
        if (tariff.getCreateDate() != null) {
            response.setCreated(Timestamp.newBuilder().setSeconds(tariff.getCreateDate().getTimeInMillis() / 1000));
        }
        return response.build();
    }

    private List<grpc.Attribute> attrs(Tariff tariff, TariffAttributeType type) {
        List<TariffAttribute> attrs = tariff.getAttributes().getOrDefault(type, List.of());
        return store.getAttributeFactory().getAttrList(attrs);
    }
}
