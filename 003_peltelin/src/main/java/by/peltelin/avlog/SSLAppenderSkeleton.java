package by.peltelin.avlog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;

public abstract class SSLAppenderSkeleton extends AppenderSkeleton implements SSLAppenderInterface, ActivableAppenderIntf {
	/**
	 * an interval between attempts to restart the thread
	 */
	private static final int RESTART_SLEEP_MS = 2500;
	/**
	 * Сообщение при потере пакетов, чтобы оповестить о случившемся на сервере.
	 */
	private static final String OVERFLOW_MESSAGE = "Log transport overflow: {0} unsent messages cleared";

	/**
	 * Адрес посредника по умолчанию
	 */
	public static final String DEFAULT_HOST = "localhost";

	/**
	 * Порт посредника по умолчанию
	 */
	public static final int DEFAULT_PORT = 8201;

	/**
	 * Флаг, показывающий, активен ли посылальщик
	 */
	private boolean active = true;

	/**
	 * Ключ (опция) для подписи пакета
	 */
	protected String key;
	/**
	 * Логин-строка
	 */
	protected String login;

	/**
	 * Сгенерированная по логин-строке и номеру запуска команда отправки внутренней информации о логине.
	 */
	protected String loginCommand;

	/**
	 * Адрес посредника для входа
	 */
	private String host = DEFAULT_HOST;
	/**
	 * Порт посредника для входа
	 */
	private int port = DEFAULT_PORT;

	/**
	 * Включён ли SSL
	 */
	private boolean SSLEnabled = false;

	private String SSLCipherSuite;
	private String SSLKeystoreAlgorithm;
	private String SSLKeystorePassword;
	private String SSLKeystoreFile;

	private String overflowMessage = OVERFLOW_MESSAGE;

	protected SSLAppenderSkeleton() {
		super();
		generateLoginCommand();
	}

	protected abstract void createDispatcher();

	/**
	 * Каким-то образом выключить посылальщика.
	 *
	 * @param byUser Выключение было произведено не из-за аварии.
	 * @return Был ли вообще сам в работе.
	 */
	protected abstract boolean stopDispatcher(boolean byUser);

	/**
	 * Генерация логин-команды по логин-строке. "%p" заменяется на "0", "%{имя}" - на значение системного свойства.
	 */
	protected void generateLoginCommand() {
		if ((login == null) || (login.length() == 0)) {
			loginCommand = "untitledJavaApplication";
		} else {
			if (login.indexOf("%p") >= 0) {
				loginCommand = login.replaceAll("%p", "0");
			} else {
				loginCommand = login;
			}
			int p;
			while ((p = loginCommand.indexOf("%{")) >= 0) {
				int r = loginCommand.indexOf("}", p);
				if (r <= 0) {
					break;
				}
				String prm = loginCommand.substring(p + 2, r);
				String val = System.getProperty(prm);
				if (val == null) {
					val = "<null>";
				}
				loginCommand = loginCommand.substring(0, p) + val + loginCommand.substring(r + 1);
			}
		}
		loginCommand = "LOGIN:" + loginCommand + "#" + AvLogControlCenter.instance.getInstanceID() + '\n';
	}

	/**
	 * @return the host
	 */
	@Override
	public String getHost() {
		return host;
	}

	/**
	 * @return the key
	 */
	@Override
	public String getKey() {
		return key;
	}

	/**
	 * @return the login
	 */
	public String getLogin() {
		return login;
	}

	/** Получить логин-команду, для послания серверу с целью определения типа клиента. */
	public String getLoginCommand() {
		return loginCommand;
	}

	/**
	 * @return the port
	 */
	@Override
	public int getPort() {
		return port;
	}

	/**
	 * @return Набор шифров
	 */
	@Override
	public String getSSLCipherSuite() {
		return SSLCipherSuite;
	}

	/**
	 * @return Используемый алгоритм хранилища
	 */
	@Override
	public String getSSLKeystoreAlgorithm() {
		return SSLKeystoreAlgorithm;
	}

	/**
	 * @return Файл хранилища
	 */
	@Override
	public String getSSLKeystoreFile() {
		return SSLKeystoreFile;
	}

