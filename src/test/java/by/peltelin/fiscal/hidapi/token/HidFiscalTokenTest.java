/*
 * Exercises HidFiscalToken end to end against a software token chosen through a system property,
 * and the U2FCommunicator framing directly. openDevice sets the backend and token settings as
 * system properties only while the device is opened, then clears them. login reads the version
 * over a guest session, builds the feature set for that version, and authorizes an authorizable
 * session with the PIN. The tests then walk the document queue, the shift and cheque flow,
 * signing, time sync, PIN and label changes, and error codes, which errorOf turns into integers
 * for comparison.
 */
package by.peltelin.fiscal.hidapi.token;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;
import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.fiscal.hidapi.token.param.CancellationParam;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.fiscal.hidapi.token.param.OpenShiftParam;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;
import by.peltelin.fiscal.hidapi.u2f.U2FCommunicator;
import by.peltelin.fiscal.hidapi.usb.UsbBackendFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * HidFiscalToken and its sessions over U2F framing against the software token, which the
 * hidapi.backend setting selects.
 */
class HidFiscalTokenTest {

	/**
	 * Seven bytes passed as the date to templates, shifts and the Z-report; the tests only pass it
	 * through.
	 */
	private static final byte[] DATE = {(byte) 0xEA, 0x07, 12, 17, 9, 30, 0};
	/**
	 * Currency codes as bytes in the platform charset.
	 */
	private static final byte[] BYN = "BYN".getBytes();
	private static final byte[] USD = "USD".getBytes();

