package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.util.Set;

/**
 * Service provider interface of {@link Enumerator}, registered as "Enumerator.&lt;type&gt;".
 */
public abstract class EnumeratorSpi {

	protected abstract Set<Enumerator.Token> engineEnumerate() throws IOException;
}
