package by.peltelin.avlog;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Specifies interface of Buffer appender.
 * 
 */
public interface BufferLogInterface {

    /**
     * Gets flag of blocking log action.
     * 
     * @return true, if buffer in blocking mode
     */
    boolean getBlocking();

    /**
     * Sets maximum size of buffer.
     * 
     * @param size - size
     * @throws IOException
     */
    void setBufferSize(int size) throws IOException;

    /**
     * Gets maximum size of buffer.
     * 
     * @return size of buffer
     */
    int getBufferSize();

    /**
     * A fetches messages from buffer. After messages fetching, they will be marked as "read"
     * 
     * @param count - maximum number of messages
     * @return list of {@link LoggingEvent}
     */
    List<LoggingEvent> getEvents(int count);

    /**
     * Gets number of messages in buffer.
     * 
     * @return number of messages in buffer
     */
    int getEventsCount();

    /**
     * Gets formatted messages from buffer. After messages fetching, they will be marked as "read"
     * 
     * @param count - maximum number of messages
     * @return list of String
     */
    List<String> getFormattedEvents(int count);

    /**
     * Gets not read messages from buffer. After messages fetching, they will be marked as "read"
     * 
     * @param count - maximum number of messages
     * @return list of {@link LoggingEvent}
     */
    List<LoggingEvent> getNewEvents(int count);

    /**
     * Gets number of not read messages in buffer.
     * 
     * @return number of not read messages in buffer
     */
    int getNewEventsCount();

    /**
     * A fetches new (not read) messages from buffer. After fetch, that records marks as "read". Method does not clear
     * buffer.
     * 
     * @param count - maximum number of messages
     * @return list of String
     */
    List<String> getNewFormattedEvents(int count);

    /**
     * Sets blocking option for buffer
     * 
     * @param value - if true, then log action will block event's thread if buffer is full
     * @throws IOException
     */
    void setBlocking(boolean value) throws IOException;

    /**
     * Checks, if buffer in emergency state. In this state incoming messages are discarded and a single record in
     * buffer characterizes number of discarded messages
     * 
     * @return true if buffer is in emergency state
     */
    boolean isEmergencyMode();

    /**
     * Sets buffer to emergencyState
     * 
     * @param onOff - true if state is emergency
     */
    void setEmergencyMode(boolean onOff);

    /**
     * Sets MessageFormat for emergency message. First parameter - number of discarded messages, second - last message
     * 
     * @param emergencyMessage - message format.
     */
    void setEmergencyMessage(String emergencyMessage);

    /**
     * Gets MessageFormat for emergency message. First parameter - number of discarded messages, second - last message
     * 
     * @return message format
     */
    String getEmergencyMessage();

    /**
     * Sets the value that defines how much of the buffer must be free of unread messages for the appender to quit
     * emergency mode.
     * 
     * @param emergencyFillPercent
     */
    void setEmergencyFillPercent(int emergencyFillPercent);

    /**
     * Returns the value that defines how much of the buffer must be free of unread messages to quit emergency mode.
     * 
     * @return emergency fill value
     */
    int getEmergencyFillPercent();

    /**
     * Sets MessageFormat for overflow message string. First parameter - priority of filtered messages.
     * 
     * @see by.peltelin.avlog.PriorityFilter#getMaxPriority
     * @see by.peltelin.avlog.PriorityFilter#getMinPriority
     * @param overflowMessage - message format
     */
    void setOverflowMessage(String overflowMessage);

    /**
     * Gets MessageFormat for overflow message string. First parameter - priority of filtered messages.
     * 
     * @return message format
     */
    String getOverflowMessage();
}
