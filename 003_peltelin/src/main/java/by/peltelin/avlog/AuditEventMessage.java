/*
 * Holds the five parts of one audit event as immutable strings and renders them as a single
 * tab-separated line.
 */
package by.peltelin.avlog;

import java.io.Serializable;

public class AuditEventMessage implements Serializable {
	private static final long serialVersionUID = -3399937559512915978L;

	/**
	 * Separates the parts in toString, so a consumer can split the line back into subject, type,
	 * object, message and result.
	 */
	private static final char EVENT_PART_SEPARATOR = '\t';

	private final String exSubject;

	private final String exEvntType;

	private final String exObject;

	private final String exResult;

	private final String exMessage;

	public AuditEventMessage(String aSubject, String aEvntType, String aObject,
			String aMessage, String aResult) {
		super();
		this.exSubject = aSubject;
		this.exEvntType = aEvntType;
		this.exObject = aObject;
		this.exResult = aResult;
		this.exMessage = aMessage;

	}

	public String getEvntType() {
		return exEvntType;
	}

	public String getMessage() {
		return exMessage;
	}

	public String getObject() {
		return exObject;
	}

	public String getResult() {
		return exResult;
	}

	public String getSubject() {
		return exSubject;
	}

	/**
	 * Joins subject, type, object, message and result with tabs; a null part appears as the text
	 * null, as StringBuilder does.
	 */
	@Override
	public String toString() {
		String rslt = "";
		StringBuilder sb = new StringBuilder();
		sb.append(exSubject);
		sb.append(EVENT_PART_SEPARATOR);
		sb.append(exEvntType);
		sb.append(EVENT_PART_SEPARATOR);
		sb.append(exObject);
		sb.append(EVENT_PART_SEPARATOR);
		sb.append(exMessage);
		sb.append(EVENT_PART_SEPARATOR);
		sb.append(exResult);
		rslt = sb.toString();
		return rslt;
	}
}
