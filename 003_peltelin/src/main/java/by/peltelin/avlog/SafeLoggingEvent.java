/*
 * Serializable pair of a log4j event and the signature string computed for it, which the
 * dispatcher writes as one object so the receiver gets both together; release drops both
 * references.
 */
package by.peltelin.avlog;

import java.io.Serializable;

import org.apache.log4j.spi.LoggingEvent;

public class SafeLoggingEvent implements Serializable {
	private static final long serialVersionUID = -4811492253916483236L;
	private LoggingEvent event;
    private String sign;
    public SafeLoggingEvent(LoggingEvent baseEvent, String theSign) {
        event = baseEvent;
        sign = theSign;
    }
    public LoggingEvent getEvent() {
        return event;
    }
    public String getSign() {
        return sign;
    }
    public void release() {
        sign = null;
        event = null;
    }
}
