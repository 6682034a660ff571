/*
 * Keeps the personal store index as a list of entries, each stored as one UTF-8 line of
 * comma-separated key=value pairs. load appends one StoreEntry per non-empty line, parsed by
 * StoreEntry.parse, which requires non-blank prov and label values and resolves the certificate
 * file named by cert_name. save creates the directory and file if needed, then rewrites every
 * entry through toEncodedString. escape and parse mirror each other, so commas, equals signs and
 * backslashes in values survive a save and a load.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.ByteArrayUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PersonalStoreIndex {

	private static final String INDEX_ENCODING = "UTF-8";
	private List<StoreEntry> entries = new ArrayList<StoreEntry>();

	/**
	 * Names a certificate by the hex form of the 20-byte SHA-1 digest of its DER encoding, so the
	 * same certificate always gets the same name.
	 */
	public static String generateCertName(X509Certificate cert) throws NoSuchAlgorithmException, 
		InvalidAlgorithmParameterException, CertificateEncodingException 
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(cert.getEncoded());
		byte[] digest = md.digest();
		return ByteArrayUtil.toHexString(digest);
	}

	/**
	 * Appends to the entries already held instead of replacing them, so loading twice into one
	 * index duplicates every entry; a missing file leaves the list unchanged.
	 */
	public synchronized void load(File indexFile) throws IOException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".load(" + indexFile + ")");
		}
		if (! indexFile.exists()) {
			if (Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".load(): index file does not exist");
			}
			return;
		}
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".load(): index file exists, reading");	
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), INDEX_ENCODING));
		try {
			String line;
			int lines = 0;
			while ((line = br.readLine()) != null) {
				// Empty lines are counted too, so the line numbers in parse errors match the file.
				lines ++;
				if (line.length() > 0) {
					if (Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".load(): parse index entry line: " + line);
					}
					// A parse error propagates as an IOException, and the entries from earlier
					// lines stay added.
					entries.add(StoreEntry.parse(line, lines));
				}
			}
			if (Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".load(): read lines " + lines);
			}
		} finally {
			br.close();
		}
	}

	public static File getIndexFile() {
		File myDir = Utils.getAvPKIDir("MY");
		return new File(myDir, "indexfile");
	}

	/**
	 * Truncates and rewrites the file with one entry per line, each ending in "\n", after creating
	 * the parent directory and an empty file if they are missing.
	 */
	public synchronized void save(File indexFile) throws IOException {
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".save(" + indexFile + ")");
		}
		File myDir = indexFile.getAbsoluteFile().getParentFile();
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".save(): checking directory: " + myDir);
		}
		if (! myDir.exists()) {
			if (myDir.mkdirs()) {
				if (Util.isDebugUniversal()) {
					Util.logUni(getClass().getName() + ".save(): directory created");
				}
			} else {
				throw new IOException("Could not create personal store directory: " + myDir.getAbsolutePath());
			}
		}
		if (! indexFile.exists()) {
			if (indexFile.createNewFile()) {
				if (Util.isDebugUniversal()) {
					Util.logUni(getClass().getName() + ".save(): index file created");
				}
			} else {
				throw new IOException("Could not create personal store index file: " + indexFile.getAbsolutePath());
			}
		}
		// Rejects a directory at the index path, which the exists checks above would otherwise
		// accept.
		if (! indexFile.isFile()) {
			throw new IOException("Personal store index file could not be a directory");
		}
		if (Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".save(): writing index data, entries count: " + entries.size());
		}
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(indexFile), INDEX_ENCODING);
		try {
			for (StoreEntry entry : entries) {
				String encodedString = entry.toEncodedString();
				if (Util.isDebugUniversal()) {
					Util.logUni(getClass().getName() + ".save(): encoded entry: " + encodedString);
				}
				osw.write(encodedString);
				osw.write("\n");
			}
		} finally {
			osw.close();
		}
	}
	
	/**
	 * Returns the live list, so whatever callers add or remove is exactly what the next save
	 * writes.
	 */
	public List<StoreEntry> getEntries() {
		return entries;
	}

	public static class StoreEntry {

		private static final char ESCAPE_SYMBOL = '\\';
		private static final char EQ_DELIMITER = '=';
		private static final char COMMA_DELIMITER = ',';
		/**
		 * LinkedHashMap keeps the pairs in the order first read or set, which is the order
		 * toEncodedString writes them back; a repeated key replaces the value but keeps its first
		 * position.
		 */
		private HashMap<String, String> entries = new LinkedHashMap<String, String>();
		private File certFile;

		/**
		 * Collects characters into token until an unescaped '=' turns the token into the key, or a
		 * ',' or the end of the line stores the pair. For example, prov=A,label=x\,y yields prov=A
		 * and label=x,y. A pair without a key, a bad escape or a second '=' throws; the reported
		 * position is one past the offending character.
		 */
		public static StoreEntry parse(String line, int lineNumber) throws PersonalStoreIndexParsingException {
			StoreEntry entry = new StoreEntry();
			int i = 0;
			String key = "";
			String token = "";
			while (i < line.length()) {
				char c = line.charAt(i ++);
				switch(c) {
					case ESCAPE_SYMBOL: {
						// an escape symbol must be followed by the escaped character
						if (i >= line.length()) {
							throw new PersonalStoreIndexParsingException("Unexpected end of index line " + lineNumber);
						}
						char cc = line.charAt(i ++);
						if (cc == ESCAPE_SYMBOL || cc == EQ_DELIMITER || cc == COMMA_DELIMITER) {
							token += cc;
						} else {
							throw new PersonalStoreIndexParsingException(
								"Unexpected escaped character '" + cc + "' at line " + lineNumber 
								+ ", position " + i + ". Characters that may be escaped: " 
								+ COMMA_DELIMITER + EQ_DELIMITER + ESCAPE_SYMBOL);
						}
					} break;
					case EQ_DELIMITER: {
						// Rejects a second unescaped '=' in one pair, as in a=b=c, because key is
						// already set.
						if (key.length() != 0) {
							throw new PersonalStoreIndexParsingException("Unexpected entry key delimiter at line " + lineNumber + ", position " + i);
						} else {
							key = token;
							token = "";
						}
					} break;
					case COMMA_DELIMITER: {
						putEntry(entry, key, token, lineNumber, i);
						token = "";
						key = "";
					} break;
					default: {
						token += c;
					}
				}
			}
			
			// The last pair has no trailing comma, so it is stored here; a line ending in a comma
			// therefore fails with an empty key.
			putEntry(entry, key, token, lineNumber, i);
			entry.validate();
			
			String certName = entry.getCertName();
			// A blank or missing cert_name leaves certFile null, so isCertExists reports false.
			if (certName != null && certName.trim().length() > 0) {
				entry.setCertFile(new File(Utils.getAvPKIDir("MY/certs"), certName));
			}
			
			return entry;
		}

		private static void putEntry(StoreEntry entry, String key, String token, int lineNumber, int i)
				throws PersonalStoreIndexParsingException {
			if (key.length() == 0) {
				throw new PersonalStoreIndexParsingException("Unexpected empty entry key at line " + lineNumber + ", position " + i);
			}
			entry.entries.put(key, token);
		}

		private void setCertFile(File file) {
			this.certFile = file;
		}
		
		private void validate() throws PersonalStoreIndexParsingException {
			String providerType = getProviderType();
			if (providerType == null || providerType.trim().length() == 0) {
				throw new PersonalStoreIndexParsingException("'prov' entry does not exist or empty");
			}
			String label = getLabel();
			if (label == null || label.trim().length() == 0) {
				throw new PersonalStoreIndexParsingException("'label' entry does not exist or empty");
			}
		}

		public String getProviderType() {
			return entries.get("prov");
		}

		public void setProviderType(String providerType) {
			entries.put("prov", providerType);
		}
		
		public String getLabel() {
			return entries.get("label");
		}

		public void setLabel(String label) {
			entries.put("label", label);
		}

		public String getCertName() {
			return entries.get("cert_name");
		}

		/**
		 * Resolves the file under MY/certs straight away, even for a blank name, unlike parse.
		 */
		public void setCertName(String certName) {
			setCertFile(new File(Utils.getAvPKIDir("MY/certs"), certName));
			entries.put("cert_name", certName);
		}

		public String getDeviceSerial() {
			return entries.get("device_serial");
		}

		public void setDeviceSerial(String deviceSerial) {
			entries.put("device_serial", deviceSerial);
		}

		public HashMap<String, String> getEntries() {
			return entries;
		}

		public File getCertFile() {
			return certFile;
		}
		
		public boolean isCertExists() {
			return certFile != null && certFile.exists() && certFile.isFile();
		}

		/**
		 * Joins key=value pairs with commas and drops the final comma; an empty map gives an empty
		 * string.
		 */
		public String toEncodedString() {
			StringBuilder sb = new StringBuilder();
			for (String key : entries.keySet()) {
				sb.append(escape(key));
				sb.append(EQ_DELIMITER);
				sb.append(escape(entries.get(key)));
				sb.append(COMMA_DELIMITER);
			}
			if (entries.size() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			return sb.toString();
		}

		/**
		 * Backslashes must be doubled first, because doing it later would double the backslashes
		 * added for ',' and '='. For example, a,b=c\d becomes a\,b\=c\\d, which parse reads back
		 * unchanged. In the regex patterns, four source backslashes stand for one literal
		 * backslash.
		 */
		private Object escape(String key) {
			key = key.replaceAll("\\\\", "\\\\\\\\");
			key = key.replaceAll(",", "\\\\,");
			key = key.replaceAll("=", "\\\\=");
			return key;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("StoreEntry [entries=").append(entries).append("]");
			return builder.toString();
		}

	}
}
