/*
 * Keeps a token's state as string properties: each container's key, transport password, optional
 * password and certificate sit under keys that begin with "container." and its name, with bytes
 * stored as uppercase hex. The methods that touch containers or the PIN first read the file again
 * through refresh (often by way of isContainerPresent), then write it back with save after a
 * change, so between calls the file is the token's only state.
 */
package by.peltelin.crypto.avtkncsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for a token of the native token library (see {@link TokenLibrary}). Each container
 * holds a private key and maybe a certificate. A token with a PIN guards every container with it;
 * on a token without one each container has the password it was imported with, and deleting needs
 * none. Keys come in and go out encrypted under a one-time transport password
 * ({@link KeyTransport}); the token keeps them with the password they came with and encrypts them
 * again for each export.
 * <p>
 * A token read from a file is read again before each call and written after each change; when
 * the file is gone the token is unplugged.
 */
public class Token {

	private static final String CONTAINER = "container.";

	private final File file;

	private final String serialNumber;

	private Properties state;

	Token(File file, String serialNumber, Properties state) {
		this.file = file;
		this.serialNumber = serialNumber;
		this.state = state;
	}

	static Properties read(File file) throws InvalidTokenStateException {
		Properties state = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			state.load(in);
		} catch (IOException e) {
			throw new InvalidTokenStateException("cannot read token " + file + ": " + e.getMessage());
		}
		return state;
	}

	public String getName() {
		return state.getProperty("name", "AvToken");
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public boolean isPinRequired() {
		return state.getProperty("pin") != null;
	}

	public boolean checkPin(String pin) throws TokenNotFoundException, InvalidTokenStateException {
		refresh();
		return !isPinRequired() || state.getProperty("pin").equals(pin);
	}

	public void changePin(String oldPin, String newPin) throws TokenNotFoundException, InvalidTokenStateException,
			InvalidContainerPasswordException {
		refresh();
		if (!isPinRequired()) {
			throw new InvalidTokenStateException("token has no PIN");
		}
		if (!state.getProperty("pin").equals(oldPin)) {
			throw new InvalidContainerPasswordException("invalid pin");
		}
		state.setProperty("pin", newPin);
		save();
	}

	public TokenContainersEnumeration containers() {
		try {
			refresh();
		} catch (TokenException e) {
			// an unplugged or unreadable token lists what was read last
		}
		List<String> names = new ArrayList<String>();
		for (String key : state.stringPropertyNames()) {
			if (key.startsWith(CONTAINER) && key.endsWith(".key")) {
				names.add(key.substring(CONTAINER.length(), key.length() - ".key".length()));
			}
		}
		Collections.sort(names);
		return new TokenContainersEnumeration(names);
	}

	public boolean isContainerPresent(String container) throws TokenNotFoundException, InvalidTokenStateException {
		refresh();
		return state.getProperty(CONTAINER + container + ".key") != null;
	}

	/**
	 * Imports an encrypted private key (and a certificate, when given) into a new container.
	 */
	public void importKey(String container, String password, byte[] key, byte[] transportPassword, byte[] certificate)
			throws TokenNotFoundException, InvalidTokenStateException, ContainerAlreadyExistsException,
			InvalidContainerPasswordException, InvalidPKCS8PasswordException {
		if (isContainerPresent(container)) {
			throw new ContainerAlreadyExistsException("container already exists: " + container);
		}
		if (isPinRequired() && !state.getProperty("pin").equals(password)) {
			throw new InvalidContainerPasswordException("invalid pin");
		}
		KeyTransport.check(key, transportPassword);
		state.setProperty(CONTAINER + container + ".key", toHex(key));
		state.setProperty(CONTAINER + container + ".transport", toHex(transportPassword));
		if (!isPinRequired() && password != null) {
			state.setProperty(CONTAINER + container + ".password", password);
		}
		if (certificate != null) {
			state.setProperty(CONTAINER + container + ".certificate", toHex(certificate));
		}
		save();
	}

	/**
	 * The container's private key, encrypted under the given transport password.
	 */
	public byte[] exportKey(String container, String password, byte[] transportPassword) throws TokenNotFoundException,
			InvalidTokenStateException, ContainerNotFoundException, InvalidContainerPasswordException {
		checkAccess(container, password);
		return KeyTransport.reencrypt(fromHex(state.getProperty(CONTAINER + container + ".key")),
				fromHex(state.getProperty(CONTAINER + container + ".transport")), transportPassword);
	}

	/**
	 * Whether the container's key opens with the password.
	 */
	public boolean checkContainer(String container, String password) throws TokenNotFoundException,
			InvalidTokenStateException, ContainerNotFoundException {
		try {
			checkAccess(container, password);
		} catch (InvalidContainerPasswordException e) {
			return false;
		}
		try {
			KeyTransport.check(fromHex(state.getProperty(CONTAINER + container + ".key")),
					fromHex(state.getProperty(CONTAINER + container + ".transport")));
			return true;
		} catch (InvalidPKCS8PasswordException e) {
			return false;
		}
	}

	public void deleteContainer(String container, String password) throws TokenNotFoundException,
			InvalidTokenStateException, ContainerNotFoundException, InvalidContainerPasswordException {
		if (isPinRequired()) {
			checkAccess(container, password);
		} else if (!isContainerPresent(container)) {
			throw new ContainerNotFoundException("container not found: " + container);
		}
		for (String key : state.stringPropertyNames()) {
			if (key.startsWith(CONTAINER + container + ".")
					&& key.indexOf('.', CONTAINER.length() + container.length() + 1) < 0) {
				state.remove(key);
			}
		}
		save();
	}

	public byte[] readCertificate(String container) throws TokenNotFoundException, InvalidTokenStateException,
			ContainerNotFoundException, CertificateNotFoundException {
		if (!isContainerPresent(container)) {
			throw new ContainerNotFoundException("container not found: " + container);
		}
		String certificate = state.getProperty(CONTAINER + container + ".certificate");
		if (certificate == null) {
			throw new CertificateNotFoundException("no certificate in container " + container);
		}
		return fromHex(certificate);
	}

	public void writeCertificate(byte[] certificate, String container, String password) throws TokenNotFoundException,
			InvalidTokenStateException, ContainerNotFoundException, InvalidContainerPasswordException {
		checkAccess(container, password);
		state.setProperty(CONTAINER + container + ".certificate", toHex(certificate));
		save();
	}

	@Override
	public String toString() {
		return getName() + " S/N " + serialNumber;
	}

	private void checkAccess(String container, String password) throws TokenNotFoundException,
			InvalidTokenStateException, ContainerNotFoundException, InvalidContainerPasswordException {
		if (!isContainerPresent(container)) {
			throw new ContainerNotFoundException("container not found: " + container);
		}
		String expected = isPinRequired() ? state.getProperty("pin")
				: state.getProperty(CONTAINER + container + ".password");
		if (expected != null && !expected.equals(password)) {
			throw new InvalidContainerPasswordException("invalid password");
		}
	}

	private void refresh() throws TokenNotFoundException, InvalidTokenStateException {
		if (file != null) {
			if (!file.exists()) {
				throw new TokenNotFoundException("token not found: " + serialNumber);
			}
			state = read(file);
		}
	}

	private void save() throws TokenNotFoundException, InvalidTokenStateException {
		if (file != null) {
			if (!file.exists()) {
				throw new TokenNotFoundException("token not found: " + serialNumber);
			}
			try (OutputStream out = new FileOutputStream(file)) {
				state.store(out, null);
			} catch (IOException e) {
				throw new InvalidTokenStateException("cannot write token " + file + ": " + e.getMessage());
			}
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
