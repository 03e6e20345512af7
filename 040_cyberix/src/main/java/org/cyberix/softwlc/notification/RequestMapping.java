/*
 * Keeps a two-way registry between method names and request types. One map turns a name plus JSON
 * data into a request, and the other turns a request back into its name. put fills both maps;
 * createRequest and getMethodName only read them.
 */
package org.cyberix.softwlc.notification;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.json.JSONObject;

public class RequestMapping {

    /**
     * Keyed by method name; each value builds the request from the call's JSON data.
     */
    private final Map<String, Function<JSONObject, Request<?>>> constructorMap = new HashMap<>();
    /**
     * Keyed by exact runtime class, so getMethodName does not find a subclass of a registered
     * class.
     */
    private final Map<Class<? extends Request>, String> classMap = new HashMap<>();

    /**
     * An unregistered name raises the checked NgwException. A registered one passes data unchanged
     * to its constructor.
     */
    public Request<?> createRequest(String methodName, JSONObject data) throws NgwException {
        final Function<JSONObject, Request<?>> requestDecoder = constructorMap.get(methodName);
        if (requestDecoder == null) {
            throw new NgwException("Unknown method: " + methodName);
        }
        return requestDecoder.apply(data);
    }

    public String getMethodName(Request<?> request) {
        final String methodName = classMap.get(request.getClass());
        if (methodName == null) {
            throw new IllegalArgumentException("Request " + request.getClass() + " not registered");
        }
        return methodName;
    }

    /**
     * A repeated method name is rejected before anything is stored, and each class may map to only
     * one name.
     */
    public void put(String methodName, Class<? extends Request<?>> requestClass, Function<JSONObject, Request<?>> constructor) {
        if (constructorMap.containsKey(methodName)) {
            throw new IllegalArgumentException("Method " + methodName + " already registered");
        }
        constructorMap.put(methodName, constructor);

        if (classMap.containsKey(requestClass)) {
            throw new IllegalArgumentException("classKeyMap already has methodName value for this key.");
        }
        classMap.put(requestClass, methodName);
    }
}
