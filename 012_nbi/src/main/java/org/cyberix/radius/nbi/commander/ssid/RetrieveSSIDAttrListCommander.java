/*
 * Lists every SSIDAttr constant as an entry, in declaration order. Each entry's name is the
 * constant's name() and its description is the constant's descr. No request parameter or storage
 * is involved.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.Arrays;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The attributes an SSID may have, with their descriptions.
 */
@Component
@Lazy
public class RetrieveSSIDAttrListCommander extends SimpleCommander<NbiCodeEntryDescrResponse> {

    @Override
    public NbiCodeEntryDescrResponse handle(INbiRequest request) {
        // The array is built anew on each call from values(), so adding a constant to SSIDAttr
        // adds an entry here with no other change.
        return new NbiCodeEntryDescrResponse(Arrays.stream(SSIDAttr.values()).map(attr -> {
            NbiEntryDescr entry = new NbiEntryDescr();
            entry.setEntry(attr.name());
            entry.setDescr(attr.getDescr());
            return entry;
        }).toArray(NbiEntryDescr[]::new));
    }
}
