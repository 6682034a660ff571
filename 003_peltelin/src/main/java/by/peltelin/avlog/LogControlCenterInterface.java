/*
 * Declares the control-center contract: configuring from a file path, looking up buffers by id,
 * getting the SSL transport (which may throw NoTransportException), reporting configuration state,
 * and reading or setting the root logger level.
 */
package by.peltelin.avlog;

import java.io.IOException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface LogControlCenterInterface {

	void configure(String filePath) throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException;

	BufferLogInterface getBuffer(String theBufferId);

	/**
	 * Получить уровень по корневому логгеру
	 */
	String getRootLevel();

	SSLAppenderInterface getSSLTransport() throws NoTransportException;

	boolean isConfigured();

	/**
	 * Установить уровень по корневому логгеру
	 */
	void setRootLevel(String rootLevel) throws IOException;

}
