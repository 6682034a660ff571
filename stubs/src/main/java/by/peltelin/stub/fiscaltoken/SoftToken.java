package by.peltelin.stub.fiscaltoken;

import static by.peltelin.fiscal.hidapi.token.TokenError.*;

import by.peltelin.fiscal.hidapi.token.CommandConst;
import by.peltelin.fiscal.hidapi.token.TokenError;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the fiscal token itself: the token frame and command set the terminal code speaks,
 * over an in-memory state. A request is {@code ver | cmd | sid[4] | content}, the answer
 * {@code ver | status | payload}. Sid 0 is the fixed session, other sids come from the open
 * command; after a login the content and payload of that session go through secure messaging.
 * Settings (system properties or the given Properties): softtoken.version (1.18.00400),
 * softtoken.serial, softtoken.label, softtoken.pin (1234), softtoken.puk (12345678) and
 * softtoken.auth, the login protocol the token offers: 1 (terminal is BPACE side A), 2 or 3
 * (terminal is side B; 3 derives the keys with belt-keyrep). Server tickets are not signed here:
 * a ticket is taken when its request is the id of the oldest document and it carries a sign.
 */
class SoftToken {

	private static final int PIN_MIN_LENGTH = 4;
	private static final int PUK_MIN_LENGTH = 8;
	private static final int MAX_DOCUMENT_SIZE = 16384;
	private static final int MAX_BLOCKS = 1000;
	private static final int SERVICE = 0;
	private static final int DOCUMENT = 1;
	private static final int QFILE = 2;

	private final SecureRandom random = new SecureRandom();
	private final String serial;
	private int major;
	private int minor;
	private int patch;
	private SoftTokenBootloader bootloader;
	private final int authProtocol;
	private final SoftTokenKeys keys;
	private byte[] label;
	private byte[] pin;
	private final byte[] puk;
	private byte[] keySet;

	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private int nextSid = 1;

	private final List<Entry> queue = new ArrayList<Entry>();
	private long nextDocumentId = 1;
	private long documentCounter;
	private long signCounter;
	private long nextChequeNumber = 1;
	private int nextReportNumber = 1;
	private Entry transaction;
	private ByteArrayOutputStream signData;
	private byte[] cashDeskState = new byte[0];
	private int lastCommand;
	private byte[] timeSyncRequest;
	private long clockOffset;

	private boolean shiftOpened;
	private final Map<String, Rate> rates = new LinkedHashMap<String, Rate>();
	private final Map<String, long[]> amounts = new HashMap<String, long[]>();
	private long corrections;
	private byte[] cheque;
	private byte[] lastChequeId = new byte[0];

	SoftToken(Properties settings) {
		String[] version = settings.getProperty("softtoken.version", "1.18.00400").split("\\.");
		major = Integer.parseInt(version[0]);
		minor = Integer.parseInt(version[1]);
		patch = Integer.parseInt(version[2]);
		serial = settings.getProperty("softtoken.serial", "0000000001");
		label = settings.getProperty("softtoken.label", "").getBytes();
		pin = settings.getProperty("softtoken.pin", "1234").getBytes();
		puk = settings.getProperty("softtoken.puk", "12345678").getBytes();
		authProtocol = Integer.parseInt(settings.getProperty("softtoken.auth", "1"));
		keys = new SoftTokenKeys(serial, settings, random);
		keySet = keys.createServerKeySet();
		sessions.put(0, new Session());
	}

	String getSerial() {
		return serial;
	}

	/**
	 * @return the bootloader that takes raw writes after command 166, null in normal operation
	 */
	synchronized SoftTokenBootloader getBootloader() {
		return bootloader;
	}

	/**
	 * The bootloader has written an image: the token restarts with its version, sessions closed.
	 */
	synchronized void flashed(int patch, int minor, int major) {
		this.patch = patch;
		this.minor = minor;
		this.major = major;
		bootloader = null;
		sessions.clear();
		sessions.put(0, new Session());
	}

	private static final class Session {
		SoftTokenLogin login;
		SoftTokenSecureMessage secure;
		int role;
	}

