package by.peltelin.avlog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.helpers.OptionConverter;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Editor of the log4j XML file {@link AvLogControlCenter} was configured from: the root logger level and
 * the &lt;param&gt; elements of appenders found by name. Changes made through the live appenders are
 * written back to the file; on reload the file's params are set into the live appenders.
 */
public class AvLogConfigEditor {
	private static final String APPENDER_TAG = "appender";
	private static final String PARAM_TAG = "param";
	private static final String ROOT_TAG = "root";
	private static final String LEVEL_TAG = "level";
	private static final String PRIORITY_TAG = "priority";
	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "value";

	private final File configFile;
	private final Document document;

	public AvLogConfigEditor(String xmlFile) throws FactoryConfigurationError, ParserConfigurationException,
			SAXException, IOException {
		configFile = new File(xmlFile);
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// the DTD is not read, so its default attributes are not written back on save
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		document = builder.parse(configFile);
	}

	/**
	 * @return root logger level in the file, null if none is set
	 */
	public synchronized String getRootLogLevel() {
		Element level = findRootLevel(false);
		return level == null ? null : level.getAttribute(VALUE_ATTR);
	}

	/**
	 * Writes the root logger level to the file.
	 */
	public synchronized void setRootLogLevel(String levelStr) throws IOException {
		findRootLevel(true).setAttribute(VALUE_ATTR, levelStr);
		save();
	}

	/**
	 * Writes the buffer settings that {@link BufferLogInterface} changes to the file.
	 */
	public synchronized void updateBufferConfig(BufferAppender appender) throws IOException {
		Element element = findAppender(appender.getName());
		if (element == null) {
			return;
		}
		setParam(element, "BufferSize", String.valueOf(appender.getBufferSize()));
		setParam(element, "Blocking", String.valueOf(appender.getBlocking()));
		save();
	}

	/**
	 * Writes the transport settings that {@link SSLAppenderInterface} changes to the file.
	 */
	public synchronized void updateSSLConfig(SSLAppenderSkeleton appender) throws IOException {
		Element element = findAppender(appender.getName());
		if (element == null) {
			return;
		}
		setParam(element, "Active", String.valueOf(appender.isActive()));
		setParam(element, "Host", appender.getHost());
		setParam(element, "Port", String.valueOf(appender.getPort()));
		if (appender.getKey() != null) {
			setParam(element, "Key", appender.getKey());
		}
		save();
	}

	/** Sets the file's params into the buffer. */
	public synchronized void updateBufferAppender(BufferAppender appender) {
		applyParams(appender);
	}

	/** Sets the file's params into the transport. */
	public synchronized void updateSSLAppender(SSLDirectAppender appender) {
		applyParams(appender);
	}

	/** Sets the file's params into the file appender, which reopens its file. */
	public synchronized void updateFileAppender(FileAppender appender) {
		applyParams(appender);
	}

	/**
	 * Sets the appender's params the way DOMConfigurator does, then calls activateOptions.
	 */
	private void applyParams(Appender appender) {
		Element element = findAppender(appender.getName());
		if (element == null) {
			return;
		}
		PropertySetter setter = new PropertySetter(appender);
		NodeList params = element.getElementsByTagName(PARAM_TAG);
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			if (param.getParentNode() == element) {
				String value = OptionConverter.substVars(param.getAttribute(VALUE_ATTR), null);
				setter.setProperty(param.getAttribute(NAME_ATTR), value);
			}
		}
		setter.activate();
	}

	private Element findAppender(String name) {
		if (name == null) {
			return null;
		}
		NodeList appenders = document.getElementsByTagName(APPENDER_TAG);
		for (int i = 0; i < appenders.getLength(); i++) {
			Element appender = (Element) appenders.item(i);
			if (name.equals(appender.getAttribute(NAME_ATTR))) {
				return appender;
			}
		}
		return null;
	}

	/**
	 * @return level/priority element of the root logger; with create, a missing root or level is added
	 */
	private Element findRootLevel(boolean create) {
		NodeList roots = document.getElementsByTagName(ROOT_TAG);
		Element root;
		if (roots.getLength() > 0) {
			root = (Element) roots.item(0);
		} else if (create) {
			root = document.createElement(ROOT_TAG);
			document.getDocumentElement().appendChild(root);
		} else {
			return null;
		}
		Node after = null;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				String tag = ((Element) n).getTagName();
				if (LEVEL_TAG.equals(tag) || PRIORITY_TAG.equals(tag)) {
					return (Element) n;
				}
				if (after == null && !PARAM_TAG.equals(tag)) {
					after = n;
				}
			}
		}
		if (!create) {
			return null;
		}
		// the DTD puts the level after the params and before the appender-refs
		Element level = document.createElement(LEVEL_TAG);
		root.insertBefore(level, after);
		return level;
	}

	private void setParam(Element appender, String name, String value) {
		for (Node n = appender.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && PARAM_TAG.equals(((Element) n).getTagName())
					&& name.equalsIgnoreCase(((Element) n).getAttribute(NAME_ATTR))) {
				((Element) n).setAttribute(VALUE_ATTR, value);
				return;
			}
		}
		// the DTD puts the params after an errorHandler and before the rest
		Node before = null;
		for (Node n = appender.getFirstChild(); n != null && before == null; n = n.getNextSibling()) {
			if (n instanceof Element && !PARAM_TAG.equals(((Element) n).getTagName())
					&& !"errorHandler".equals(((Element) n).getTagName())) {
				before = n;
			}
		}
		Element param = document.createElement(PARAM_TAG);
		param.setAttribute(NAME_ATTR, name);
		param.setAttribute(VALUE_ATTR, value);
		appender.insertBefore(param, before);
	}

	private void save() throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DocumentType doctype = document.getDoctype();
			if (doctype != null && doctype.getSystemId() != null) {
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			}
			transformer.transform(new DOMSource(document), new StreamResult(configFile));
		} catch (TransformerException e) {
			throw new IOException("Cannot save " + configFile, e);
		}
	}
}