	/**
	 * @return Пароль к хранилищу
	 */
	@Override
	public String getSSLKeystorePassword() {
		return SSLKeystorePassword;
	}

	/**
	 * @return Активен ли посылальщик в данный момент.
	 */
	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean isSSLEnabled() {
		return SSLEnabled;
	}

	/**
	 * @param active Установить активность посылальщика.
	 * @throws java.io.IOException Ошибка при обновлении настроек транспорта
	 */
	@Override
	public void setActive(boolean active) throws IOException {
		this.active = active;
		AvLogControlCenter.instance.updateSSLConfig(this);
	}

	/**
	 * Установить адреса получателя лога.
	 *
	 * @param host Адрес посредника передачи
	 * @param port Порт
	 * @throws IOException Ошибка сервера, если сбитый <code>host</code>
	 */
	@Override
	public void setDestination(String host, int port) throws IOException, KeyManagementException, UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		if (closed) {
			return;
		}
		if (host == null) {
			LogLog.error("setDestination: host is null");
			host = DEFAULT_HOST;
		}
		this.host = host;
		this.port = port;
		AvLogControlCenter.instance.updateSSLConfig(this);
	}

	/**
	 * Установить адреса получателя лога.
	 *
	 * @param host Адрес посредника передачи
	 * @throws IOException Ошибка сервера, если сбитый <code>host</code>
	 */
	@Override
	public void setHost(String host) throws KeyManagementException, UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {

		if (this.host != host) {
			this.host = host;
			setDestination(host, port);
		}
	}

	/**
	 * Установить ключ хмак-подписи
	 *
	 * @param key ключ подписи
	 */
	@Override
	public void setKey(String key) throws IOException {
		this.key = key;
		AvLogControlCenter.instance.updateSSLConfig(this);
	}

	/**
	 * Установить логин-строку и сгенерировать по ней логин-команду
	 *
	 * @param login which defines ID of the client
	 */
	public void setLogin(String login) {
		this.login = login;
		generateLoginCommand();
	}

	/**
	 * Установить порт
	 *
	 * @param port Порт
	 * @throws IOException Ошибка сервера, если сбитый <code>host</code>
	 */

	@Override
	public void setPort(int port) throws KeyManagementException, UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		if ((this.port) != port) {
			this.port = port;
			setDestination(host, port);
		}
	}

	/** Перезапустить посылальщика, если он активен */
	@Override
	public void restart() throws InterruptedException {
		if (isActive()) {
			stopDispatcher(false);
			Thread.sleep(RESTART_SLEEP_MS);
			stopped = false;
			createDispatcher();
		}
	}

	private boolean stopped = false;

	/*
	 * (non-Javadoc)
	 * @see by.peltelin.avlog.SSLAppenderInterface#stop()
	 */
	@Override
	public void stop() throws InterruptedException {
		stopDispatcher(true);
		stopped = true;
	}

	@Override
	public void setSSLCipherSuite(String cipherSuite) {
		SSLCipherSuite = cipherSuite;
	}

	/**
	 * @param enabled the SSLEnabled to set
	 */
	@Override
	public void setSSLEnabled(boolean enabled) {
		SSLEnabled = enabled;
	}

	@Override
	public void setSSLKeystoreAlgorithm(String keystoreAlgorithm) {
		SSLKeystoreAlgorithm = keystoreAlgorithm;
	}

	@Override
	public void setSSLKeystoreFile(String keystoreLocation) {
		SSLKeystoreFile = keystoreLocation;
	}

	@Override
	public void setSSLKeystorePassword(String keystorePassword) {
		SSLKeystorePassword = keystorePassword;
	}

	@Override
	public String getOverflowMessage() {
		return overflowMessage;
	}

	/**
	 * @param overflowMessage Сообщение при переполнении буфера
	 */
	@Override
	public void setOverflowMessage(String overflowMessage) {
		this.overflowMessage = overflowMessage;
	}

	/**
	 * @return Был ли посылальщик остановлен вызовом {@link #stop()}
	 */
	public boolean isStopped() {
		return stopped;
	}
}
