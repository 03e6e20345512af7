package org.cyberix.softwlc.notification.service.sms;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;

/**
 * Interface designed to support work with client side SMS gates.
 */
public interface OutgoingSmsGateway {

    /**
     * Sends SMS data
     *
     * @param message SMS data
     * @return additional data in format depending of SMS gateway implementation
     * @throws NgwException
     */
    CodeDetail sendMessage(Message message) throws NgwException;

    /**
     * By default the password, timeout and parametrized-sending flag are ignored and the plain
     * send is used. Gates that need them must override this.
     */
    default CodeDetail sendMessage(Message message, String password, String timeout,
            boolean preferParametrizedSending) throws NgwException {
        return sendMessage(message);
    }

    /**
     * Sends SMS data with template
     *
     * @param message SMS data
     * @param templateId template ID
     * @param params map with template variables
     * @return additional data in format depending of SMS gateway implementation
     * @throws NgwException
     */
    default CodeDetail sendTemplatedMessage(Message message, String templateId,
            Map<String, String> params) throws NgwException {
        // Optional operations throw METHOD_IS_NOT_SUPPORTED_YET by default, so callers must be
        // ready for NgwException from gates that don't implement them.
        throw new NgwException(StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
                "Method sendTemplatedMessage is not supported for this gate.");
    }

    /**
     * Returns the name value.
     *
     * @return the name of the gate.
     */
    String getName();

    /**
     * Sets a name of the Gate
     *
     * @param name name of the gate
     */
  default void setName(String name) {
  }

  /**
   * Returns the info value.
   *
   * @return the current settings and resources of gate.
   */
  default GatewayInfo getInfo() {
    // The default info reports only the gate name and fixed flags with empty resource lists. Gates
    // with real resources should override it.
    return new GatewayInfo(getName(), true, false, false,
        false, Collections.emptyList(), Collections.emptyList());
  }

    /**
     * Get balance
     *
     * @return current balance from gate
     * @throws NgwException
     */
    default String getBalance() throws NgwException {
        throw new NgwException(StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
                "Method getBalance is not supported for this gate.");
    }

    /**
     * Get the list of incoming sms numbers
     *
     * @return the list of incoming numbers
     * @throws NgwException
     */
    default List<String> getIncomingSmsNumbersList() throws NgwException {
        throw new NgwException(StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
                "Method getIncomingSmsNumbersList is not supported for this gate.");
    }

    /**
     * Get the list of incoming call numbers
     *
     * @return the list of incoming numbers
     * @throws NgwException
     */
    default List<String> getIncomingCallNumbersList() throws NgwException {
        throw new NgwException(StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
                "Method getIncomingCallNumbersList is not supported for this gate.");
    }

    /**
     * Unlike the other defaults, this throws an unchecked exception, so callers of a gate without
     * its own destroyGate get UnsupportedOperationException.
     */
    default void destroyGate() {
        throw new UnsupportedOperationException("Method destroyGate is not supported for this gate.");
    }

}
