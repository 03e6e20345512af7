/*
 * Reads the geo list of access points for one domain from the NBI client, page by page, and
 * returns the items it keeps. Items with a blank IP get the loopback address. When
 * skipWithRegionIdEq0 is set, an item without a positive region id gets one looked up from its
 * domain or a parent domain, with answers cached per domain, and is dropped if none is found.
 * filter returns its input unchanged.
 */
package org.cyberix.softwlc.getradiusdata.bts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.ems.aplist.xsd.GetGeoObjectListRequest;
import org.cyberix.radius.nbi.object.ems.aplist.xsd.NbiDomainFilter;
import org.cyberix.radius.nbi.object.response.domains.xsd.NbiCodeDomainResponse;
import org.cyberix.radius.nbi.object.response.geo.list.xsd.NbiGeoApListItem;
import org.cyberix.radius.nbi.object.response.geo.list.xsd.NbiGetGeoApListResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiDomain;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.softwlc.getradiusdata.Log;
import org.cyberix.softwlc.getradiusdata.NbiLoader;
import org.cyberix.softwlc.getradiusdata.Utils;

public class ApLoader extends NbiLoader<ArrayList<NbiGeoApListItem>, String> {
    /**
     * When false, every item is kept whatever its region id.
     */
    private final boolean skipWithRegionIdEq0;
    /**
     * Region id resolved per domain; "" records that none was found.
     */
    private final Map<String, String> domainRegionId = new HashMap<>();

    public ApLoader(RadiusNbiClient nbiClient, boolean skipWithRegionIdEq0) {
        super(nbiClient);
        this.skipWithRegionIdEq0 = skipWithRegionIdEq0;
    }

    @Override
    public ArrayList<NbiGeoApListItem> load(String domain) {
        return loadBts(domain);
    }

    protected ArrayList<NbiGeoApListItem> loadBts(String domain) {
        ArrayList<NbiGeoApListItem> bts = new ArrayList<>();

        final GetGeoObjectListRequest request = new GetGeoObjectListRequest();
        // A blank domain adds no domain filter; a given domain is matched without its nested
        // domains.
        if (Strings.isNotBlank(domain)) {
            final NbiDomainFilter domainFilter = new NbiDomainFilter();
            domainFilter.setName(domain);
            domainFilter.setNested(false);
            request.getDomains().add(domainFilter);
        }

        final NbiParameterArray params = new NbiParameterArray();
        request.setParams(params);

        final NbiParameter offset = new NbiParameter();
        offset.setName("offset");
        params.getParameter().add(offset);

        // count is the offset of the next page and grows by one per item received, kept or not, so
        // a first page of 50 items makes the next request ask for offset 50. The loop ends on no
        // response, a nonzero code, a missing or empty portion, or any exception, and returns what
        // was gathered so far.
        for (int count = 0; true; ) {
            try {
                final String countString = String.valueOf(count);
                // The same offset parameter object stays in the request and only its value changes
                // between pages.
                offset.setValue(countString);

                final NbiGetGeoApListResponse apListResponse = action(() -> nbiClient.getPort().getGeoObjectsList(request));
                if (apListResponse == null) {
                    Log.l.error(() -> "getGeoObjList doesn't response");
                    break;
                } else if (apListResponse.getCode() != 0) {
                    Log.l.error(() -> "getGeoObjList error: " + apListResponse.getDetail());
                    break;
                } else if (apListResponse.getPortion() == null) {
                    Log.l.debug(() -> "getGeoObjList has no more data");
                    break;
                }

                final List<NbiGeoApListItem> items = apListResponse.getPortion().getItems();
                if (items == null || items.isEmpty()) {
                    Log.l.debug(() -> "getGeoObjList has no more data");
                    break;
                }

                // countString is the offset this page started at, not the running total.
                Log.l.info(() -> "Get " + countString + "/" + apListResponse.getTotal() + " APs");
                for (final NbiGeoApListItem item : items) {
                    count++;
                    if (checkRegionId(item)) {
                        if (StringUtils.isBlank(item.getIp())) {
                            item.setIp("127.0.0.1");
                        }

                        bts.add(item);
                    }
                }
            } catch (Exception e) {
                Log.l.error(() -> "getGeoObjList error: " + e.getMessage(), e);
                break;
            }
        }

        return bts;
    }

    private boolean checkRegionId(NbiGeoApListItem item) {
        if (skipWithRegionIdEq0) {
            // The lookup writes its answer into the item, and the id is validated again because
            // the lookup returns empty text when nothing is found.
            if (!Utils.isRegionValid(item.getRegionId())) {
                String domain = Utils.protectString(item.getDomain());
                item.setRegionId(retrieveDomainRegionId(domain));
            }

            return Utils.isRegionValid(item.getRegionId());
        }

        return true;
    }

    @SuppressWarnings("all")
    private String retrieveDomainRegionId(final String domain) {
        // Hits and misses are both cached, so each distinct domain costs NBI calls only on its
        // first lookup per loader instance.
        if (domainRegionId.containsKey(domain)) {
            return domainRegionId.get(domain);
        }
        String idomain = domain;

        // Tries the domain itself, then each parent: for a.b.c it asks for a.b.c, b.c and c,
        // stopping at the first region_id parameter that is a positive integer; no response or no
        // params just moves on to the parent.
        while (idomain != null) {
            final String fdomain = idomain;
            final NbiCodeDomainResponse response = action(() -> nbiClient.getPort().retrieveDomain(fdomain));

            final NbiDomain nbiDomain = response != null ? response.getResponse() : null;
            if (nbiDomain != null && nbiDomain.getParams() != null && nbiDomain.getParams().getParameter() != null) {
                for (final NbiParameter p : nbiDomain.getParams().getParameter()) {
                    if ("region_id".equals(p.getName())) {
                        final String regionId = Utils.protectString(p.getValue());
                        if (Utils.isRegionValid(regionId)) {
                            // Cached under the starting domain, not the ancestor that supplied the
                            // value.
                            domainRegionId.put(domain, regionId);

                            return regionId;
                        }
                    }
                }
            }

            idomain = Utils.getParentDomain(idomain);
        }

        // Empty text marks a domain with no usable region id anywhere in its chain.
        domainRegionId.put(domain, "");

        return "";
    }

    @Override
    public String filter(String parameter) {
        return parameter;
    }
}