	private static final class Entry {
		int type;
		int sub;
		byte[] date = new byte[0];
		byte[] body;
		byte[] sign = new byte[0];
		byte[] id = new byte[0];
		long counter;
		long chequeNumber;
		int reportNumber;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private static final class Rate {
		long units;
		int scale;
		long value;
	}

	/**
	 * Thrown by a command to answer with a status and no payload.
	 */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(TokenError error) {
			super(null, null, false, false);
			this.status = error.errorCode;
		}
	}

	synchronized byte[] process(byte[] request) {
		if (request.length < 6) {
			return new byte[]{request.length > 0 ? request[0] : 0, (byte) AVQFR_BAD_COMMAND.errorCode};
		}
		int command = request[1] & 0xFF;
		int sid = (int) Reader.le(request, 2, 4);
		byte[] content = Arrays.copyOfRange(request, 6, request.length);
		byte[] payload;
		try {
			payload = execute(command, sid, content);
		} catch (Failure f) {
			return new byte[]{request[0], (byte) f.status};
		} catch (RuntimeException e) {
			return new byte[]{request[0], (byte) AVQFR_BAD_PARAM.errorCode};
		} finally {
			lastCommand = command;
		}
		byte[] answer = new byte[payload.length + 2];
		answer[0] = request[0];
		System.arraycopy(payload, 0, answer, 2, payload.length);
		return answer;
	}

	private byte[] execute(int command, int sid, byte[] content) throws Failure {
		if (command == CommandConst.SESSION_OPEN) {
			int newSid = nextSid++;
			sessions.put(newSid, new Session());
			return Writer.le(newSid, 4);
		}
		Session session = sessions.get(sid);
		if (session == null) {
			throw new Failure(AVQFR_BAD_SESSION);
		}
		if (command == CommandConst.SESSION_CLOSE) {
			if (sid == 0) {
				sessions.put(0, new Session());
			} else {
				sessions.remove(sid);
			}
			return new byte[0];
		}
		if (command == CommandConst.SESSION_LOGIN) {
			return login(session, content);
		}
		if (session.secure != null && content.length > 0) {
			content = session.secure.unwrap(content);
			if (content == null) {
				throw new Failure(AVQFR_BAD_PARAM);
			}
		}
		byte[] payload = command(command, new Reader(content), session);
		return session.secure != null && payload.length > 0 ? session.secure.wrap(payload) : payload;
	}

	/**
	 * One login message {@code uid | sub | len | data}. Sub 0 starts over; the answer is the
	 * device's next handshake message.
	 */
	private byte[] login(Session session, byte[] content) throws Failure {
		if (content.length < 3 || (content[2] & 0xFF) != content.length - 3) {
			throw new Failure(AVQFR_BAD_PARAM);
		}
		int role = content[0] & 0xFF;
		int sub = content[1];
		byte[] data = Arrays.copyOfRange(content, 3, content.length);
		if (sub == 0) {
			if (role > 1) {
				throw new Failure(AVQFR_BAD_PARAM);
			}
			session.secure = null;
			session.role = role;
			session.login = new SoftTokenLogin(authProtocol, role == 0 ? pin : puk, random);
		}
		if (session.login == null || role != session.role) {
			throw new Failure(AVQFR_BAD_PARAM);
		}
		byte[] answer = session.login.step(sub, data);
		if (answer == null) {
			session.login = null;
			throw new Failure(AVQFR_INCORRECT_PIN);
		}
		if (session.login.isDone()) {
			session.secure = new SoftTokenSecureMessage(session.login.getEncKey(), session.login.getMacKey(), random);
			session.login = null;
		}
		return answer;
	}