	/**
	 * Settings are pairs of softtoken.* names without the prefix and values.
	 */
	private static HidDevice openDevice(String... settings) throws IOException {
		// The factory reads this when it creates the backend, so it must be set before that.
		System.setProperty(UsbBackendFactory.BACKEND_PROPERTY, "by.peltelin.stub.fiscaltoken.SoftTokenBackend");
		// settings must have an even length; an odd count makes settings[i + 1] go out of bounds.
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty("softtoken." + settings[i], settings[i + 1]);
		}
		try {
			Backend backend = new UsbBackendFactory().createBackend();
			// Only the first enumerated device is opened.
			return backend.openDevice(backend.enumerateDevices().get(0));
		} finally {
			// Cleared in finally so settings never leak into later tests, even when opening fails.
			System.clearProperty(UsbBackendFactory.BACKEND_PROPERTY);
			for (int i = 0; i < settings.length; i += 2) {
				System.clearProperty("softtoken." + settings[i]);
			}
		}
	}

	/**
	 * An authorizable token for the version the device reports, logged in with the PIN.
	 */
	private static HidFiscalToken login(HidDevice device) throws Exception {
		// This first token has no feature set and serves only to read the version.
		TokenFeature feature = new TokenFeatureByVersion(
				new HidFiscalToken(device, new TokenSessionFactory(device).getGuestSession(), null).getVersion());
		HidFiscalToken token = new HidFiscalToken(device, new TokenSessionFactory(device).getAuthorizableSession(feature), feature);
		// Role 0 with a 4-digit code, the PIN length the software token's attributes report.
		token.authorize(0, "1234");
		return token;
	}

	/**
	 * Returns the code of the FiscalTokenException the call throws; fails the test if it throws
	 * nothing or something else.
	 */
	private static int errorOf(Executable call) {
		return assertThrows(FiscalTokenException.class, call::run).getCode();
	}

	private interface Executable {
		void run() throws Exception;
	}

	@Test
	void guestSessionReadsAttributesCertificateAndKeySet() throws Exception {
		// Label set through the softtoken.label setting.
		HidDevice device = openDevice("label", "SKO-7");
		ITokenSession session = new TokenSessionFactory(device).getGuestSession();
		// UndefinedTokenFeature is enough for reading the version; a version-based feature
		// replaces it next.
		HidFiscalToken token = new HidFiscalToken(device, session, new UndefinedTokenFeature());
		assertEquals("1.18.00400", token.getVersion().toString());

		token = new HidFiscalToken(device, session, new TokenFeatureByVersion(token.getVersion()));
		DeviceAttributes attributes = token.getAttributes();
		assertEquals("SKO-7", attributes.getLabel());
		assertEquals(4, attributes.getPinCodeLen());
		assertEquals(24, attributes.getPinCodeMaxLen());
		assertEquals(8, attributes.getPukCodeLen());
		// The queue test's 10000-byte document is smaller than this maximum.
		assertEquals(16384, attributes.getMaxDocumentSize());

		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(token.getCertificate()));
		// Only the presence of this extension is checked.
		assertNotNull(certificate.getExtensionValue("1.3.6.1.4.1.12656.106.201.9"));
		IHidFiscalTokenInfo info = token.getTokenInfo();
		assertEquals("190000001", info.getUnp());
		assertEquals("1000001", info.getDeviceId());
		// Registered with the default settings; an empty deviceId setting undoes that in the next
		// test.
		assertTrue(info.isRegistered());
		assertEquals(2, token.getServerKeySet().getKeys().size());

		// A guest session is not authorized, so the sign counter is refused.
		assertEquals(TokenError.AVQFR_NOT_AUTHORIZED.errorCode, errorOf(token::getSignCounter));
		session.close();
		assertFalse(session.isOpened());
	}

	@Test
	void unregisteredTokenHasNoDeviceId() throws Exception {
		// An empty device identifier makes the token unregistered.
		HidDevice device = openDevice("deviceId", "");
		HidFiscalToken token = new HidFiscalToken(device, new TokenSessionFactory(device).getGuestSession(), null);
		assertFalse(token.getTokenInfo().isRegistered());
	}

	@ParameterizedTest
	@ValueSource(strings = {"1", "2", "3"})
	void logsInWithPinAndPukAndRefusesWrongPin(String protocol) throws Exception {
		// The auth setting selects the authorization protocol, once per listed value.
		HidDevice device = openDevice("auth", protocol);
		HidFiscalToken token = login(device);
		token.setLabel(("P" + protocol).getBytes());
		assertEquals("P" + protocol, token.getLabel());
		// Role 1 with an eight-digit code, the PUK length reported; with it, firmware-upgrade
		// preparation is allowed.
		token.authorize(1, "12345678");
		token.prepareToFirmwareUpgrade();
		// A wrong PIN throws and drops the earlier authorization, so the sign counter is refused
		// next.
		assertThrows(IncorrectPinException.class, () -> token.authorize(0, "9999"));
		assertEquals(TokenError.AVQFR_NOT_AUTHORIZED.errorCode, errorOf(token::getSignCounter));
		token.authorize(0, "1234");
		// Role 0 alone does not allow firmware-upgrade preparation.
		assertEquals(TokenError.AVQFR_NOT_AUTHORIZED.errorCode, errorOf(token::prepareToFirmwareUpgrade));
		token.close();
	}

	/**
	 * 1.18 reads large documents and has a fixed session; 1.19 writes with the v2 commands and
	 * opens its session; 1.16 walks blocks and reads by small chunks.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"1.18.00400", "1.19.00400", "1.16.00400"})
	void writesListsReadsAndRemovesDocuments(String version) throws Exception {
		HidFiscalToken token = login(openDevice("version", version));
		// 10000 bytes, patterned as i*7 mod 256 so any misplaced chunk changes the comparison.
		byte[] body = new byte[10000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 7);
		}
		// Arguments are type, cheque number, report number and date; 17 here and 3 below make the
		// next numbers 18 and 4.
		token.beginQTransaction(new TokenDocumentTemplate(5, 17, 0, DATE));
		token.appendQTransaction(body);
		// The id returned here must equal the first queued document's id.
		byte[] id = token.releaseQTransaction();
		token.beginQTransaction(new TokenDocumentTemplate(6, 0, 3, DATE));
		token.appendQTransaction(new byte[]{1, 2, 3});
		token.releaseQTransaction();

		assertEquals(2, token.getQueueSize().getDocumentsCount());
		assertEquals(2, token.getDocumentsCount());
		// 17 + 1.
		assertEquals(18, token.getNextChequeNumber());
		// 3 + 1.
		assertEquals(4, token.getNextReportNumber());
		List<ITokenDocument> documents = token.getDocuments(1);
		ITokenQDocument first = (ITokenQDocument) documents.get(0);
		assertArrayEquals(id, first.getId());
		assertArrayEquals(body, first.getDocument());
		assertEquals(5, first.getType());
		// Each queued document carries a 48-byte signature.
		assertEquals(48, first.getSign().length);
		// The two documents have consecutive counters.
		assertEquals(first.getCounter() + 1, token.getLastDocument().getCounter());
		assertEquals(3, token.getLastDocument().getDocument().length);

		// A request of eight zero bytes is not the document's id, so the ticket is rejected and
		// nothing is removed.
		assertEquals(TokenError.AVQFR_BAD_TICKET.errorCode, errorOf(() -> token.remove(ticket(new byte[8], first.getSign()))));
		// A ticket with the right id and signature removes the first document.
		token.remove(ticket(first.getId(), first.getSign()));
		assertEquals(1, token.getDocumentsCount());
		// The 3-byte document is now first in the queue.
		assertEquals(3, token.getFirstDocument().getDocument().length);
	}

	/**
	 * Minimal ticket that hands back the given request and signature.
	 */
	private static ITokenDocumentTicket ticket(byte[] request, byte[] sign) {
		return new ITokenDocumentTicket() {
			@Override
			public byte[] getRequest() {
				return request;
			}

			@Override
			public byte[] getSign() {
				return sign;
			}
		};
	}

	@Test
	void runsShiftSignsSynchronizesTimeAndChangesPinAndLabel() throws Exception {
		// Default settings; login authorizes with the PIN.
		HidDevice device = openDevice();
		HidFiscalToken token = login(device);
		// Shift parameters: the date, two further byte fields, and one rate per currency.
		OpenShiftParam shift = new OpenShiftParam(DATE, new byte[]{0x0B, 0x68, (byte) 0xE0, 0x01}, new byte[8], Arrays.asList(
				new BinaryCurrencyRate(BYN, new byte[]{0, 0, 0, 1}, new byte[4], new byte[]{0, 0, 0, 1}),
				new BinaryCurrencyRate(USD, new byte[]{0, 0, 0x0B, (byte) 0xB8}, new byte[]{0, 0, 0, 3}, new byte[]{0, 0, 0, 1})));
		token.openShift(shift);
		assertTrue(token.isShiftOpened());
		// A second open while the shift is open is refused.
		assertEquals(TokenError.AVQFR_SHIFT_ALREADY_OPEN.errorCode, errorOf(() -> token.openShift(shift)));
		BinaryCurrencyRate usd = token.getRate(USD);
		// The USD rate comes back with the unscaled value and scale given at opening: 0x0BB8 is
		// 3000, with scale byte 3.
		assertArrayEquals(new byte[]{0, 0, 0x0B, (byte) 0xB8}, usd.getUnscaledValue());
		assertEquals(3, usd.getScale()[3]);

		token.addChequeHeader(new byte[]{1});
		token.addChequeBody(new byte[]{2});
		// Totals are the currency code followed by a six-byte amount; the returned cheque id
		// becomes the last cheque id.
		byte[] chequeId = token.addChequeTotals(new byte[]{'B', 'Y', 'N', 0x10, 0x27, 0, 0, 0, 0});
		assertArrayEquals(chequeId, token.getLastChequeId());
		// Cash in equals the six-byte amount of those totals.
		assertArrayEquals(new byte[]{0x10, 0x27, 0, 0, 0, 0}, token.getCashIn(BYN));
		// One more than the cash in at the first byte (0x11 against 0x10), which would take the
		// balance below zero.
		CancellationParam tooMuch = new CancellationParam(new BinaryAmount(BYN, new byte[]{0x11, 0x27, 0, 0, 0, 0}), new byte[4], new byte[6]);
		assertEquals(TokenError.AVQFR_NEGATIVE_SHIFT_BALANCE.errorCode, errorOf(() -> token.registerSaleCancellation(tooMuch)));
		// A cancellation with 0x07 instead of 0x27 in the second byte is accepted.
		token.registerSaleCancellation(new CancellationParam(new BinaryAmount(BYN, new byte[]{0x10, 0x07, 0, 0, 0, 0}), new byte[4], new byte[6]));
		BinaryAmount balance = token.getBalance().get(0);
		assertArrayEquals(BYN, balance.getCurrency());
		// Cash in less the cancellation: 0x10 − 0x10 leaves 0 in the first byte and 0x27 − 0x07
		// leaves 0x20 in the second.
		assertArrayEquals(new byte[]{0, 0x20, 0, 0, 0, 0}, balance.getValue());
		// The outcome balance holds the cancelled amount.
		assertArrayEquals(new byte[]{0x10, 0x07, 0, 0, 0, 0}, token.getOutcomeBalance().get(0).getValue());

		// Closing returns the Z-report document and ends the shift.
		ITokenDocument zReport = token.closeShift(DATE);
		assertNotNull(zReport.getDocument());
		assertFalse(token.isShiftOpened());

		SignResult signed = token.sign(new byte[5000]);
		assertEquals(48, signed.getSign().length);
		// First signature since login, so the counter is 1.
		assertEquals(1, signed.getCounter());
		assertEquals(1, token.getSignCounter());

		TimeSyncData request = token.generateTimeSync();
		// The answer is the request document with eight zero bytes appended.
		byte[] answer = Arrays.copyOf(request.getDocument(), request.getDocument().length + 8);
		// The request's signature used as both document and signature is rejected as a bad ticket.
		assertEquals(TokenError.AVQFR_BAD_TICKET.errorCode, errorOf(() -> token.acceptTimeSync(new TimeSyncData(request.getSign(), request.getSign()))));
		// The extended answer with a one-byte signature is accepted.
		token.acceptTimeSync(new TimeSyncData(answer, new byte[]{1}));

		token.changePin("5678");
		// After the change, the old PIN is refused.
		assertThrows(IncorrectPinException.class, () -> token.authorize(0, "1234"));
		token.authorize(0, "5678");
		token.setLabel("SKO-9".getBytes());
		assertEquals("SKO-9", token.getLabel());
	}

	@Test
	void unpluggedDeviceAndBadFramingFail() throws Exception {
		HidDevice device = openDevice();
		// Communicator on channel 5; writing succeeds, but reading the answer for command 0xC0
		// fails with IOException.
		U2FCommunicator wrongChannel = new U2FCommunicator(5, device);
		wrongChannel.write(0xC0, new byte[100]);
		assertThrows(IOException.class, () -> wrongChannel.read(0xC0));

		// Token built before the device is closed; its next call reaches the closed device.
		HidFiscalToken token = new HidFiscalToken(device, new TokenSessionFactory(device).getGuestSession(), null);
		device.close();
		// After close, calls fail with DeviceNotConnectedException rather than IOException.
		assertThrows(DeviceNotConnectedException.class, token::getVersion);
	}

	/**
	 * A device that hands over one report per read call still gives the whole multi-packet answer.
	 */
	@Test
	void answerReadOneReportPerCallArrivesWhole() throws Exception {
		HidDevice device = openDevice();
		// Delegates every call to the real device but caps each buffered read at 64 bytes.
		HidDevice oneReportPerRead = new HidDevice() {
			public int write(byte[] b) throws IOException, DeviceNotConnectedException { return device.write(b); }
			public int write(byte[] b, int timeout) throws IOException, DeviceNotConnectedException { return device.write(b, timeout); }
			public void close() { device.close(); }
			public byte[] read() throws IOException, DeviceNotConnectedException { return device.read(); }
			public byte[] read(int timeout) throws IOException, DeviceNotConnectedException { return device.read(timeout); }
			public int read(byte[] b, int offset, int len) throws IOException, DeviceNotConnectedException { return read(b, offset, len, getTimeout()); }
			public int read(byte[] b, int offset, int len, int timeout) throws IOException, DeviceNotConnectedException {
				return device.read(b, offset, Math.min(len, 64), timeout);
			}
			public HidDeviceInfo getHidDeviceInfo() { return device.getHidDeviceInfo(); }
			public int getTimeout() { return device.getTimeout(); }
			public void setTimeout(int timeout) { device.setTimeout(timeout); }
		};
		// Channel 0x100 and a 200-byte payload that spans several packets, so read must gather the
		// rest across calls.
		U2FCommunicator communicator = new U2FCommunicator(0x100, oneReportPerRead);
		byte[] payload = new byte[200];
		Arrays.fill(payload, (byte) 7);
		communicator.write(0x81, payload);
		assertArrayEquals(payload, communicator.read(0x81));
	}

}
