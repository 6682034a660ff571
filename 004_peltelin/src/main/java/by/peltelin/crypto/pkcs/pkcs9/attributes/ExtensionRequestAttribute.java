package by.peltelin.crypto.pkcs.pkcs9.attributes;

import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.Extension;

/**
 * The extension request attribute of a certification request (1.2.840.113549.1.9.14): the
 * extensions in the order they were added, as {@code Extensions ::= SEQUENCE OF Extension}.
 */
public class ExtensionRequestAttribute extends PKCS9Attribute {

    private final List<Extension> extensions = new ArrayList<Extension>();

    public ExtensionRequestAttribute() throws IOException {
        super(EXTENSION_REQUEST_OID, null);
        updateValue();
    }

    public void addExtension(Extension extension) throws IOException {
        extensions.add(extension);
        updateValue();
    }

    private void updateValue() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        for (Extension extension : extensions) {
            // through encode(OutputStream), which the extension classes override
            extension.encode((OutputStream) tmp);
        }
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, tmp);
        value = new DerValue(seq.toByteArray());
    }
}