	private byte[] command(int command, Reader in, Session session) throws Failure {
		switch (command) {
			case 17:
				return attribute(in.u8());
			case 19:
				if (in.u8() != CommandConst.FIC) {
					throw new Failure(AVQFR_BAD_PARAM);
				}
				return serial.getBytes();
			case 77:
				return Writer.blob(keys.getCertificate());
			case 79:
				return Writer.blob(keySet);
			default:
				break;
		}
		if (session.secure == null) {
			throw new Failure(AVQFR_NOT_AUTHORIZED);
		}
		switch (command) {
			case 18:
				in.u8();
				label = in.bytes(in.u8());
				return new byte[0];
			case 50: {
				byte[] newPin = in.bytes(in.u8());
				if (newPin.length < PIN_MIN_LENGTH) {
					throw new Failure(AVQFR_BAD_PARAM);
				}
				pin = newPin;
				return new byte[0];
			}
			case 74: {
				byte[] data = in.rest();
				if (data.length % 133 != 0) {
					throw new Failure(AVQFR_BAD_PARAM);
				}
				keySet = data;
				return new byte[0];
			}
			case 81:
				signData = new ByteArrayOutputStream();
				return new byte[0];
			case 82:
				if (signData == null) {
					throw new Failure(AVQFR_BAD_TRANSACTION);
				}
				signData.writeBytes(in.blob());
				return new byte[0];
			case 83: {
				if (signData == null) {
					throw new Failure(AVQFR_BAD_TRANSACTION);
				}
				byte[] sign = keys.sign(signData.toByteArray());
				signData = null;
				return Writer.concat(Writer.blob(sign), Writer.le(++signCounter, 4));
			}
			case 84:
				return Writer.le(signCounter, 4);
			case 97:
			case 98:
				checkShift();
				cheque = Writer.concat(command == 97 ? new byte[0] : cheque, in.blob());
				return new byte[0];
			case 99:
				return chequeTotals(in.blob());
			case 101:
				return Writer.blob(lastChequeId);
			case 103:
			case 126:
				checkShift();
				return Writer.blob(shiftReport());
			case 100:
				return Writer.concat(Writer.le(nextChequeNumber, 4), Writer.le(nextReportNumber, 2));
			case 102:
				return new byte[]{(byte) (shiftOpened ? 1 : 0)};
			case 104:
				return openShift(in);
			case 105:
			case 127:
				return closeShift(in.blob());
			case 106:
				return Writer.concat(Writer.le(queue.size(), 2), Writer.le(MAX_BLOCKS, 2), Writer.le(documentsCount(), 2));
			case 107:
				return Writer.blob(block(in.u16()).body);
			case 108: {
				Entry entry = block(in.u16());
				return Writer.concat(Writer.blob(entry.sign), Writer.blob(entry.id), Writer.le(entry.counter, 4));
			}
			case 109:
				return Writer.le(block(in.u16()).body.length, 2);
			case 110:
				return remove(in.blob(), in.blob());
			case 112:
				return currencies();
			case 113:
				return Writer.blob(Writer.le(amount(in.blob())[0], 6));
			case 114:
				return Writer.blob(Writer.le(amount(in.blob())[1], 6));
			case 125:
				return Writer.blob(Writer.le(amount(in.blob())[2], 6));
			case 115: {
				Rate rate = rates.get(new String(in.blob()));
				if (rate == null) {
					throw new Failure(AVQFR_BAD_PARAM);
				}
				return Writer.concat(Writer.le(rate.units, 4), new byte[]{(byte) rate.scale}, Writer.le(rate.value, 4));
			}
			case 116:
				checkShift();
				corrections += Reader.le(in.blob(), 0, 6);
				return new byte[0];
			case 117:
				return cancellation(in);
			case 118:
				return generateTimeSync();
			case 119:
				return acceptTimeSync(in.blob(), in.blob());
			case 120: {
				Entry entry = block(in.u16());
				int size = in.u16();
				int offset = in.u16();
				return Writer.blob(chunk(entry, offset, size));
			}
			case 121: {
				Entry entry = block(in.u16());
				return new byte[]{(byte) entry.type, (byte) entry.sub};
			}
			case 122:
				return Writer.concat(Writer.le(documentsCount(), 4), Writer.le(queue.size(), 4), Writer.le(MAX_BLOCKS, 4));
			case 123: {
				Entry entry = document(in.u32());
				return Writer.concat(new byte[]{(byte) entry.type, (byte) entry.sub}, Writer.le(entry.body.length, 4),
						Writer.blob(entry.date), Writer.blob(entry.sign), Writer.blob(entry.id), Writer.le(entry.counter, 4));
			}
			case 124: {
				Entry entry = document(in.u32());
				int offset = (int) in.u32();
				int size = in.u16();
				return Writer.blob(chunk(entry, offset, size));
			}
			case 129:
			case 132:
				checkQFileCommand(command == 132);
				return beginTransaction(in);
			case 130:
			case 133:
				checkQFileCommand(command == 133);
				if (transaction == null) {
					throw new Failure(AVQFR_BAD_TRANSACTION);
				}
				transaction.data.writeBytes(in.blob());
				return new byte[0];
			case 131:
			case 135:
				checkQFileCommand(command == 135);
				return releaseTransaction();
			case 134:
				return writeState(in.blob());
			case 136:
				return Writer.blob(cashDeskState);
			case 137:
				return cleanLeadingStateBlocks();
			case 161:
				return new byte[0];
			case 166:
				if (session.role != 1) {
					throw new Failure(AVQFR_NOT_AUTHORIZED);
				}
				bootloader = new SoftTokenBootloader(this);
				return new byte[0];
			default:
				throw new Failure(AVQFR_BAD_COMMAND);
		}
	}

