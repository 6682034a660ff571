/*
 * Runs TemplateParser's main on a UTF-8 template in a child JVM and parses what it prints. The DN
 * line is checked as text. The attribute DER is cut from the raw output bytes between its marker
 * and the trailing "Finish" line, decoded as PKCS#9 attributes, and its extension request is
 * checked extension by extension.
 */
package by.peltelin.crypto.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.util.DerInputStream;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.Extension;

/**
 * TemplateParser's own main: a UTF-8 template gives the subject DN and the DER of the request
 * attributes.
 */
class TemplateParserTest {

    /**
     * Home and working directory of the child JVM, and the place the template is written.
     */
    @TempDir
    File home;

    @Test
    void mainPrintsDnAndRequestAttributes() throws Exception {
        File template = new File(home, "req.properties");
        // The common name holds Cyrillic letters, which exercises UTF-8 both in reading the
        // template and in the printed DN.
        Files.write(template.toPath(), String.join("\n",
                "commonName=Иван Петров",
                "emailAddress=ivan@example.by",
                "organizationalUnit=Dept",
                "country=BY",
                "organization=Org",
                "keyUsage=digital_signature;non_repudiation",
                "extendedKeyUsage=clientAuth;1.2.3.4",
                "subjectAltName=dNSName:host.example.by",
                "noCheck=",
                "extensionRequest=keyUsage;extendedKeyUsage;subjectAltName;noCheck;subjectKeyIdentifier")
                .getBytes(StandardCharsets.UTF_8));

        // No extra JVM properties; the template path is the only argument.
        ToolRunner r = ToolRunner.run(home, "", Collections.emptyList(),
                "by.peltelin.crypto.tool.TemplateParser", template.getPath());
        assertEquals(0, r.exit, r.text());
        String text = r.text();
        // printed most specific first; the DER runs from the country to the common name
        assertTrue(text.contains("DN:\nEMAILADDRESS=ivan@example.by, CN=Иван Петров, OU=Dept, O=Org, C=BY\n"), text);

        // The DER is cut from r.out rather than text(), since decoding arbitrary bytes as UTF-8
        // would change them.
        byte[] marker = "PKCS10Attributes enc:\n".getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(r.out, marker) + marker.length;
        // Stops before the "Finish\n" line printed after the DER.
        byte[] der = Arrays.copyOfRange(r.out, start, r.out.length - "Finish\n".length());
        PKCS9Attributes attrs = new PKCS9Attributes(new DerInputStream(der));
        // The template has no signing time, yet the parser adds one.
        assertNotNull(attrs.getAttributeValue(PKCS9Attribute.SIGNING_TIME_OID));
        CertificateExtensions exts = (CertificateExtensions) attrs
                .getAttributeValue(PKCS9Attribute.EXTENSION_REQUEST_OID);
        // One extension for each of the five names in extensionRequest.
        assertEquals(5, exts.getAllExtensions().size());
        assertNotNull(exts.get("OCSPNoCheck"));
        // OCSP no-check, its value DER NULL (the JDK's own class would write it empty)
        indexOf(der, new byte[] { 6, 9, 0x2B, 6, 1, 5, 5, 7, 0x30, 1, 5, 4, 2, 5, 0 });
        Extension ski = (Extension) exts.get("SubjectKeyIdentifier");
        // subjectKeyIdentifier is named in extensionRequest with no template line of its own, and
        // the extension still carries this value.
        assertArrayEquals(new byte[] { 4, 1, (byte) 0xAA }, ski.getExtensionValue());
    }

    /**
     * First offset of part in data, found by comparing every window; the failure shows part as
     * ASCII, which suits the text markers.
     */
    private static int indexOf(byte[] data, byte[] part) {
        // The bound keeps each window inside data; a part longer than data finds nothing and
        // throws.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("no " + new String(part, StandardCharsets.US_ASCII));
    }
}
