package org.cyberix.radius.nbi.commander;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.metric.MetricCore;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeClientStatistics;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The requests of the caller's address that the service has processed since its start, and how many
 * of them failed (GetClientStatistics); the current request is not yet counted.
 */
@Component
@Lazy
public class GetClientStatisticsCommander extends SimpleCommander<NbiCodeClientStatistics> {
    @Autowired
    private MetricCore metricCore;

    @Override
    public NbiCodeClientStatistics handle(INbiRequest request) throws CyberixException {
        String ip = request.getStringParam(INbiRequest.NbiRequestKey.CLIENT_IP, "");
        NbiCodeClientStatistics response = new NbiCodeClientStatistics();
        response.setIp(ip);
        response.setProcessed(metricCore.countProcessed(ip, false));
        response.setFailed(metricCore.countProcessed(ip, true));
        return response;
    }
}
