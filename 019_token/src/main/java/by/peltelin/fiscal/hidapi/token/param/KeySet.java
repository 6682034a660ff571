/*
 * Splits a byte array of fixed-size server public key records into Record objects, each holding a
 * key id, raw public key, certificate serial number and two validity timestamps. Callers go
 * through from, whose constructor leaves the list empty on null or empty input and otherwise runs
 * init. init slices each record field by field and passes the pieces to Record.from, which trims
 * the serial to its stated length and wraps each 14-byte timestamp in Date for later conversion or
 * display.
 */
package by.peltelin.fiscal.hidapi.token.param;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Набор открытых ключей сервера.
 * 
 */
public class KeySet {
	private static final String INVALID_ARRAY_SIZE = "Неверный размер (%d байт) набора записей открытых ключей сервера";
	private static final String PARSE_RECORD_ERROR = "Разбор структуры записи (%d из %d) набора открытых ключей сервера прерван с ошибкой: %s";

	private static final int AVQ_PUB_KEY_ID_SIZE = 20;
	private static final int AVQ_RAW_PUB_KEY_SIZE = 64;
	private static final int AVQ_CERT_SN_SIZE = 1;
	private static final int AVQ_CERT_SN_MAX_SIZE = 20;
	private static final int AVQ_CERT_TIME_SIZE = 14;
	
	private List<Record> keys = new ArrayList<Record>();

	private KeySet() {}

	public static KeySet from(byte[] array) throws IOException {
		return new KeySet(array);
	}

	public Collection<Record> getKeys() {
		// Read-only view of the live list, so callers can read records but cannot add or remove
		// them.
		return Collections.unmodifiableCollection(keys);
	}

	private KeySet(byte[] array) throws IOException {
		if (null == array || 0 == array.length) {
		} else {
			init(array);
		}
	}

	/**
	 * Each record is 20 + 64 + 1 + 20 + 14 + 14 = 133 bytes; init rejects arrays whose length is
	 * not a multiple of this, so a 266-byte array yields two records.
	 */
	private static final int RECORD_SIZE = AVQ_PUB_KEY_ID_SIZE + AVQ_RAW_PUB_KEY_SIZE + AVQ_CERT_SN_SIZE
			+ AVQ_CERT_SN_MAX_SIZE + AVQ_CERT_TIME_SIZE + AVQ_CERT_TIME_SIZE;

	private void init(byte[] array) throws IOException {
		if (array.length % RECORD_SIZE != 0) {
			throw new IllegalArgumentException(String.format(INVALID_ARRAY_SIZE, array.length));
		}

		byte[] keyId, pubKey, certSnSizeValue, certSn, notBefore, notAfter;
		int offset = 0;
		int size = 0;

		for (int i = 0, count = array.length / RECORD_SIZE; i < count; i++) {
			keyId = pubKey = certSnSizeValue = certSn = notBefore = notAfter = null;
			// offset grows by the previous field's size before each copy: the first record's
			// fields start at 0, 20, 84, 85, 105 and 119, and adding the last size of 14 starts
			// the next record at 133.
			offset += size;
			size = AVQ_PUB_KEY_ID_SIZE;
			System.arraycopy(array, offset, keyId = new byte[size], 0, size);
			offset += size;
			size = AVQ_RAW_PUB_KEY_SIZE;
			System.arraycopy(array, offset, pubKey = new byte[size], 0, size);
			offset += size;
			size = AVQ_CERT_SN_SIZE;
			System.arraycopy(array, offset, certSnSizeValue = new byte[size], 0, size);
			offset += size;
			size = AVQ_CERT_SN_MAX_SIZE;
			System.arraycopy(array, offset, certSn = new byte[size], 0, size);
			offset += size;
			size = AVQ_CERT_TIME_SIZE;
			System.arraycopy(array, offset, notBefore = new byte[size], 0, size);
			offset += size;
			size = AVQ_CERT_TIME_SIZE;
			System.arraycopy(array, offset, notAfter = new byte[size], 0, size);
			try {
				keys.add(Record.from(keyId, pubKey, certSnSizeValue, certSn, notBefore, notAfter));
			} catch (Exception e) {
				// Failures from Record.from are rethrown as IllegalStateException carrying the
				// 1-based record number and the total record count.
				throw new IllegalStateException(String.format(PARSE_RECORD_ERROR, i + 1, count, e.getMessage()), e);
			}
		}
	}

