/*
 * Carries one logging event as plain values (timestamp, level, category, thread name, message,
 * sign and application info), each fixed once by the constructor and then only read through
 * getters.
 */
package by.peltelin.avlog;

import by.peltelin.avlog.server.ApplicationInfo;

/**
 * Class to transfer LoggingEvents.
 */
public class CLoggingEvent {

    /**
     * Unlike the other fields this one is public, so callers can read it directly as well as
     * through getTimeStamp.
     */
    public final long timeStamp;

    private final String level;

    private final String category;

    private final String threadName;

    private final String message;

    private final String sign;

    private final ApplicationInfo applInfo;

    /**
     * Stores each argument exactly as given, with no checks, so null values are kept and returned
     * unchanged by the getters.
     */
    public CLoggingEvent(
            final long _timeStamp,
            final String aLevel,
            final String aCategory,
            final String aThreadName,
            final String aMessage,
            final String aSign,
            final ApplicationInfo appl) {
        timeStamp = _timeStamp;
        level = aLevel;
        category = aCategory;
        threadName = aThreadName;
        message = aMessage;
        sign = aSign;
        applInfo = appl;
    }

    public ApplicationInfo getApplInfo() {
        return applInfo;
    }

    public String getCategory() {
        return category;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getSign() {
        return sign;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
