package by.peltelin.avlog;

import by.peltelin.avlog.deprecated.SSLSmartAppender;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.AppenderAttachableImpl;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender of log, that keeps events in a buffer, where they can be read.
 *
 */
public class BufferAppender extends AppenderSkeleton implements AppenderAttachable, BufferLogInterface {
    private static Logger logger = Logger.getLogger(BufferAppender.class);
    public static final int DEFAULT_BUFFER_SIZE = 250;
    public static final int MINIMUM_BUFFER_SIZE = 100;
    private static final int BUFFER_WARN_LEVEL_PC = 10;
    public static final String OVERFLOW_MESSAGE = "{0} log buffer overflow";
    public static final String EMERGENCY_MESSAGE = "Logging stopped. Messages lost: {0,number,integer}. Last message: {1}";

    private final PriorityFilter filter = new PriorityFilter();
    private final List<EventHolder> buffer = new ArrayList<EventHolder>();
    private int bufferSize = DEFAULT_BUFFER_SIZE;
    private int bufferSavePercent = 25;
    private final AppenderAttachableImpl appenders;
    private final Map<String, SSLSmartAppender> sslAppenders;
    private boolean locationInfo = false;
    private String overflowMessage = OVERFLOW_MESSAGE;
    private boolean blocking = false;

    private boolean emergencyMode = false;
    private int emergencyFillPercent = 10; // divisor of buffer size that gives the free space needed to quit emergency mode
    private EventHolder emergencyEvent = null;
    private LoggingEvent lastEmergencyLoggingEvent = null;
    private int emergencyMessagesCount = 0;
    private String emergencyMessage = EMERGENCY_MESSAGE;

    /**
     * Creates appender with no attached appenders.
     */
    public BufferAppender() {
        super();
        appenders = new AppenderAttachableImpl();
        sslAppenders = new HashMap<String, SSLSmartAppender>();
    }

    /**
     * Appends specified attached appender.
     * 
     * @param newAppender - appender, that will be included into appenders chain
     */
    public void addAppender(Appender newAppender) {
        synchronized (appenders) {
            appenders.addAppender(newAppender);
        }
    }

