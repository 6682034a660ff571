/*
 * Tests a virtual token registered over the default in-memory key store configuration. It covers
 * PIN login, the two kinds of session the token hands out, and LoginController, which runs an
 * action that needs a login and logs in with the token's default password. Each test uses its own
 * module name.
 */
package by.peltelin.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.ProviderException;

import org.junit.jupiter.api.Test;

class Pkcs11VirtualTokenTest implements PKCS11Constants {

	private static Pkcs11VirtualToken token(String module) throws Exception {
		return Pkcs11Factory.getInstance().registerVirtualToken(module, 1L,
				AvMemoryTokenKeyStoreConfig.getDefault().toInitParameter(), false);
	}

	@Test
	void logsInWithPinRefusesWrongPinAndHandsOutSessions() throws Exception {
		Pkcs11VirtualToken token = token("token-login-test");

		// A wrong PIN surfaces as a PKCS11Exception with CKR_PIN_INCORRECT, and the correct PIN
		// still logs in right after.
		PKCS11Exception wrong = assertThrows(PKCS11Exception.class, () -> token.login("87654321".toCharArray()));
		assertEquals(CKR_PIN_INCORRECT, wrong.getErrorCode());

		token.login("12345678".toCharArray());
		Pkcs11Session operation = token.getOperationSession();
		Pkcs11Session object = token.getObjectSession();
		assertNotEquals(operation.getSessionId(), object.getSessionId());
		// After login the operation session is in the read-write user state.
		assertEquals(CKS_RW_USER_FUNCTIONS, token.getPkcs11().C_GetSessionInfo(operation.getSessionId()).state);

		// a released session is handed out again, a held one is not
		token.releaseSession(operation);
		assertSame(operation, token.getOperationSession());
		assertNotEquals(operation, token.getOperationSession());
	}

	/**
	 * Creates a private data object, which needs a logged-in user, inside LoginController so that
	 * the controller handles the login; it returns the new object handle.
	 */
	private static Object createPrivateObject(final Pkcs11Common common) {
		return LoginController.doReleasableAction(common, new LoginController.Action() {
			public Object doAction() throws PKCS11Exception {
				TemplateBuilder tb = new TemplateBuilder().append(CKA_CLASS, CKO_DATA).append(CKA_PRIVATE, true)
						.append(CKA_VALUE, new byte[] { 1, 2, 3 });
				return common.getCryptoki().C_CreateObject(common.getSession().getSessionId(), tb.toCkAttributeArray());
			}
		});
	}

	@Test
	void loginControllerLogsInOnNotLoggedInAndFailsWithWrongPassword() throws Exception {
		Pkcs11VirtualToken token = token("login-controller-test");
		token.setDefaultPassword("12345678");
		// There is no explicit login here: the handle comes back non-zero because the controller
		// logged in with the default password.
		assertTrue((Long) createPrivateObject(new Pkcs11Common(token)) != 0L);

		Pkcs11VirtualToken other = token("login-controller-wrong-test");
		other.setDefaultPassword("00000000");
		// With a wrong default password the controller throws ProviderException wrapping the
		// token's PKCS11Exception.
		ProviderException e = assertThrows(ProviderException.class, () -> createPrivateObject(new Pkcs11Common(other)));
		assertEquals(CKR_PIN_INCORRECT, ((PKCS11Exception) e.getCause()).getErrorCode());
	}
}