	/**
	 * {@code len | value}, the value least significant byte first; numbers are 4 bytes.
	 */
	private byte[] attribute(int id) throws Failure {
		switch (id) {
			case 0:
				return Writer.concat(new byte[]{(byte) label.length}, label);
			case 7:
				return Writer.concat(new byte[]{4}, Writer.le(patch, 2), new byte[]{(byte) minor, (byte) major});
			case 15:
				return Writer.concat(new byte[]{4}, Writer.le(MAX_DOCUMENT_SIZE, 4));
			case 33:
				return Writer.concat(new byte[]{4}, Writer.le(PUK_MIN_LENGTH, 4));
			case 34:
				return Writer.concat(new byte[]{4}, Writer.le(PIN_MIN_LENGTH, 4));
			default:
				throw new Failure(AVQFR_BAD_PARAM);
		}
	}

	/**
	 * {@code blob(date) | unp[4] | cashRegisterId[8] | blob(rates)}, each rate
	 * {@code currency[3] | units[4] | scale[1] | value[4]}.
	 */
	private byte[] openShift(Reader in) throws Failure {
		if (shiftOpened) {
			throw new Failure(AVQFR_SHIFT_ALREADY_OPEN);
		}
		in.blob();
		in.u32();
		in.bytes(8);
		Reader list = new Reader(in.blob());
		rates.clear();
		amounts.clear();
		while (list.available() > 0) {
			String currency = new String(list.bytes(3));
			Rate rate = new Rate();
			rate.units = list.u32();
			rate.scale = list.u8();
			rate.value = list.u32();
			rates.put(currency, rate);
			amounts.put(currency, new long[3]);
		}
		corrections = 0;
		shiftOpened = true;
		return new byte[0];
	}

	/**
	 * Old cheque API: header (97) and body (98) are kept as given; the totals (99) end with
	 * {@code currency[3] | sum[6]}, which goes to the cash in and the balance of the shift. The
	 * cheque becomes a plain signed document and the answer is its id.
	 */
	private byte[] chequeTotals(byte[] totals) throws Failure {
		checkShift();
		if (cheque == null || totals.length < 9) {
			throw new Failure(AVQFR_BAD_TRANSACTION);
		}
		long[] amount = amount(Arrays.copyOfRange(totals, totals.length - 9, totals.length - 6));
		long sum = Reader.le(totals, totals.length - 6, 6);
		Entry entry = new Entry();
		entry.type = DOCUMENT;
		entry.body = Writer.concat(cheque, totals);
		cheque = null;
		store(entry);
		amount[0] += sum;
		amount[1] += sum;
		lastChequeId = entry.id;
		nextChequeNumber++;
		return Writer.blob(entry.id);
	}

	/**
	 * Report number, then cash in, balance and outcome of each currency, then the corrections.
	 */
	private byte[] shiftReport() {
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		report.writeBytes(Writer.le(nextReportNumber, 2));
		for (Map.Entry<String, long[]> amount : amounts.entrySet()) {
			report.writeBytes(amount.getKey().getBytes());
			for (long value : amount.getValue()) {
				report.writeBytes(Writer.le(value, 6));
			}
		}
		report.writeBytes(Writer.le(corrections, 6));
		return report.toByteArray();
	}

