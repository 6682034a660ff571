/*
 * Acts as a process-wide registry and control point for the custom appenders. File, buffer and SSL
 * appenders add themselves to the singleton, which keeps them in three synchronized collections
 * plus one optional back-logger. Whenever an appender is added, every registered SSL appender is
 * handed to every buffer appender and the back-logger is refreshed with the current buffers.
 * configure loads a log4j XML file and attaches a config editor that later persists root-level and
 * appender changes. update re-applies a new file to the live appenders and restores the editor
 * state if anything fails; tryToFinish and tryToFreeBuffers drain pending events.
 */
package by.peltelin.avlog;

import by.peltelin.avlog.deprecated.SSLSmartAppender;
import by.peltelin.util.Utilities;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.xml.sax.SAXException;

public class AvLogControlCenter implements LogControlCenterInterface {
	/**
	 * Created eagerly at class load; appender constructors register through this field, so it
	 * exists before any appender is built.
	 */
	public static AvLogControlCenter instance = new AvLogControlCenter();

	private String configFileName = "";

	/**
	 * Keyed by appender name; tryToFreeBuffers looks up the names buffer1, buffer2 and buffer3.
	 */
	private final HashMap<String, BufferAppender> bufferedLoggers = new HashMap<String, BufferAppender>();

	private final Set<SSLSmartAppender> socketLoggers = new HashSet<SSLSmartAppender>();

	private final Set<FileAppender> fileLoggers = new HashSet<FileAppender>();

	/**
	 * Optional SSL appender that, when set, is preferred as transport and receives
	 * informBackLogger events.
	 */
	private SSLDirectAppender socketBackLogger = null;

	private final String instanceID;

	private AvLogConfigEditor configEditor = null;

	// String encoding to be used when converting strings into byte arrays
	// it should be set before calculation HMAC for logging messages
	public static String HMAC_J_STRING_ENCODING = "UTF8";
	public static String HMAC_C_STRING_ENCODING = "cp1251";

	private boolean wasConfigured = false;

	private boolean trace = false;

	/**
	 * The instance ID is 32 bytes from SecureRandom in hex, new for each process; tracing is on
	 * only when the named system property is the string true.
	 */
	protected AvLogControlCenter() {
		super();
		SecureRandom random = new SecureRandom();
		byte[] randomData = new byte[32];
		random.nextBytes(randomData);
		instanceID = Utilities.convertBytesToHex(randomData);
		trace = Boolean.getBoolean("by.peltelin.avlog.control.trace");
	}

	protected boolean isTrace() {
		return trace;
	}

