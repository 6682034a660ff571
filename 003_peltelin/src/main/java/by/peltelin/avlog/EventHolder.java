package by.peltelin.avlog;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Внесённое событие и возможность оценивать факт его прочтения или отсылки. При отсылке оповещает буфер, которому принадлежит, поэтому
 * конструктор принимает {@see BufferAppender}.
 */
public class EventHolder {
	private LoggingEvent event;
	private final BufferAppender buffer;
	private boolean wasRead = false;
	private boolean wasSent = false;

	public EventHolder(LoggingEvent event, BufferAppender buffer) {
		this.event = event;
		this.buffer = buffer;
	}

	/** __внутренне событие */
	public LoggingEvent getEvent() {
		return event;
	}

	/**
	 * Установить внутреннее событие.
	 */
	public void setEvent(LoggingEvent event) {
		this.event = event;
	}

	public boolean isRead() {
		return wasRead;
	}

	public boolean isSent() {
		return wasSent;
	}

	public void setRead() {
		wasRead = true;
	}

	/** Установить статус высылки */
	public void setSent() {
		wasSent = true;
		buffer.informOnEventSending(this);
	}
}
