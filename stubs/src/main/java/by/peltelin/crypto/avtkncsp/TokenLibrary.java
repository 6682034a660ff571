package by.peltelin.crypto.avtkncsp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the native token library (AvTknCSP with the AvToken and AvPass drivers, reached
 * through JNI; none of it is available here). The attached tokens are files: each
 * {@code <serial>.token} file in the folder named by the system property
 * {@code by.peltelin.crypto.avtkncsp.dir} is one token, a properties file with its name
 * ({@code name}, default AvToken), its PIN ({@code pin}; without it the token asks for no PIN)
 * and its containers. Deleting the file unplugs the token. Without the property there is one
 * token held in memory, "AvToken" with serial number 0000000001 and PIN 12345678.
 */
public class TokenLibrary {

	public static final String DIR_PROPERTY = "by.peltelin.crypto.avtkncsp.dir";

	static final String SUFFIX = ".token";

	private static Token memoryToken;

	private TokenLibrary() {
	}

	/**
	 * Checks that the folder of tokens, when one is named, can be read.
	 */
	public static synchronized void init() throws TokenException {
		File dir = dir();
		if (dir != null && !dir.isDirectory()) {
			throw new InvalidTokenStateException("no token folder " + dir);
		}
	}

	/**
	 * The attached tokens, ordered by serial number.
	 */
	public static synchronized Token[] enumerate() throws InvalidTokenStateException {
		File dir = dir();
		if (dir == null) {
			if (memoryToken == null) {
				Properties state = new Properties();
				state.setProperty("pin", "12345678");
				memoryToken = new Token(null, "0000000001", state);
			}
			return new Token[] { memoryToken };
		}
		File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
		if (files == null) {
			throw new InvalidTokenStateException("cannot read token folder " + dir);
		}
		Arrays.sort(files);
		List<Token> tokens = new ArrayList<Token>();
		for (File file : files) {
			String name = file.getName();
			tokens.add(new Token(file, name.substring(0, name.length() - SUFFIX.length()), Token.read(file)));
		}
		return tokens.toArray(new Token[tokens.size()]);
	}

	/**
	 * The first attached token with a container of the given name, or null.
	 */
	public static Token findToken(String container) throws TokenException {
		for (Token token : enumerate()) {
			if (token.isContainerPresent(container)) {
				return token;
			}
		}
		return null;
	}

	private static File dir() {
		String dir = System.getProperty(DIR_PROPERTY);
		return dir == null ? null : new File(dir);
	}
}
