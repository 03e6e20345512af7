/*
 * Unchecked exception with one fixed message, thrown by the private constructors of the static
 * holder classes.
 */
package org.cyberix.mercury.exception;

public class UtilityClassInstantiationException extends UnsupportedOperationException
{
    private static final String MESSAGE = "Utility class is not supposed to be instantiated";

    public UtilityClassInstantiationException()
    {
        super(MESSAGE);
    }
}
