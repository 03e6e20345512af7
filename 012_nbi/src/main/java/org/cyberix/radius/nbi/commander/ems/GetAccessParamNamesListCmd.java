/*
 * Lists every AccessParamEnum constant as a parameter pair of constant name and label, reading
 * nothing from the request.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ems.AccessParamEnum;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The access parameters of tree objects: property name and label.
 */
@Component
@Lazy
public class GetAccessParamNamesListCmd extends SimpleCommander<NbiCodeParameterListResponse> {

    @Override
    public NbiCodeParameterListResponse handle(INbiRequest request) throws CyberixException {
        List<NbiParameter> list = new ArrayList<>();
        // values() yields the constants in declaration order, so the list keeps that order and
        // holds one entry per constant.
        for (AccessParamEnum param : AccessParamEnum.values()) {
            // The pair's name is the Java constant name, and its value is what getName returns.
            list.add(new NbiParameter(param.name(), param.getName()));
        }
        NbiCodeParameterListResponse response = new NbiCodeParameterListResponse();
        // There is no error path: the array is set on the response directly.
        response.setResponse(new NbiParameterArray(list.toArray(new NbiParameter[0])));
        return response;
    }
}
