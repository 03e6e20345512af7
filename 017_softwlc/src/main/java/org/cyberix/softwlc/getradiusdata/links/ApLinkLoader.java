/*
 * Pages through the NBI list of SSID links and builds a map from each access point key to the
 * sorted set of SSIDs bound to it. load hands off to loadLinks, which requests each page through
 * the inherited action wrapper. It grows or shrinks the page size from the time each request
 * takes. A key is either a NAS name converted to the WRL MAC format or, failing that, a
 * domain-like NAS name.
 */
package org.cyberix.softwlc.getradiusdata.links;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.softwlc.getradiusdata.Log;
import org.cyberix.softwlc.getradiusdata.NbiLoader;
import org.cyberix.softwlc.getradiusdata.Utils;

public class ApLinkLoader extends NbiLoader<Map<String, Set<String>>, Void> {

    /**
     * Size of the first page; received and asked are also seeded with it so the loop always runs
     * at least once.
     */
    private final int startCount;
    /**
     * Upper bound for doubling the page size; it does not limit startCount itself, and halving
     * never goes below 1.
     */
    private final int maxCount;

    public ApLinkLoader(RadiusNbiClient nbiClient, int startCount, int maxCount) {
        super(nbiClient);
        this.startCount = startCount;
        this.maxCount = maxCount;
    }

    /**
     * Accepts up to 235 characters of dot-separated labels of 1 to 63 letters, digits, underscores
     * or hyphens, none starting with a hyphen or underscore or holding a doubled one.
     */
    public static final Pattern PATTERN_DOMAIN = Pattern.compile("(?=^.{1,235}$)(^((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63}\\.)*((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})$)");

    @Override
    public Map<String, Set<String>> load(Void v) {
        return loadLinks();
    }

    private Map<String, Set<String>> loadLinks() {
        // count is the size for the next request, asked the size of the last one, total the
        // parameters received and crTotal those iterated.
        int count = startCount, received = startCount, asked = startCount, page = 1, total = 0, crTotal = 0;
        Map<String, Set<String>> linkMap = new HashMap<>();
        // a short page means the last one has been received
        while (received == asked) {
            Date begin = new Date();
            asked = count;
            final int fcount = count;
            final int fpage = page;
            NbiCodeParameterListResponse response =
                    action(() -> nbiClient.getPort().sorm3RetrieveAllSsidLinkList(fcount, fpage, null));
            // A failed page ends loading at once, returning the links gathered so far.
            if (response == null || response.getResponse() == null) {
                Log.l.error(() -> "Failed to load SSID_LINK list from NBI.SORM3. " +
                        "We will skip sorm3RetrieveAllSSidLinkList operation.");
                return linkMap;
            } else {
                received = response.getResponse().getParameter().size();
                total = total + received;
                Date end = new Date();
                int elapsed = (int) (end.getTime() - begin.getTime());

                // Doubling only when total is a multiple of the doubled size keeps page aligned:
                // with count 100, after two full pages total is 200, count becomes 200, and page 2
                // of size 200 starts at item 200.
                if (elapsed < Utils.MIN_ELAPSEDD && total % (count + count) == 0 && (count + count) <= maxCount) {
                    count = count * 2;
                }
                if (elapsed > Utils.MAX_ELAPSEDD && count > 1) {
                    count = count / 2;
                }
                page = total / count + 1;

                for (NbiParameter ssidlink : response.getResponse().getParameter()) {
                    crTotal++;
                    String nasKey = Utils.protectString(ssidlink.getName());
                    String ssid = Utils.protectString(ssidlink.getValue());

                    // A name that converts to a MAC is keyed by the converted form; otherwise the
                    // raw name is kept only if it looks like a domain, and anything else is
                    // skipped but still counted in crTotal.
                    String macKey = Utils.convertMacToWRLMacFormat(nasKey);
                    if (macKey != null) {
                        // TreeSet keeps each key's SSIDs sorted and free of duplicates.
                        Set<String> ssids = linkMap.computeIfAbsent(macKey, k -> new TreeSet<>());
                        ssids.add(ssid);
                    } else {
                        java.util.regex.Matcher matcherDomain = PATTERN_DOMAIN.matcher(nasKey);

                        if (matcherDomain.matches()) {
                            Set<String> ssids = linkMap.computeIfAbsent(nasKey, k -> new TreeSet<>());
                            ssids.add(ssid);
                        }//Неизвестный объект привязки SSID (не MAC и не Domain)
                    }
                }
                Log.l.info("Received " + received + " SSID_LINKS in " + elapsed + " ms");
            }
        }
        Log.l.info("Total received " + total + " SSID_LINKS, processed " + crTotal);
        return linkMap;
    }

    @Override
    public Void filter(Void links) {
        return links;
    }

}