	/**
	 * Ends the shift with a Z-report (a plain signed document) and answers its id.
	 */
	private byte[] closeShift(byte[] date) throws Failure {
		checkShift();
		Entry entry = new Entry();
		entry.type = DOCUMENT;
		entry.date = date;
		entry.body = shiftReport();
		store(entry);
		nextReportNumber++;
		shiftOpened = false;
		return Writer.blob(entry.id);
	}

	private void checkShift() throws Failure {
		if (!shiftOpened) {
			throw new Failure(AVQFR_BAD_TRANSACTION);
		}
	}

	/**
	 * {@code blob(currency) | blob(value[6]) | correctionsCount[4] | blob(correctionsSum)}: moves the
	 * value from the shift balance to the outcome, which may not leave the balance negative.
	 */
	private byte[] cancellation(Reader in) throws Failure {
		checkShift();
		long[] amount = amount(in.blob());
		long value = Reader.le(in.blob(), 0, 6);
		in.u32();
		corrections += Reader.le(in.blob(), 0, 6);
		if (amount[1] < value) {
			throw new Failure(AVQFR_NEGATIVE_SHIFT_BALANCE);
		}
		amount[1] -= value;
		amount[2] += value;
		return new byte[0];
	}

	/**
	 * Cash in, balance and outcome of a currency of the shift.
	 */
	private long[] amount(byte[] currency) throws Failure {
		long[] amount = amounts.get(new String(currency));
		if (amount == null) {
			throw new Failure(AVQFR_BAD_PARAM);
		}
		return amount;
	}

	private byte[] currencies() {
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		for (String currency : rates.keySet()) {
			list.writeBytes(currency.getBytes());
			list.write(0);
		}
		return Writer.blob(list.toByteArray());
	}

	/**
	 * The request is {@code serial | time[8] (ms, the token clock)}, signed by the token.
	 */
	private byte[] generateTimeSync() {
		timeSyncRequest = Writer.concat(serial.getBytes(), Writer.le(System.currentTimeMillis() + clockOffset, 8));
		return Writer.concat(Writer.blob(timeSyncRequest), Writer.blob(keys.sign(timeSyncRequest)));
	}

	/**
	 * The server's answer is the pending request followed by the server time[8]; the token clock
	 * takes that time.
	 */
	private byte[] acceptTimeSync(byte[] sign, byte[] document) throws Failure {
		if (timeSyncRequest == null || sign.length == 0 || document.length != timeSyncRequest.length + 8
				|| !Arrays.equals(Arrays.copyOf(document, timeSyncRequest.length), timeSyncRequest)) {
			throw new Failure(AVQFR_BAD_TICKET);
		}
		clockOffset = Reader.le(document, timeSyncRequest.length, 8) - System.currentTimeMillis();
		timeSyncRequest = null;
		return new byte[0];
	}

	private void checkQFileCommand(boolean v2) throws Failure {
		if (v2 != (minor == 19)) {
			throw new Failure(AVQFR_BAD_COMMAND);
		}
	}

	/**
	 * {@code type | chequeNumber[4] | reportNumber[2] | blob(date) | 00 00}.
	 */
	private byte[] beginTransaction(Reader in) throws Failure {
		transaction = new Entry();
		transaction.type = QFILE;
		transaction.sub = in.u8();
		transaction.chequeNumber = in.u32();
		transaction.reportNumber = in.u16();
		transaction.date = in.blob();
		return new byte[0];
	}

	private byte[] releaseTransaction() throws Failure {
		Entry entry = transaction;
		transaction = null;
		if (entry == null) {
			throw new Failure(AVQFR_BAD_TRANSACTION);
		}
		entry.body = entry.data.toByteArray();
		if (entry.body.length > MAX_DOCUMENT_SIZE) {
			throw new Failure(AVQFR_BAD_PARAM);
		}
		store(entry);
		if (entry.chequeNumber > 0) {
			nextChequeNumber = entry.chequeNumber + 1;
		}
		if (entry.reportNumber > 0) {
			nextReportNumber = entry.reportNumber + 1;
		}
		return Writer.blob(entry.id);
	}

