/*
 * Rolling variant of the registered, switchable file appender: it joins the control-center
 * singleton when built and leaves it on close, and its active flag closes the file or reopens it
 * for appending.
 */
package by.peltelin.avlog;

import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Rolling file appender that registers itself with
 * {@link AvLogControlCenter} and can be switched off.
 */

public class AvRollingFileAppender extends RollingFileAppender implements
		ActivableAppenderIntf, ReloadeableAppenderIntf {

	private boolean active = true;
	private boolean reload = false;

	public AvRollingFileAppender() {
		super();
		AvLogControlCenter.instance.addFileAppender(this);
	}

	public AvRollingFileAppender(Layout layout, String filename)
			throws IOException {
		super(layout, filename);
		AvLogControlCenter.instance.addFileAppender(this);
	}

	public AvRollingFileAppender(Layout layout, String filename, boolean append)
			throws IOException {
		super(layout, filename, append);
		AvLogControlCenter.instance.addFileAppender(this);
	}

	/**
	 * Wakes waiters after marking closed, then deregisters outside the lock so later updates skip
	 * this appender.
	 */
	@Override
	public void close() {
		synchronized (this) {
			super.close();
			this.closed = true;
			this.notifyAll();
		}
		AvLogControlCenter.instance.removeFileAppender(this);
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Only an off-to-on change reopens fileName in append mode; switching off closes the file
	 * immediately.
	 */
	public void setActive(boolean activ) throws IOException {
		boolean wasActive = active;
		active = activ;
		if (!active)
			closeFile();
		else if (!wasActive && fileName != null)
			setFile(fileName, true, bufferedIO, bufferSize);
	}

	/**
	 * Closed or inactive appenders drop events without output; the threshold is checked before the
	 * rolling write.
	 */
	@Override
	protected void subAppend(LoggingEvent event) {
		if (this.closed || !this.isActive()) {
			return;
		}
		if (isAsSevereAsThreshold(event.getLevel())) {
			super.subAppend(event);
		}
	}

	public boolean isReload() {
		return reload;
	}

	public void setReload(boolean newVal) throws IOException {
		reload = newVal;
	}
}