    public void addSSLAppender(SSLSmartAppender newAppender) {
        synchronized (sslAppenders) {
            sslAppenders.put(newAppender.getName(), newAppender);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
     */
    public void append(LoggingEvent event) {
        if (!filter.isFilteredOk(event.getLevel())) {
            return;
        }

        EventHolder eh = null;
        event.getNDC();
        event.getThreadName();
        event.getMDCCopy();
        if (locationInfo) {
            event.getLocationInformation();
        }

        boolean repeat = true;
        while (repeat) {
            synchronized (buffer) {
                while (true) {
                    int previousSize = buffer.size();

                    //emergency mode
                    if (getBlocking() && isEmergencyMode()) {
                        if (!shouldStopEmergencyMode()) {
                            if (emergencyEvent == null) {
                                lastEmergencyLoggingEvent = event;
                                LoggingEvent newEvent = prepareEmergencyMessage(lastEmergencyLoggingEvent);
                                eh = new EventHolder(newEvent, this);
                                buffer.add(eh);
                                emergencyEvent = eh;
                            } else {
                                lastEmergencyLoggingEvent = event;
                                LoggingEvent newEvent = prepareEmergencyMessage(lastEmergencyLoggingEvent);
                                emergencyEvent.setEvent(newEvent);
                            }
                            buffer.notifyAll();
                            repeat = false;
                            break;
                        } else {
                            setEmergencyMode(false);
                        }
                    }

                    if (previousSize < bufferSize) {
                        eh = new EventHolder(event, BufferAppender.this);
                        buffer.add(eh);
                        synchronized (appenders) {
                            if (appenders.getAllAppenders() != null && appenders.getAllAppenders().hasMoreElements()) {
                                appenders.appendLoopOnAppenders(event);
                            }
                        }

                        buffer.notifyAll();
                        repeat = false;
                        break;
                    }

                    if (buffer.get(0).isRead()) {
                        buffer.remove(0);
                        continue;
                    }

                    if (getBlocking()) {
                        repeat = true;
                        break;
                    }

                    releaseEvents();
                }
            }

            if (repeat) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException("BufferAppender.append interrupted", e);
                }
            }
        } // while(repeat)

        // send to SSLAppenders outside synchronized buffer block. 
        if (eh != null) {
            informSSLAppenders(eh);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.Appender#close()
     */
    public void close() {
        synchronized (buffer) {
            closed = true;
            buffer.notifyAll();
        }
        synchronized (appenders) {
            Enumeration iter = appenders.getAllAppenders();
            if (iter != null) {
                while (iter.hasMoreElements()) {
                    Object next = iter.nextElement();
                    if (next instanceof Appender) {
                        ((Appender) next).close();
                    }
                }
            }
        }
        AvLogControlCenter.instance.removeBufferAppender(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.spi.AppenderAttachable#getAllAppenders()
     */
    @SuppressWarnings({"unchecked"})
    public Enumeration getAllAppenders() {
        synchronized (appenders) {
            return appenders.getAllAppenders();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.spi.AppenderAttachable#getAppender(java.lang.String)
     */
    public Appender getAppender(String name) {
        synchronized (appenders) {
            return appenders.getAppender(name);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final boolean getBlocking() {
        return blocking;
    }

    public final int getBufferSavePercent() {
        return bufferSavePercent;
    }

    /**
     * {@inheritDoc}
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * {@inheritDoc}
     */
    public List<LoggingEvent> getEvents(final int count) {
        List<LoggingEvent> events = new ArrayList<LoggingEvent>();
        EventHolder eh;
        int cnt;
        int i;
        int c = count;
        if (c <= 0) {
            c = Integer.MAX_VALUE;
        }
        synchronized (buffer) {
            cnt = min(buffer.size(), c);
            for (i = 0; i < cnt; i++) {
                eh = buffer.get(i);
                events.add(eh.getEvent());
                eh.setRead();
            }
            return events;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getEventsCount() {
        return buffer.size();
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getFormattedEvents(final int count) {
        List<String> events = new ArrayList<String>();
        EventHolder eh;
        int cnt;
        int i;
        Layout layout = getLayout();

        int c = count;
        if (c <= 0) {
            c = Integer.MAX_VALUE;
        }
        synchronized (buffer) {
            cnt = min(buffer.size(), c);
            for (i = 0; i < cnt; i++) {
                eh = buffer.get(i);
                events.add(layout.format(eh.getEvent()));
                eh.setRead();
            }
            return events;
        }
    }

    /**
     * Return a value of the locationInfo option.
     */
    public boolean getLocationInfo() {
        return locationInfo;
    }

    /**
     * Gets maximum priority to log.
     * @see by.peltelin.avlog.PriorityFilter
     * @return maximum priority value of filter's messages
     */
    public String getMaxFilterPriority() {
        return filter.getMaxPriority();
    }

    /**
     * Gets minimum priority to log.
     * @see by.peltelin.avlog.PriorityFilter
     * @return minimum priority value of filter's messages
     */
    public String getMinFilterPriority() {
        return filter.getMinPriority();
    }

    /**
     * {@inheritDoc}
     */
    public List<LoggingEvent> getNewEvents(final int count) {
        List<LoggingEvent> events = new ArrayList<LoggingEvent>();
        EventHolder eh;
        int i;
        int c = count;
        if (c <= 0) {
            c = Integer.MAX_VALUE;
        }
        synchronized (buffer) {
            for (i = 0; i < buffer.size(); i++) {
                eh = buffer.get(i);
                if (!eh.isRead()) {
                    events.add(eh.getEvent());
                    eh.setRead();
                    if (events.size() >= c) {
                        break;
                    }
                }

            }
            return events;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getNewEventsCount() {
        int cnt = 0;
        int i;
        EventHolder eh;
        synchronized (buffer) {
            for (i = 0; i < buffer.size(); i++) {
                eh = buffer.get(i);
                if (!eh.isRead()) {
                    cnt++;
                }

            }
            return cnt;
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getNewFormattedEvents(final int count) {
        List<String> events = new ArrayList<String>();
        EventHolder eh;
        int i;
        int c = count;
        Layout layout = getLayout();

        if (c <= 0) {
            c = Integer.MAX_VALUE;
        }
        synchronized (buffer) {
            for (i = 0; i < buffer.size(); i++) {
                eh = buffer.get(i);
                if (!eh.isRead()) {
                    events.add(layout.format(eh.getEvent()));
                    eh.setRead();
                    if (events.size() >= c) {
                        break;
                    }
                }

            }
            return events;
        }
    }

    protected final Level increaseLevel(Level lvl) {
        if (lvl == Level.FATAL) {
            return Level.FATAL;
        }
        if (lvl == Level.ERROR) {
            return Level.FATAL;
        }
        if (lvl == Level.WARN) {
            return Level.ERROR;
        }
        return Level.INFO;
    }

    void informOnEventSending(EventHolder event) {

    }

    protected void informSSLAppenders(EventHolder event) {
        // send to back-loggers.. first
        AvLogControlCenter.instance.informBackLogger(event);

        synchronized (sslAppenders) {
            Collection<SSLSmartAppender> c = sslAppenders.values();
            Iterator<SSLSmartAppender> it = c.iterator();
            while (it.hasNext()) {
                SSLSmartAppender app = it.next();
                app.append(event);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.spi.AppenderAttachable#isAttached(org.apache.log4j.Appender)
     */
    public boolean isAttached(Appender appender) {
        synchronized (appenders) {
            return appenders.isAttached(appender);
        }
    }

    protected int min(int a, int b) {
        return (a < b) ? a : b;
    }

    /**
     * Empties buffer.
     * 
     * @return number of records from buffer
     */
    public int releaseAllEvents() {
        int i = 0;
        boolean discarded = false;
        synchronized (buffer) {
            i = buffer.size();
            buffer.clear();
            informOnEventSending(null);
        }
        if (discarded) {
            logMessagesDiscardedEvent();
        }
        return i;
    }

    /**
     * Cleans some events from buffer.
     * 
     * @return number of records removed from buffer
     */
    public int releaseEvents() {
        int i = 0;
        boolean discarded = false;
        synchronized (buffer) {
            for (i = 0; i < (bufferSize * bufferSavePercent) / 100; i++) {
                buffer.remove(0);
                discarded = true;
            }
            informOnEventSending(null);
        }
        if (discarded) {
            logMessagesDiscardedEvent();
        }
        return i;
    }

    protected void logMessagesDiscardedEvent() {
        String message = MessageFormat.format(getOverflowMessage(), new Object[] {
                filter.getMaxPriority()
        });

        logger.log(increaseLevel(Level.toLevel(filter.getMaxPriority())), message);

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.spi.AppenderAttachable#removeAllAppenders()
     */
    public void removeAllAppenders() {
        synchronized (appenders) {
            appenders.removeAllAppenders();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.spi.AppenderAttachable#removeAppender(org.apache.log4j.Appender)
     */
    public void removeAppender(Appender appender) {
        synchronized (appenders) {
            appenders.removeAppender(appender);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.spi.AppenderAttachable#removeAppender(java.lang.String)
     */
    public void removeAppender(String name) {
        synchronized (appenders) {
            appenders.removeAppender(name);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.AppenderSkeleton#requiresLayout()
     */
    public boolean requiresLayout() {
        return false;
    }

    /**
     * Sets blocking option for buffer
     * 
     * @param value - if true, then log action will block event's thread if buffer is full
     * @throws IOException
     */
    public void setBlocking(boolean value) throws IOException {
        synchronized (buffer) {
            this.blocking = value;
            buffer.notifyAll();
        }
        AvLogControlCenter.instance.updateBufferConfig(this);
    }

    public final void setBufferSavePercent(int bufferSavePercent) {
        this.bufferSavePercent = bufferSavePercent;
    }

    /**
     * {@inheritDoc}
     */
    public void setBufferSize(int size) throws IOException {
        if (size <= 0) {
            throw new NegativeArraySizeException("size");
        }
        synchronized (buffer) {
            bufferSize = size < MINIMUM_BUFFER_SIZE ? MINIMUM_BUFFER_SIZE : size;
            buffer.notifyAll();
        }
        AvLogControlCenter.instance.updateBufferConfig(this);
    }

    /**
     * The <b>LocationInfo</b> option takes a boolean value. By default, it is set to false which means there will be no
     * effort to extract the location information related to the event. As a result, the layout that formats the events
     * as they are output will output no location information.
     * 
     * <p>
     * If the <b>LocationInfo</b> option is set to true, then the file name and line number of the statement at the
     * origin of the log statement will be output.
     * 
     * <p>
     * If you are embedding this file in an application server (for example, Tomcat), then the <b>internal</b>
     * information with respect to the application server's own code may be displayed in the output.
     * 
     * <p>
     * <b>Note that the performance of appenders that include location information will experience significant speed
     * penalties</b>. Locating this information is expensive. You may want to use this option only when debugging.
     */
    public void setLocationInfo(boolean flag) {
        locationInfo = flag;
    }

    /**
     * Sets maximum priority to log.
     * @see by.peltelin.avlog.PriorityFilter
     * @param priority maximum priority to accept to output
     */
    public void setMaxFilterPriority(String priority) {
        filter.setMaxPriority(priority);
    }

    /**
     * Sets minimum priority to log.
     * @see by.peltelin.avlog.PriorityFilter
     * @param priority minimum priority to accept to output
     */
    public void setMinFilterPriority(String priority) {
        filter.setMinPriority(priority);
    }

    public final void setName(String name) {
        super.setName(name);
        if (name.length() > 0) {
            AvLogControlCenter.instance.addBufferAppender(name, this);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmergencyMode() {
        return emergencyMode;
    }

    /**
     * {@inheritDoc}
     */
    public void setEmergencyMode(boolean onOff) {
        if (emergencyMode != onOff) {
            emergencyMode = onOff;
            if (!emergencyMode) {
                emergencyEvent = null;
                lastEmergencyLoggingEvent = null;
                emergencyMessagesCount = 0;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getEmergencyMessage() {
        return emergencyMessage;
    }

    /**
     * {@inheritDoc}
     */
    public void setEmergencyMessage(String emergencyMessage) {
        this.emergencyMessage = emergencyMessage;
    }

    /**
     * Checks whether enough of the buffer is free of unread messages to quit emergency mode.
     * 
     * @return true if emergency mode should be stopped
     */
    private boolean shouldStopEmergencyMode() {
        int count = getNewEventsCount();
        int limit = getBufferSize() / getEmergencyFillPercent();
        if (getBufferSize() - count > limit) { //if free space in buffer is more than limit
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int getEmergencyFillPercent() {
        return this.emergencyFillPercent;
    }

    /**
     * {@inheritDoc}
     */
    public void setEmergencyFillPercent(int emergencyFillPercent) {
        this.emergencyFillPercent = emergencyFillPercent;
    }

    /**
     * {@inheritDoc}
     */
    public String getOverflowMessage() {
        return overflowMessage;
    }

    /**
     * {@inheritDoc}
     */
    public void setOverflowMessage(String overflowMessage) {
        this.overflowMessage = overflowMessage;
    }

    /**
     * Builds the emergency event from the given event, with the lost messages counter incremented.
     * 
     * @param event - last event received in emergency mode
     * @return new event carrying the emergency message
     */
    private LoggingEvent prepareEmergencyMessage(LoggingEvent event) {
        Date date = new Date();
        String newMessage = MessageFormat.format(getEmergencyMessage(), new Object[] {
                ++emergencyMessagesCount, event.getMessage()
        });
        LoggingEvent evt = new LoggingEvent(
                event.getFQNOfLoggerClass(),
                event.getLogger(),
                date.getTime(),
                event.getLevel(),
                newMessage,
                event.getThreadName(),
                event.getThrowableInformation(),
                event.getNDC(),
                event.getLocationInformation(),
                event.getProperties());
        return evt;
    }
}