	/**
	 * Gives the document its id, counter and the token's signature, and queues it.
	 */
	private void store(Entry entry) throws Failure {
		if (queue.size() >= MAX_BLOCKS) {
			throw new Failure(AVQFR_QUEUE_FULL);
		}
		entry.id = Writer.le(nextDocumentId++, 8);
		entry.counter = ++documentCounter;
		entry.sign = keys.sign(Writer.concat(entry.id, entry.date, entry.body));
		queue.add(entry);
	}

	/**
	 * A run of state chunks (134 after 134) makes one state; each chunk takes a service block.
	 */
	private byte[] writeState(byte[] chunk) throws Failure {
		if (queue.size() >= MAX_BLOCKS) {
			throw new Failure(AVQFR_QUEUE_FULL);
		}
		cashDeskState = lastCommand == 134 ? Writer.concat(cashDeskState, chunk) : chunk;
		Entry entry = new Entry();
		entry.type = SERVICE;
		entry.body = chunk;
		queue.add(entry);
		return new byte[0];
	}

	private byte[] cleanLeadingStateBlocks() {
		int count = 0;
		while (!queue.isEmpty() && queue.get(0).type == SERVICE) {
			queue.remove(0);
			count++;
		}
		return Writer.le(count, 2);
	}

	/**
	 * A ticket removes the oldest document when its request is that document's id.
	 */
	private byte[] remove(byte[] sign, byte[] request) throws Failure {
		for (Iterator<Entry> it = queue.iterator(); it.hasNext(); ) {
			Entry entry = it.next();
			if (entry.type != SERVICE) {
				if (sign.length == 0 || !Arrays.equals(entry.id, request)) {
					throw new Failure(AVQFR_BAD_TICKET);
				}
				it.remove();
				return new byte[0];
			}
		}
		throw new Failure(AVQFR_NO_DATA);
	}

	private int documentsCount() {
		int count = 0;
		for (Entry entry : queue) {
			if (entry.type != SERVICE) {
				count++;
			}
		}
		return count;
	}

	private static byte[] chunk(Entry entry, int offset, int size) throws Failure {
		if (offset + size > entry.body.length) {
			throw new Failure(AVQFR_BAD_PARAM);
		}
		return Arrays.copyOfRange(entry.body, offset, offset + size);
	}

	private Entry block(int index) throws Failure {
		if (index >= queue.size()) {
			throw new Failure(AVQFR_NO_DATA);
		}
		return queue.get(index);
	}

	private Entry document(long index) throws Failure {
		long i = index;
		for (Entry entry : queue) {
			if (entry.type != SERVICE && i-- == 0) {
				return entry;
			}
		}
		throw new Failure(AVQFR_NO_DATA);
	}

	/**
	 * Little-endian fields of a request.
	 */
	private static final class Reader {
		private final byte[] data;
		private int pos;

		Reader(byte[] data) {
			this.data = data;
		}

		static long le(byte[] b, int off, int len) {
			long v = 0;
			for (int i = len - 1; i >= 0; i--) {
				v = (v << 8) | (b[off + i] & 0xFF);
			}
			return v;
		}

		int available() {
			return data.length - pos;
		}

		byte[] bytes(int len) {
			if (len > available()) {
				throw new IllegalArgumentException("Request too short");
			}
			byte[] b = Arrays.copyOfRange(data, pos, pos + len);
			pos += len;
			return b;
		}

		int u8() {
			return (int) le(bytes(1), 0, 1);
		}

		int u16() {
			return (int) le(bytes(2), 0, 2);
		}

		long u32() {
			return le(bytes(4), 0, 4);
		}

		byte[] blob() {
			return bytes(u16());
		}

		byte[] rest() {
			return bytes(available());
		}
	}

	/**
	 * Little-endian fields of an answer.
	 */
	private static final class Writer {
		static byte[] le(long v, int len) {
			byte[] b = new byte[len];
			for (int i = 0; i < len; i++) {
				b[i] = (byte) (v >>> (8 * i));
			}
			return b;
		}

		static byte[] blob(byte[] data) {
			return concat(le(data.length, 2), data);
		}

		static byte[] concat(byte[]... parts) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] part : parts) {
				out.writeBytes(part);
			}
			return out.toByteArray();
		}
	}

}
