/*
 * Builds cell records for ESR entries whose esrmode is 1. For each ESR it asks the NBI client for
 * the dynamic-tunnel stations of its EMS id; each station with a valid MAC is paired with each
 * SSID that has a VLAN id in the merged shaper profile of the ESR's domain. NBI failures give
 * empty lists, so that ESR or station contributes nothing, and an exception for one ESR is logged
 * before the next is tried.
 */
package org.cyberix.softwlc.getradiusdata.bts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.geo.list.xsd.NbiGeoApListItem;
import org.cyberix.radius.nbi.object.response.pcrf.shaper.xsd.NbiDomainShaperProfileMerged;
import org.cyberix.radius.nbi.object.response.pcrf.shaper.xsd.NbiDomainShaperProfileMergedResponse;
import org.cyberix.radius.nbi.object.response.pcrf.shaper.xsd.NbiSsidShaperProfileMerged;
import org.cyberix.radius.nbi.object.response.tunnel.xsd.DynamicTunnelsStation;
import org.cyberix.radius.nbi.object.response.tunnel.xsd.DynamicTunnelsStationsResponse;
import org.cyberix.softwlc.getradiusdata.Log;
import org.cyberix.softwlc.getradiusdata.NbiLoader;
import org.cyberix.softwlc.getradiusdata.Utils;

public class EsrWrlLoader extends NbiLoader<List<WrlCell>, List<NbiGeoApListItem>> {
    private static final String APPROPRIATE_TYPE = "ESR";

    public EsrWrlLoader(RadiusNbiClient nbiClient) {
        super(nbiClient);
    }

    @Override
    public List<WrlCell> load(List<NbiGeoApListItem> bts) {
        return loadWrl(bts);
    }

    private List<NbiSsidShaperProfileMerged> loadShaper(String domain) {
        NbiDomainShaperProfileMergedResponse response = action(() -> nbiClient.getPort().getDomainShaperMerged(domain));
        if (response == null) {
            Log.l.error(() -> "getDomainShaperMerged doesn't response");
            return Collections.emptyList();
        } else if (response.getCode() == 282) {
            Log.l.info(() -> "getDomainShaperMerged info: " + response.getDetail());
            return Collections.emptyList();
        } else if (response.getCode() != 0) {
            Log.l.error(() -> "getDomainShaperMerged error: " + response.getDetail());
            return Collections.emptyList();
        }

        // A missing profile gives an empty list; otherwise the profile's SSID list is returned as
        // it came.
        return Optional.ofNullable(response.getProfile())
                .map(NbiDomainShaperProfileMerged::getSsid)
                .orElse(Collections.emptyList());
    }

    private List<DynamicTunnelsStation> loadStations(int client) {
        // No response, including exhausted retries, or a nonzero code returns an empty list, so
        // the caller emits nothing for that ESR.
        DynamicTunnelsStationsResponse response = action(() -> nbiClient.getPort().getDynamicTunnelsStationsByClient(client));
        if (response == null) {
            Log.l.error(() -> "getDynamicTunnelsStationsByClient doesn't response");
            return Collections.emptyList();
        } else if (response.getCode() != 0) {
            Log.l.error(() -> "getDynamicTunnelsStationsByClient error: " + response.getDetail());
            return Collections.emptyList();
        }

        return Optional.ofNullable(response.getStations())
                .orElse(Collections.emptyList());
    }

    public List<WrlCell> loadWrl(List<NbiGeoApListItem> bts) {
        ArrayList<WrlCell> wrls = new ArrayList<>();

        for (NbiGeoApListItem esr : bts) {
            try{
                int id = esr.getEmsId();
                List<DynamicTunnelsStation> stations = loadStations(id);

                for (DynamicTunnelsStation station : stations) {
                    String mac = Utils.convertMacToWRLMacFormat(station.getMac());
                    if (mac == null) {
                        continue;
                    }

                    // Requested inside the station loop, so an ESR with three stations makes three
                    // getDomainShaperMerged calls for the same domain.
                    List<NbiSsidShaperProfileMerged> nbiSsidShaperProfileMerged = loadShaper(esr.getDomain());
                    for (NbiSsidShaperProfileMerged ssid : nbiSsidShaperProfileMerged) {
                        if (ssid.getVlanid() != null) {
                            // The cell name is NODE.<EMS id>.<VLAN id>, e.g. id 12 and VLAN 300
                            // give NODE.12.300; SSIDs without a VLAN id are skipped.
                            String cell = String.format("NODE.%d.%d", id, ssid.getVlanid());
                            // The region id goes in as received, without protectString.
                            WrlCell wrl = new WrlCell(id, mac, cell, esr.getRegionId());
                            if (wrl.isValid()) {
                                wrls.add(wrl);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.l.error(() -> "Error while load WRL for ESR " + esr.getMac() + ": " + e.getMessage(), e);
            }
        }

        return wrls;
    }

    @Override
    public List<NbiGeoApListItem> filter(List<NbiGeoApListItem> bts) {
        // Keeps only entries of type ESR whose esrmode is 1.
        return bts.stream()
                .filter(it -> APPROPRIATE_TYPE.equals(it.getType()) && it.getEsrmode() == 1)
                .collect(Collectors.toList());
    }
}
