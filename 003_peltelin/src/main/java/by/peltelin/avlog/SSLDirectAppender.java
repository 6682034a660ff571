/*
 * Queues log4j events in a bounded FIFO list and hands them to a background SSLDirectDispatcher
 * thread, which sends them over a socket. append does nothing; events arrive only through
 * tryToAppend, called directly or by resendFromBuffers after it pulls new events from the
 * registered BufferAppenders. The object held in flag is the one monitor guarding the queue, the
 * dispatcher reference and the appender list. It is also the wait/notify channel that wakes the
 * dispatcher when events arrive or when it is being stopped. The dispatcher peeks the head through
 * searchForNextMessage and drops it through removeSentMessage only once it is marked sent, so
 * unsent events stay at the head and are retried. Changing destination or key stops a running
 * dispatcher; a replacement starts at once only when none existed (setDestination) or the old key
 * was empty (setKey), otherwise at the next tryToAppend or resendFromBuffers.
 */
package by.peltelin.avlog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class SSLDirectAppender extends SSLAppenderSkeleton {
    // Constants
    private static final int SLEEP_ON_RESEND_MS = 500;
    /**
     * Together with WAIT_DISPATCHER_ITER this bounds a waiting stopDispatcher to 10 waits of 300
     * ms, about 3 s.
     */
    private static final int WAIT_DISPATCHER_SLEEP_TIMEOUT = 300; // ms
    private static final int WAIT_DISPATCHER_ITER = 10;
    public static final int DEFAULT_BUFFER_SIZE = 2000;

    // Fields

    static Logger logger = Logger.getLogger(SSLDirectAppender.class);

    private int bufferSize = DEFAULT_BUFFER_SIZE;
    private SSLDirectDispatcher sslDirectDispatcher = null;
    protected HMacSha1Calculator calc = null;
	/**
	 * Head is the next event to send; read and changed only while holding flag.
	 */
	private final LinkedList<EventHolder> eventsList = new LinkedList<EventHolder>();
	/**
	 * The dispatcher waits on parent.flag, so this must remain the same object for both sides of
	 * wait/notifyAll to meet.
	 */
	Integer flag = new Integer(0);
    private final List<BufferAppender> bufferedLoggers = new Vector<BufferAppender>();
    /**
     * Read by the dispatcher to decide whether connection and write failures are swallowed or
     * logged/rethrown.
     */
    private boolean ignoreErrors = true;
    private boolean daemonThread = true;

    /**
     * calc is built before the instance is handed to AvLogControlCenter, because setKey and
     * setDestinationAndKey call calc.setKey.
     */
    public SSLDirectAppender() throws NoSuchAlgorithmException, IOException, KeyManagementException, UnrecoverableKeyException, KeyStoreException, CertificateException {
        super();
        init();
        AvLogControlCenter.instance.setSSLBackAppender(this);
    }

    /**
     * setDestination starts a dispatcher only if a non-empty key is already present, since
     * createDispatcher returns early otherwise.
     */
    public SSLDirectAppender(String host, int port) throws NoSuchAlgorithmException, IOException, KeyManagementException, UnrecoverableKeyException, KeyStoreException, CertificateException {
        this();
        setDestination(host, port);
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.Appender#append(org.apache.log4j.spi.LoggingEvent)
     */
    @Override
	public void append(LoggingEvent event) {
    }

    /**
     * The dispatcher calls this once per send attempt, before writing, so an event that fails to
     * write and is retried causes another call.
     */
    protected String calculateNextHMac(LoggingEvent event) throws UnsupportedEncodingException {
        return calc.calculateNext(event);
    }

    /**
     * The unsynchronized check makes repeated close calls cheap; stopDispatcher(false) interrupts
     * the thread without waiting for it to finish.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        synchronized (flag) {
            closed = true;
            stopDispatcher(false);
        }
    }

    /**
     * Replaces the field without stopping an existing thread, so callers invoke it only when the
     * dispatcher is null, interrupted or has just been stopped. The thread runs at one below
     * normal priority.
     */
    @Override
	protected void createDispatcher() {
        if ((getKey() == null) || (getKey().length() == 0)) return;
        if (!isStopped()) {
        	synchronized (flag) {
                sslDirectDispatcher = new SSLDirectDispatcher(this, daemonThread, Thread.NORM_PRIORITY - 1);
                sslDirectDispatcher.start();
			}
        }
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    public int getEventsCount() {
        return eventsList.size();
    }

    protected void init() throws NoSuchAlgorithmException {
        calc = new HMacSha1Calculator(true);
    }
    
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isDaemonThread() {
        return daemonThread;
    }

    @Override
    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public void refreshBufferAppenders(Collection<BufferAppender> coll) {
        synchronized (flag) {
            bufferedLoggers.clear();
            bufferedLoggers.addAll(coll);
        }
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.AppenderSkeleton#requiresLayout()
     */
    @Override
	public boolean requiresLayout() {
        return false;
    }

    /**
     * Peeks without removing, so an event that fails to send remains the head and is offered
     * again.
     */
    protected EventHolder searchForNextMessage() {
    	EventHolder event = null;
        synchronized (flag) {
            event = eventsList.peekFirst();
		}
        return event;
    }

    /**
     * An unsent event is kept; remove(Object) drops the first equal entry, which is normally the
     * head that was just peeked.
     */
    protected void removeSentMessage(EventHolder event) {
        synchronized (flag) {
            if (event.isSent()) {
                eventsList.remove(event);
            }
		}
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public void setDaemonThread(boolean daemonThread) {
        this.daemonThread = daemonThread;
    }

    /**
     * The key reaches calc even when closed. stopDispatcher(true) returns true only when closed,
     * which has already returned here, so a running dispatcher is stopped (waiting up to about 3
     * s) and left null.
     */
    @Override
    public void setDestinationAndKey(String host, int port, String theKey) throws IOException, KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    	synchronized (flag) {
    		super.setDestination(host, port);
            super.setKey(theKey);
            calc.setKey(theKey);
			if (closed) return;
            if ((sslDirectDispatcher == null) || stopDispatcher(true)) {
                createDispatcher();
            }
		}
    }

    @Override
    public void setDestination(String host, int port) throws IOException, KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    	synchronized (flag) {
    		super.setDestination(host, port);
			if (closed) return;
            if ((sslDirectDispatcher == null) || stopDispatcher(true)) {
                createDispatcher();
            }
		}
    }

    @Override
    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    @Override
    public void setKey(String theKey) throws IOException {
    	synchronized (flag) {
            // Captured before the key changes, so a first non-empty key starts a dispatcher even
            // though stopDispatcher returned false.
            boolean nullKey = ((getKey()==null) || (getKey().length()==0));
            super.setKey(theKey);
            calc.setKey(theKey);
            if (closed) return;
            if (stopDispatcher(true) || nullKey) {
                createDispatcher();
            }
		}
    }

    /**
     * Returns true only when the appender is closed and a dispatcher existed. flag.wait releases
     * the lock, letting the dispatcher's run and its finally block proceed while this thread
     * waits.
     */
    @Override
    protected boolean stopDispatcher(boolean theWaitUntilStopped) {
    	synchronized (flag) {
        	boolean stopped = false;
            stopped = (closed && (sslDirectDispatcher != null));
            if (sslDirectDispatcher != null) {
                SSLDirectDispatcher dispatcher = sslDirectDispatcher;
                sslDirectDispatcher.interrupt();
                sslDirectDispatcher.closeSocket();
                // Wakes a dispatcher blocked in flag.wait inside run so it sees the interrupt
                // promptly.
                flag.notifyAll();
                int i = 0;
                if (theWaitUntilStopped && sslDirectDispatcher != null) {
                    // Stops waiting when the thread reports finished or after 10 rounds, whichever
                    // comes first.
                    while (!dispatcher.isFinished() && (++i <= WAIT_DISPATCHER_ITER)) {
                        try {
                            flag.wait(WAIT_DISPATCHER_SLEEP_TIMEOUT);
                        } catch (InterruptedException irex) {
                        	// Restores the interrupt status and abandons the wait; the field is
                        	// still cleared below.
                        	Thread.currentThread().interrupt();
                        	break;
                        }
                    }
                }
                // Cleared even if the thread has not reported finished within the wait, unless it
                // was already replaced during the wait.
                if (sslDirectDispatcher == dispatcher) sslDirectDispatcher = null;
            }
            return stopped;
		}
    }

    public void tryToAppend(EventHolder event) {
        if (closed) return;
        // Events below the threshold, or already marked read, never enter the queue.
        if (!isActive() || !isAsSevereAsThreshold(event.getEvent().getLevel())) return;
        if (event.isRead()) return;
    	synchronized (flag) {
            // The check is strict, so the list can reach bufferSize + 1 before trimming. The loop
            // bound size/2 is re-read as the list shrinks: with bufferSize 2000 and 2001 queued,
            // 667 head entries are removed, leaving 1334. The incoming event is not added in that
            // case, and only removed entries not yet read are counted in the overflow message.
            if (eventsList.size() > bufferSize) {
            	int cnt=0;
                for (int j=0; j<(eventsList.size()/2); j++) {
                	if (!eventsList.getFirst().isRead())
                	{
                		cnt++;
                	}
                	eventsList.removeFirst();
                }           	
                if (cnt>0)
                {
                    logger.error(MessageFormat.format(getOverflowMessage(), Integer.toString(cnt)));
                }
            } else {
                eventsList.add(event);
            }
            // Wakes the dispatcher if it is waiting in run for an event.
            flag.notifyAll();
            // Runs under the lock and restarts a missing or interrupted dispatcher.
            if (sslDirectDispatcher == null || sslDirectDispatcher.isInterrupted()) {
                createDispatcher();
            }
		}
    }

    @Override
    public void resendFromBuffers() throws InterruptedException {
    	// The appender list is copied under the lock so getNewEvents on each BufferAppender runs
    	// without holding flag.
    	if (this.closed || !isActive()) return;
        EventHolder evth;
        List<EventHolder> allEvents = new LinkedList<EventHolder>();
        List<BufferAppender> appenders;
        synchronized (flag) {
            if (this.sslDirectDispatcher==null || this.sslDirectDispatcher.isInterrupted()) this.createDispatcher();
            appenders = new LinkedList<BufferAppender>(bufferedLoggers);
        }
        for (BufferAppender appender : appenders) {
            List<LoggingEvent> newEvents = appender.getNewEvents(0);
            for (LoggingEvent evt : newEvents) {
                allEvents.add(new EventHolder(evt, appender));
            }
        }
        for (EventHolder evth2 : allEvents) {
            evth = evth2;
            // The size is checked once per event, so a full queue costs one 500 ms pause;
            // tryToAppend may still trim if the dispatcher has not drained it.
            if (this.eventsList.size() >= this.bufferSize) {
                Thread.sleep(SLEEP_ON_RESEND_MS);
            }
            tryToAppend(evth);
        }
    }
 }
