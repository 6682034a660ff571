/*
 * Log4j file appender that registers with the control-center singleton when built and leaves it on
 * close, so reconfiguration reaches every live instance. An active flag lets it stop writing and
 * release the file, then reopen the same file in append mode when switched back on.
 */
package by.peltelin.avlog;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * File appender that registers itself with {@link AvLogControlCenter} and can
 * be switched off.
 */

public class AvFileAppender extends FileAppender implements
		ActivableAppenderIntf, ReloadeableAppenderIntf {

	/**
	 * If the value is <code>true</code> then this appender operates. By
	 * default the value is <code>true</code>
	 */
	private boolean active = true;
	private boolean reload = false;

	public AvFileAppender() {
		super();
		AvLogControlCenter.instance.addFileAppender(this);
	}

	public AvFileAppender(Layout layout, String filename) throws IOException {
		super(layout, filename);
		AvLogControlCenter.instance.addFileAppender(this);
	}

	public AvFileAppender(Layout layout, String filename, boolean append)
			throws IOException {
		super(layout, filename, append);
		AvLogControlCenter.instance.addFileAppender(this);
	}

	/**
	 * Marks closed and wakes waiters under the lock, then deregisters so later updates skip this
	 * appender.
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
	 * Turning off closes the file at once; only an off-to-on change reopens fileName with append
	 * true, so repeated true calls do not reopen it.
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
	 * Drops events once closed or inactive, and checks the threshold before delegating to the
	 * log4j writer.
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

	@Override
	public boolean isReload() {
		return reload;
	}

	@Override
	public void setReload(boolean newVal) throws IOException {
		reload = newVal;
	}
}
