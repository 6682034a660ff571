package by.peltelin.crypto.x509.extensions;

import java.io.IOException;

import sun.security.x509.KeyIdentifier;
import sun.security.x509.SubjectKeyIdentifierExtension;

/**
 * Gives the key identifier of a subject key identifier extension as bytes.
 */
public class SubjectKeyIdentifierExtensionImpl {

    private final SubjectKeyIdentifierExtension extension;

    public SubjectKeyIdentifierExtensionImpl(SubjectKeyIdentifierExtension extension) {
        this.extension = extension;
    }

    public byte[] getSubjectKeyId() throws IOException {
        return extension.get(SubjectKeyIdentifierExtension.KEY_ID).getIdentifier();
    }
}
