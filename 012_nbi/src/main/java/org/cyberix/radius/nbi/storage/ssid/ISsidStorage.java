/*
 * Declares the SSID lookups a storage offers, each scoped by the caller's UserDetails: a full list
 * of pairs filtered by SSID attributes, or a page picked by params with its total.
 */
package org.cyberix.radius.nbi.storage.ssid;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.response.NbiNameDomainTotalResponse;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;

/**
 * Listing of SSIDs.
 */
public interface ISsidStorage {

    List<StringPair> getAllSsids(Map<SSIDAttr, String> attributes, UserDetails role) throws CyberixException;

    /**
     * skip and count pick the page; only getAllSsids declares CyberixException.
     */
    NbiNameDomainTotalResponse getSsids(int skip, int count, Properties params, UserDetails role);

    NbiNameDomainTotalResponse getTotal(Properties params, UserDetails role);
}
