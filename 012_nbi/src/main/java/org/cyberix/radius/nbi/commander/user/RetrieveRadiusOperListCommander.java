/*
 * Lists the RADIUS operators: either every value of RadiusOper or, when the request names an
 * attribute, that attribute's allowed operators. Each operator becomes an entry and description
 * pair built with RetrieveRadiusUserAttrListCommander.entry.
 */
package org.cyberix.radius.nbi.commander.user;

import java.util.Arrays;
import java.util.List;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The RADIUS operators (RetrieveRadiusOperList(V2)): those allowed for the attribute ATTR, or all
 * without one; entry is the operator, descr its name (OP1 ...).
 */
@Component
@Lazy
public class RetrieveRadiusOperListCommander extends SimpleCommander<NbiCodeEntryDescrResponse> {

    @Override
    public NbiCodeEntryDescrResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(INbiRequest.NbiRequestKey.ATTR);
        List<RadiusOper> operators = Arrays.asList(RadiusOper.values());
        // A null or blank ATTR lists all operators. The name is trimmed before it is parsed.
        if (name != null && !name.trim().isEmpty()) {
            RadiusAttr attr = RadiusAttr.parseRadiusAttr(name.trim(), true);
            // An attribute whose operator list is empty also falls back to all operators instead
            // of returning nothing.
            if (!attr.getOperators().isEmpty()) {
                operators = attr.getOperators();
            }
        }
        // The entry is the operator text from getOp, and the description is the enum constant's
        // name.
        return new NbiCodeEntryDescrResponse(operators.stream()
                .map(op -> RetrieveRadiusUserAttrListCommander.entry(op.getOp(), op.name())).toArray(NbiEntryDescr[]::new));
    }
}
