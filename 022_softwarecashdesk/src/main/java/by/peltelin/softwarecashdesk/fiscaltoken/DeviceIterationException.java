/*
 * Unchecked exception carrying a message and cause; callers need not declare it.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public class DeviceIterationException extends RuntimeException{

    public DeviceIterationException(String message, Throwable cause) {
        super(message, cause);
    }
}
