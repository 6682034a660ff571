package by.peltelin.avlog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public abstract interface SSLAppenderInterface {
	public abstract String getHost();

	public abstract String getKey();

	/**
	 * @return Буфер исходящих сообщений. При переполнении всё удаляется и начинается заново.
	 */
	public abstract int getBufferSize();

	public abstract int getPort();

	public abstract String getSSLCipherSuite();

	public abstract String getSSLKeystoreAlgorithm();

	public abstract String getSSLKeystoreFile();

	public abstract String getSSLKeystorePassword();

	/**
	 * @return Активен ли посылальщик в данный момент.
	 */
	public abstract boolean isActive();

	/**
	 * @param active Установить активность посылальщика.
	 * @throws java.io.IOException Ошибка при обновлении настроек транспорта
	 */
	public abstract void setActive(boolean active) throws IOException;

	/** Остановить процесс передачи. */
	public abstract void stop() throws InterruptedException;

	/** Перезапустить процесс по текущим настройкам. */
	public abstract void restart() throws InterruptedException;

	/**
	 * Заново отправить все события, оставшиеся в буферах.
	 */
	public abstract void resendFromBuffers() throws InterruptedException;

	public abstract boolean isDaemonThread();

	/**
	 * @return Пропускаются ли любые издержки SSL. Пока лучше оставлять только для дебага
	 */
	public abstract boolean isIgnoreErrors();

	/** @return Включен ли SSL */
	public abstract boolean isSSLEnabled();

	/**
	 * @param isDaemon Запускать ли поток посылальщика как daemon-поток
	 */
	public abstract void setDaemonThread(boolean isDaemon);

	/**
	 * Установить адреса получателя лога.
	 *
	 * @param host Адрес посредника передачи
	 * @param port Порт
	 * @throws IOException Ошибка сервера, если сбитый <code>host</code>
	 */
	public abstract void setDestination(String host, int port) throws IOException, KeyManagementException, UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException;

	/**
	 * Установить адрес получателя лога и ключ одним вызовом.
	 *
	 * @param host Адрес посредника передачи
	 * @param port Порт
	 * @param keyFile Ключ
	 */
	public abstract void setDestinationAndKey(String host, int port, String keyFile) throws IOException, KeyManagementException,
			UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

	/**
	 * Установить адреса получателя лога.
	 *
	 * @param host Адрес посредника передачи
	 * @throws IOException Ошибка сервера, если сбитый <code>host</code>
	 */
	public abstract void setHost(String host) throws KeyManagementException, UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException;

	public abstract void setIgnoreErrors(boolean ignoreErrors);

	/**
	 * RU Установить ключ для генерации подписи. EN Setup key information for signature generation.
	 *
	 * @param keyFileName Ключ
	 * @throws IOException Ошибка при обновлении настроек транспорта
	 */
	public abstract void setKey(String keyFileName) throws IOException;

	/**
	 * Установить порт
	 *
	 * @param port Порт
	 * @throws IOException Ошибка сервера, если сбитый <code>host</code>
	 */

	public abstract void setPort(int port) throws KeyManagementException, UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException;

	public abstract void setSSLCipherSuite(String cipherSuite);

	public abstract void setSSLEnabled(boolean enabled);

	public abstract void setSSLKeystoreAlgorithm(String keystoreAlgorithm);

	public abstract void setSSLKeystoreFile(String keystoreLocation);

	public abstract void setSSLKeystorePassword(String keystorePassword);

	/**
	 * @param bufferSize Установить буфер исходящих сообщений. При переполнении всё удаляется и начинается заново.
	 */
	public abstract void setBufferSize(int bufferSize) throws IOException;

	/**
	 * @param overflowMessage Сообщение при переполнении буфера
	 */
	public abstract void setOverflowMessage(String overflowMessage);

	public abstract String getOverflowMessage();

}
