/*
 * Registers a virtual token twice over one token file under two module paths. It checks that a
 * persistent private data object created through the first connection is found, with its value,
 * through the second.
 */
package by.peltelin.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pkcs11FactoryTest implements PKCS11Constants {

	@TempDir
	File dir;

	private Pkcs11VirtualToken token(String module) throws Exception {
		// Slot 3 is both the configured SlotId and the slot passed to registerVirtualToken. The
		// string ends in a NUL byte, and ISO-8859-1 turns each character into one byte.
		String config = "SlotId=3\nTokenFile=" + new File(dir, "token").getPath() + "\n\0";
		Pkcs11VirtualToken token = Pkcs11Factory.getInstance().registerVirtualToken(new File(dir, module).getPath(), 3L,
				config.getBytes(StandardCharsets.ISO_8859_1), false);
		token.login("12345678".toCharArray());
		return token;
	}

	@Test
	void tokenObjectsOutliveTheConnectionInTheTokenFile() throws Exception {
		Pkcs11VirtualToken first = token("avcryptokibign");
		// The same template creates the object and later finds it; CKA_TOKEN true asks for a token
		// object rather than a session object.
		TemplateBuilder tb = new TemplateBuilder().append(CKA_CLASS, CKO_DATA).append(CKA_TOKEN, true)
				.append(CKA_PRIVATE, true).append(CKA_LABEL, "kept");
		Pkcs11Session session = first.getObjectSession();
		Pkcs11Tool.createObject(first.getPkcs11(), session,
				new TemplateBuilder().append(tb).append(CKA_VALUE, new byte[] { 7, 8 }).toCkAttributeArray());
		first.releaseSession(session);

		// another module name is another connection, which reads the same token file
		Pkcs11VirtualToken second = token("again/avcryptokibign");
		assertNotEquals(first.getPkcs11(), second.getPkcs11());
		session = second.getObjectSession();
		long handle = Pkcs11Tool.findObject(second.getPkcs11(), session, tb.toCkAttributeArray());
		assertArrayEquals(new byte[] { 7, 8 }, Pkcs11Tool.getAttributeValueBLOB(second.getPkcs11(), session, handle, CKA_VALUE));
		assertEquals(3L, second.getSlotId());
		second.releaseSession(session);
	}
}