	/**
	 * Sleeps one second after each trace line, which slows configure and update while tracing.
	 */
	protected void doTrace(String msg) {
		if (isTrace()) {
			System.out.println("by.peltelin.avlog.control.trace: " + msg);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignored) {
			}
		}
	}

	/**
	 * put replaces any appender already under the same name; the follow-up call wires all SSL
	 * appenders into the buffers.
	 */
	public void addBufferAppender(String name, BufferAppender newAppender) {
		synchronized (bufferedLoggers) {
			bufferedLoggers.put(name, newAppender);
		}
		updateAppenders();
	}

	public void addFileAppender(FileAppender newAppender) {
		synchronized (fileLoggers) {
			fileLoggers.add(newAppender);
		}
		updateAppenders();
	}

	public void addSSLAppender(SSLSmartAppender newAppender) {
		synchronized (socketLoggers) {
			socketLoggers.add(newAppender);
		}
		updateAppenders();
	}

	/**
	 * DOMConfigurator builds the appenders, which register themselves, before the file name is
	 * stored; an editor is created only when the name differs from the current one.
	 */
	public void configure(String avlogXmlConfigFilename)
			throws FactoryConfigurationError, ParserConfigurationException,
			SAXException, IOException {
		doTrace("configure for "+avlogXmlConfigFilename);
		DOMConfigurator.configure(avlogXmlConfigFilename);
		setConfigFileName(avlogXmlConfigFilename);
		wasConfigured = true;
	}

	public BufferLogInterface getBuffer(String name) {
		return lookupBuffer(name);
	}

	private BufferAppender lookupBuffer(String name) {
		synchronized (bufferedLoggers) {
			return bufferedLoggers.get(name);
		}
	}

	public final String getConfigFileName() {
		return configFileName;
	}

	public String getInstanceID() {
		return instanceID;
	}

	public String getRootLevel() {
		return Logger.getRootLogger().getLevel().toString();
	}

	/**
	 * The back-logger wins when set; otherwise it returns the first SSL appender in hash-set
	 * order, which is arbitrary when several exist.
	 */
	public SSLAppenderInterface getSSLTransport() throws NoTransportException {
		if (socketBackLogger != null) {
			return socketBackLogger;
		}
		synchronized (socketLoggers) {
			Iterator<SSLSmartAppender> it = socketLoggers.iterator();
			if (it.hasNext()) {
				return it.next();
			} else {
				throw new NoTransportException();
			}
		}
	}

	/**
	 * Assumes a back-logger is set; tryToFinish checks that before calling.
	 */
	protected boolean hasUnsentEvents() {
		if (socketBackLogger.getEventsCount() > 0) {
			return true;
		}
		return false;
	}

	public void informBackLogger(EventHolder evh) {
		if (socketBackLogger != null) {
			socketBackLogger.tryToAppend(evh);
		}
	}

	public final boolean isConfigEditorAvailable() {
		if (configEditor != null) {
			return true;
		}
		return false;
	}

	public final boolean isConfigured() {
		return wasConfigured;
	}

	/**
	 * Removing from the values view drops only the first entry whose appender equals the argument;
	 * unlike the add methods, nothing is rewired.
	 */
	public void removeBufferAppender(BufferLogInterface appender) {
		synchronized (bufferedLoggers) {
			// the map is keyed by name, so remove the entry by its value
			bufferedLoggers.values().remove(appender);
		}
	}

	public void removeFileAppender(FileAppender appender) {
		synchronized (fileLoggers) {
			fileLoggers.remove(appender);
		}

	}

	public void removeSSLBackAppender() {
		socketBackLogger = null;
	}

	protected void setConfigFileName(String configFileName)
			throws FactoryConfigurationError, ParserConfigurationException,
			SAXException, IOException {
		if (!this.configFileName.equals(configFileName)) {
			this.configFileName = configFileName;
			configEditor = new AvLogConfigEditor(configFileName);
		}
	}

	/**
	 * Changes the live root level and, if a config file was loaded, writes the same level into it.
	 */
	public void setRootLevel(String levelStr) throws IOException {
		Logger.getRootLogger().setLevel(Level.toLevel(levelStr));
		if (configEditor != null) {
			configEditor.setRootLogLevel(levelStr);
		}
	}

	public void setSSLBackAppender(SSLDirectAppender appender) {
		socketBackLogger = appender;
		updateBackAppender();
	}

	/**
	 * Polls once a second until the back-logger has no pending events. The time check follows the
	 * sleep, so with maxTime 2500 it checks at about 0, 1000 and 2000 ms and gives up near 3000.
	 * Returns true at once without a back-logger and false on interrupt.
	 */
	public boolean tryToFinish(long maxTime) {
		if (socketBackLogger == null) {
			return true;
		}
		long fromT = System.currentTimeMillis();
		while (true) {
			if (!hasUnsentEvents()) {
				return true;
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return false;
				}
			}
			if (System.currentTimeMillis() - fromT > maxTime) {
				return false;
			}
		}
	}

	/**
	 * Tries buffer3, then buffer2, then buffer1, skipping missing or blocking ones. It stops at
	 * the first that releases any events and returns that count; 0 means none were released.
	 */
	public int tryToFreeBuffers() {
		BufferAppender app;
		int cnt;
		app = lookupBuffer("buffer3");
		if (app != null && !app.getBlocking()) {
			cnt = app.releaseAllEvents();
			if (cnt > 0) {
				return cnt;
			}
		}
		app = lookupBuffer("buffer2");
		if (app != null && !app.getBlocking()) {
			cnt = app.releaseAllEvents();
			if (cnt > 0) {
				return cnt;
			}
		}
		app = lookupBuffer("buffer1");
		if (app != null && !app.getBlocking()) {
			cnt = app.releaseAllEvents();
			if (cnt > 0) {
				return cnt;
			}
		}
		return 0;
	}

	/**
	 * Lock order is socketLoggers, then bufferedLoggers; each SSL appender is offered to every
	 * buffer.
	 */
	protected void updateAppenders() {
		synchronized (socketLoggers) {
			Iterator<SSLSmartAppender> it = socketLoggers.iterator();
			while (it.hasNext()) {
				SSLSmartAppender app = it.next();
				updateBufferAppenders(app);
			}
		}
	}

	/**
	 * The live values view is passed while the map lock is held.
	 */
	protected void updateBackAppender() {
		if (socketBackLogger != null) {
			synchronized (bufferedLoggers) {
				Collection<BufferAppender> coll = bufferedLoggers.values();
				socketBackLogger.refreshBufferAppenders(coll);
			}
		}
	}

	protected void updateBufferAppenders(SSLSmartAppender app) {
		synchronized (bufferedLoggers) {
			Collection<BufferAppender> coll = bufferedLoggers.values();
			Iterator<BufferAppender> it = coll.iterator();
			while (it.hasNext()) {
				BufferAppender buff = it.next();
				buff.addSSLAppender(app);
			}
		}
		updateBackAppender();
	}

	/**
	 * Persists buffer settings only when an editor exists; during update it is null, so writes are
	 * skipped.
	 */
	void updateBufferConfig(BufferAppender appender) throws IOException {
		if (isConfigEditorAvailable()) {
			configEditor.updateBufferConfig(appender);
		}
	}

	void updateSSLConfig(SSLAppenderSkeleton appender) throws IOException {
		if (isConfigEditorAvailable()) {
			configEditor.updateSSLConfig(appender);
		}
	}

	/**
	 * Does nothing before configure. Clears the file name and editor while reapplying, so nothing
	 * is persisted mid-update. It then sets the root level and reconfigures the buffers, the
	 * back-logger and the file appenders from the new file; SSL appenders in socketLoggers are not
	 * touched.
	 */
	public void update(String avlogXmlConfigFilename)
			throws FactoryConfigurationError, ParserConfigurationException,
			SAXException, IOException, KeyManagementException,
			UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			InterruptedException {
		if (!wasConfigured) {
			return;
		}
		doTrace("update for "+avlogXmlConfigFilename);
		String configFileName2Set = configFileName;
		AvLogConfigEditor configEditor2Set = configEditor;
		configFileName = null;
		configEditor = null;
		AvLogConfigEditor configEditorNew; 
		try {

			configEditorNew = new AvLogConfigEditor(avlogXmlConfigFilename);
			Logger.getRootLogger().setLevel(Level.toLevel(configEditorNew.getRootLogLevel()));
			synchronized (bufferedLoggers) {
				Collection<BufferAppender> appenders = bufferedLoggers
						.values();
				for (BufferAppender appender : appenders) {
					configEditorNew.updateBufferAppender(appender);
				}
			}


			if (socketBackLogger != null) {
                synchronized (socketBackLogger) {
                    // The back-logger is stopped while its settings change and restarted even if
                    // the update throws.
                    socketBackLogger.stop();
                    try {
                        configEditorNew.updateSSLAppender(socketBackLogger);
                    }
                    finally {
                        socketBackLogger.restart();
                    }
                }
			}
			if (fileLoggers != null) {
				synchronized (fileLoggers) {
					for (FileAppender appender : fileLoggers) {
						configEditorNew.updateFileAppender(appender);
					}
				}
			}
		} catch (Throwable e) {
			// restore the previous configuration on failure
			configFileName = configFileName2Set;
			configEditor = configEditor2Set;
			throw e;
		}
		// Reached only on success: the new file name and editor become current.
		configFileName2Set = avlogXmlConfigFilename;
		configEditor2Set = configEditorNew;
		configFileName = configFileName2Set;
		configEditor = configEditor2Set;
	}
}
