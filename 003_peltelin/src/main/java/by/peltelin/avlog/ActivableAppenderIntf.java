/*
 * Lets a control point query and switch an appender on or off.
 */
package by.peltelin.avlog;

import java.io.IOException;

public interface ActivableAppenderIntf {
	public boolean isActive();

	public void setActive(boolean newActive) throws IOException;
}
