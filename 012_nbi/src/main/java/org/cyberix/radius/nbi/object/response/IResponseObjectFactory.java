/*
 * Builds error responses of the type that a commander class declares as a generic argument, found
 * by reflection over its class hierarchy. Both public methods end in create, which instantiates
 * that type through its no-argument constructor and sets code and detail. A type that cannot be
 * built falls back to a plain NbiResponse.
 */
package org.cyberix.radius.nbi.object.response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.tools.RequestInfo;

/**
 * Builds the error response of a commander: the response type is the type argument the commander
 * class gives to ICommander (through its superclasses).
 */
public final class IResponseObjectFactory {

    private IResponseObjectFactory() {
    }

    public static <T extends IResponse> T createResponseObject(Class<?> commander, ErrorCode code, String detail, String action) {
        // A supplied detail wins; otherwise the code's message is localized for the current
        // request's locale and the action.
        String text = detail != null ? detail : code.getMsg(RequestInfo.getCurrent().getLocale(), action);
        return create(commander, code.getCode(), text);
    }

    public static <T extends IResponse> T createResponseObject(Class<?> commander, Throwable ex) {
        if (ex instanceof CyberixException) {
            return create(commander, ((CyberixException) ex).getCode().getCode(), ex.getMessage());
        }
        // Any other throwable maps to SYSTEM_ERROR, and String.valueOf turns a null message into
        // the text "null".
        return create(commander, ErrorCode.SYSTEM_ERROR.getCode(), String.valueOf(ex.getMessage()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends IResponse> T create(Class<?> commander, int code, String detail) {
        Class<?> type = responseType(commander);
        try {
            Object response = type.getDeclaredConstructor().newInstance();
            // Only NbiResponse subclasses receive code and detail; any other IResponse type is
            // returned as built.
            if (response instanceof NbiResponse) {
                ((NbiResponse) response).setCode(code);
                ((NbiResponse) response).setDetail(detail);
            }
            return (T) response;
        } catch (ReflectiveOperationException e) {
            return (T) new NbiResponse(code, detail);
        }
    }

    static Class<?> responseType(Class<?> commander) {
        // Each class is checked before its superclass, and its interfaces before its own generic
        // superclass. The first parameterized type whose first argument is an IResponse class
        // wins, whichever interface it is.
        for (Class<?> c = commander; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                Class<?> found = argument(t);
                if (found != null) {
                    return found;
                }
            }
            Class<?> found = argument(c.getGenericSuperclass());
            if (found != null) {
                return found;
            }
        }
        return NbiResponse.class;
    }

    private static Class<?> argument(Type t) {
        if (t instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class && IResponse.class.isAssignableFrom((Class<?>) arg)) {
                return (Class<?>) arg;
            }
        }
        return null;
    }
}
