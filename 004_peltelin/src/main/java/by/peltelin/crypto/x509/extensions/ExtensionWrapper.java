package by.peltelin.crypto.x509.extensions;

import java.io.IOException;

import sun.security.x509.Extension;

/**
 * Base of extensions that build their own DER value: a subclass sets {@code extensionId} and
 * {@code critical} and fills {@code extensionValue} in {@link #updateValue()}.
 */
public abstract class ExtensionWrapper extends Extension {

    public ExtensionWrapper() {
        super();
    }

    /**
     * Encodes the extension's data into {@code extensionValue}.
     */
    protected abstract void updateValue() throws IOException;
}