	public static class Record {
		private final byte[] keyId;
		private final byte[] pubKey;
		private final byte[] certSn;
		private final Date notBefore;
		private final Date notAfter;

		private Record(byte[] keyId, byte[] pubKey, byte[] certSn, Date notBefore, Date notAfter) {
			this.keyId = keyId;
			this.pubKey = pubKey;
			this.certSn = certSn;
			this.notBefore = notBefore;
			this.notAfter = notAfter;
		}

		/**
		 * @return the keyId
		 */
		public byte[] getKeyId() {
			return keyId;
		}

		/**
		 * @return the pubKey
		 */
		public byte[] getPubKey() {
			return pubKey;
		}

		/**
		 * @return the certSn
		 */
		public byte[] getCertSn() {
			return certSn;
		}

		/**
		 * @return the notBefore
		 */
		public Date getNotBefore() {
			return notBefore;
		}

		/**
		 * @return the notAfter
		 */
		public Date getNotAfter() {
			return notAfter;
		}

		static Record from(byte[] keyId, byte[] pubKey, byte[] certSnSizeValue, byte[] certSn, byte[] notBefore, byte[] notAfter) throws IOException {
			// The length byte is signed: 5 keeps the first 5 of the 20 serial bytes, a value above
			// 20 makes the copy throw, and 0x80 or more is negative and fails the allocation.
			byte[] realCertSn = new byte[certSnSizeValue[0]];
			System.arraycopy(certSn, 0, realCertSn, 0, realCertSn.length);
			// Date.from only splits the bytes without checking them, so bad digits surface later
			// in toDate, not here.
			Date dateNotBefore = Date.from(notBefore);
			Date dateNotAfter = Date.from(notAfter);
			return new Record(keyId, pubKey, realCertSn, dateNotBefore, dateNotAfter);
		}

		/**
		 * Дата из 14 байт ASCII (ГГГГММДДччммсс).
		 *
		 */
		public static class Date {
			final byte[] year;
			final byte[] month;
			final byte[] day;
			final byte[] hour;
			final byte[] minute;
			final byte[] second;

			private Date(byte[] year, byte[] month, byte[] day, byte[] hour, byte[] minute, byte[] second) {
				this.year = year;
				this.month = month;
				this.day = day;
				this.hour = hour;
				this.minute = minute;
				this.second = second;
			}

			public byte[] getYear() {
				return year;
			}

			public byte[] getMonth() {
				return month;
			}

			public byte[] getDay() {
				return day;
			}

			public byte[] getHour() {
				return hour;
			}

			public byte[] getMinute() {
				return minute;
			}

			public byte[] getSecond() {
				return second;
			}

			public java.util.Date toDate() {
				// Each field is parsed as decimal text, and month is lowered by one because
				// GregorianCalendar counts months from 0; non-digit bytes throw
				// NumberFormatException, and the default time zone applies.
				return new GregorianCalendar(toInt(year), toInt(month) - 1, toInt(day), toInt(hour), toInt(minute), toInt(second)).getTime();
			}

			static Date from(byte[] array) {
				// Positions are fixed, so an array shorter than 14 bytes throws
				// ArrayIndexOutOfBoundsException; init always passes exactly 14.
				byte[] year = new byte[] { array[0], array[1], array[2], array[3] };
				byte[] month = new byte[] { array[4], array[5] };
				byte[] day = new byte[] { array[6], array[7] };
				byte[] hour = new byte[] { array[8], array[9] };
				byte[] minute = new byte[] { array[10], array[11] };
				byte[] second = new byte[] { array[12], array[13] };
				return new Date(year, month, day, hour, minute, second);
			}

			@Override
			public String toString() {
				// Copies the bytes as characters without parsing them, so it still works when
				// toDate would throw.
				StringBuilder sb = new StringBuilder();
				append(year, sb);
				sb.append("-");
				append(month, sb);
				sb.append("-");
				append(day, sb);
				sb.append(" ");
				append(hour, sb);
				sb.append(":");
				append(minute, sb);
				sb.append(":");
				append(second, sb);
				return sb.toString();
			}

			private int toInt(byte[] array) {
				return Integer.parseInt(append(array, new StringBuilder()).toString());
			}

			private StringBuilder append(byte[] array, StringBuilder sb) {
				for (byte b : array) {
					// A negative byte widens to a char in the U+FF80 to U+FFFF range rather than
					// to its unsigned value.
					sb.append((char) b);
				}
				return sb;
			}
		}
	}
}
