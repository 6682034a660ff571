package by.peltelin.crypto.avtkncsp;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Part of the stand-in for the native token library (see {@link TokenLibrary}): the container
 * names of a token as they were when the enumeration was made.
 */
public class TokenContainersEnumeration implements Enumeration<String> {

	private final List<String> names;

	private final Iterator<String> iterator;

	TokenContainersEnumeration(List<String> names) {
		this.names = names;
		this.iterator = names.iterator();
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public String nextElement() {
		return iterator.next();
	}

	public int count() {
		return names.size();
	}

	/**
	 * Releases the enumeration; it holds nothing of the token.
	 */
	public void close() {
	}
}
