/*
 * Wraps a log4j event with the sign string passed to its parent and carries the structured audit
 * message alongside it.
 */
package by.peltelin.avlog;

import org.apache.log4j.spi.LoggingEvent;

public class AuditSafeLoggingEvent extends SafeLoggingEvent {
	private static final long serialVersionUID = 8223413200778844039L;

	private final AuditEventMessage auditMessage;

	public AuditSafeLoggingEvent(LoggingEvent baseEvent, String sign,
			AuditEventMessage auditMessage) {
		super(baseEvent, sign);
		this.auditMessage = auditMessage;
	}

	public AuditEventMessage getAuditMessage() {
		return auditMessage;
	}
}
