/*
 * Builds cell records for access points of type WEP, WOP or WB from linkMap, whose keys are
 * compact MACs or domain names and whose values are SSID names. Each AP yields one cell per SSID
 * found under its MAC, under its domain and under each parent domain, and only cells that pass
 * isValid are kept. An exception for one AP is logged and the loop moves on to the next AP.
 */
package org.cyberix.softwlc.getradiusdata.bts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.geo.list.xsd.NbiGeoApListItem;
import org.cyberix.softwlc.getradiusdata.Log;
import org.cyberix.softwlc.getradiusdata.NbiLoader;
import org.cyberix.softwlc.getradiusdata.Utils;

public class ApWrlLoader extends NbiLoader<List<WrlCell>, List<NbiGeoApListItem>>{
    private final Map<String, Set<String>> linkMap;
    private static final List<String> APPROPRIATE_TYPES = Arrays.asList("WEP", "WOP", "WB");

    public ApWrlLoader(RadiusNbiClient nbiClient,
                       Map<String, Set<String>> linkMap) {
        super(nbiClient);
        this.linkMap = linkMap;
    }

    @Override
    public List<WrlCell> load(List<NbiGeoApListItem> bts) {
        return loadWrl(bts);
    }

    public List<WrlCell> loadWrl(List<NbiGeoApListItem> bts){
        ArrayList<WrlCell> wrls = new ArrayList<>();
        // With no map no cell can be built, so the result is empty.
        if (linkMap == null) {
            return wrls;
        }
        Set<String> noSsids = new TreeSet<>();
        for (NbiGeoApListItem retrieveObj : bts) {
            try {
                // The compact upper-case MAC is both the map key and the record MAC; APs whose MAC
                // fails the pattern are skipped.
                String mac = Utils.convertMacToWRLMacFormat(retrieveObj.getMac());
                if (mac == null) {
                    continue;
                }

                int id = retrieveObj.getEmsId();
                String domain = Utils.protectString(retrieveObj.getDomain());
                String regionId = Utils.protectString(retrieveObj.getRegionId());

                for (String ssidName : linkMap.getOrDefault(mac, noSsids)) {
                    // The cell text uses the raw MAC, e.g. 00:1a:2b:3c:4d:5e with SSID guest gives
                    // 00-1A-2B-3C-4D-5E:guest.
                    String cell = Utils.convertToCellFormat(retrieveObj.getMac(), Utils.protectString(ssidName));

                    WrlCell wrl = new WrlCell(id, mac, cell, regionId);
                    if (wrl.isValid())
                        wrls.add(wrl);
                }

                String iDomain = domain;
                while (iDomain != null) {
                    for (String ssidName : linkMap.getOrDefault(iDomain, noSsids)) {
                        // The already compact MAC passes the pattern and converts to itself, and
                        // its cell form matches the one built above; an SSID listed under both the
                        // MAC and a domain therefore gives two records.
                        WrlCell wrl = new WrlCell(id,
                                Utils.convertMacToWRLMacFormat(mac),
                                Utils.convertToCellFormat(mac, Utils.protectString(ssidName)),
                                regionId);

                        if (wrl.isValid()) {
                            wrls.add(wrl);
                        }
                    }

                    iDomain = Utils.getParentDomain(iDomain);
                }
            } catch (Exception e) {
                Log.l.error(() -> "Error while load WRL for AP " + retrieveObj.getMac() + ": " + e.getMessage(), e);
            }
        }
        return wrls;
    }

    @Override
    public List<NbiGeoApListItem> filter(List<NbiGeoApListItem> bts) {
        return bts.stream()
                .filter(it -> APPROPRIATE_TYPES.contains(it.getType()))
                .collect(Collectors.toList());
    }
}
