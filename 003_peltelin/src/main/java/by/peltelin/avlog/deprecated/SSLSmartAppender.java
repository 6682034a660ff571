package by.peltelin.avlog.deprecated;

import by.peltelin.avlog.EventHolder;
import by.peltelin.avlog.SSLAppenderSkeleton;

/**
 * Former transport that every {@link by.peltelin.avlog.BufferAppender} fed with its events. Replaced by
 * {@link by.peltelin.avlog.SSLDirectAppender}, the back logger of
 * {@link by.peltelin.avlog.AvLogControlCenter}; kept as the type that the control center and the buffers
 * still hold.
 */
public abstract class SSLSmartAppender extends SSLAppenderSkeleton {

	/**
	 * Takes one buffered event for sending.
	 *
	 * @param event event of the buffer that informs this transport
	 */
	public abstract void append(EventHolder event);
}
