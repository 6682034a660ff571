/*
 * Runs a PKCS#11 dual-function operation as a JCE cipher: in encrypt mode each chunk goes through
 * C_DigestEncryptUpdate and in decrypt mode through C_DecryptDigestUpdate, so one token call both
 * ciphers the data and feeds a digest. Initialization accepts only a SharedSessionParameterSpec,
 * which either names an existing session to join or receives the id of the session obtained here,
 * so the spec carries that id to other code sharing the session. Init must succeed before any
 * update. doFinal is one more update followed by releasing the session, clearing the init flag and
 * dropping the buffers. With PKCS5Padding set, update input is trimmed to whole blocks and, when
 * decrypting, tail bytes of the output are held back, both sized from engineGetBlockSize.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.CipherAbstr;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.CipherParameterOID;
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import sun.security.util.Debug;

public class CipherDigestDual extends CipherAbstr implements PKCS11Constants, PeltelinExtensions {
	/**
	 * Separate debug channel named avp11data; when it is enabled, update input and output bytes
	 * are logged as hex.
	 */
	private static final sun.security.util.Debug dataDebug = sun.security.util.Debug.getInstance("avp11data");
	/**
	 * Number of blocks of decrypted output held back while padding is enabled in decrypt mode;
	 * with block size b, up to 2*b bytes are withheld.
	 */
	private static final int PAD_DATA_BLOCKS_NUMBER = 2;
	/**
	 * Set only by engineSetPadding: true for PKCS5Padding, false for null or NoPadding.
	 */
	private boolean paddingEnabled;
	/**
	 * Holds one of Cipher.ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE after
	 * initOperationMode; only the first two get past doUpdateInner.
	 */
	private int opMode;
	/**
	 * Input bytes past the last whole block, carried into the next update when padding is on; kept
	 * as a private copy.
	 */
	private byte[] extraDataBuffered;
	/**
	 * Decrypted bytes withheld from earlier output in padded decrypt mode and prepended to the
	 * next output.
	 */
	private byte[] padDataBuffered;
	/**
	 * Set to true only at the end of a fully successful engineInit; doFinal clears it.
	 */
	private boolean operationInitialized;

	private boolean isOperationInitialized() {
		return operationInitialized;
	}

	private void setOperationInitialized(boolean operationInitialized) {
		this.operationInitialized = operationInitialized;
	}

	/**
	 * Throws IllegalStateException rather than the declared PKCS11Exception; doUpdateInner calls
	 * it first, so an update before init fails without a token call.
	 */
	protected void ensureInitialized() throws PKCS11Exception {
		if (!isOperationInitialized()) {
			throw new IllegalStateException("operation not initialized");
		}
	}

	private void setOperationMode(int opmode) {
		this.opMode = opmode;
	}

	private int getOperationMode() {
		return this.opMode;
	}

	private void setPaddingEnabled(boolean paddingEnabled) {
		this.paddingEnabled = paddingEnabled;
	}

	private boolean isPaddingEnabled() {
		return this.paddingEnabled;
	}

	/**
	 * Every mode string, null included, ends in UnsupportedOperationException after the optional
	 * log.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineMode(" + mode + ")");
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Null and "NoPadding" turn padding off and "PKCS5Padding" turns it on; matching is
	 * case-sensitive, so "pkcs5padding" throws NoSuchPaddingException.
	 */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineSetPadding(" + padding + ")");
		}
		boolean result = false;
		if(padding == null) {
			result = false;
		} else if(padding.equals("NoPadding")) {
			result = false;
		} else if(padding.equals("PKCS5Padding")) {
			result = true;
		} else {
			throw new NoSuchPaddingException("Unsupported padding algorithm.");
		}
		setPaddingEnabled(result);
	}

	/**
	 * Returns 0, which getExtraDataLength and getSignificantDataLength read as no block alignment,
	 * so with this value nothing is buffered and every byte passes straight through.
	 */
	@Override
	protected int engineGetBlockSize() {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetBlockSize()");
		}
		return 0;
	}

	/**
	 * Reports 0 for every length, so the array-filling update and doFinal forms rely on their own
	 * length check, not on this value.
	 */
	@Override
	protected int engineGetOutputSize(int length) {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetOutputSize(" + length + ")");
		}
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetIV()");
		}
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetParameters()");
		}
		return null;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetKeySize(" + Util.getClassName(key) + ")");
		}
		return 0;
	}

	/**
	 * Buffers are cleared and mode and key checked before the spec, so a bad spec still leaves the
	 * old buffers gone and a valid new mode stored. Each caught failure calls release() before
	 * propagating, and PKCS11Exception becomes ProviderException with the original as cause.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parameter, SecureRandom random)
	        throws InvalidKeyException, InvalidAlgorithmParameterException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");
		}
		try {
			cleanAnyBufferedData();
			initOperationMode(opmode);
			initSecretKey(key);

			// A null spec or any other spec type is rejected here, so the shorter engineInit
			// overloads fail unless their spec is a SharedSessionParameterSpec.
			if(!(parameter instanceof SharedSessionParameterSpec)) {
				if(Util.isDebug())
					Util.log("only shared session parameter supported, throwing error");
				throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
			}
			if(Util.isDebug())
				Util.log("using shared session");
			SharedSessionParameterSpec ssps = (SharedSessionParameterSpec) parameter;
			// Joining a given session: if it differs from the one held now, the old one is
			// released first, then the id is adopted and getSession() is called, which the log
			// describes as locking it.
			if(ssps.isSessionValid()) {
				if(Util.isDebug())
					Util.log("specified shared session id: " + ssps.getSessionId());
				if(sharedSessionId != ssps.getSessionId()) {
					if(Util.isDebug())
						Util.log("releasing previous shared session id: " + sharedSessionId);
					release();
				}
				sharedSessionId = ssps.getSessionId();
				if(Util.isDebug())
					Util.log("locking newly shared session");
				getSession();
			} else {
				// Clearing the id first makes getSession() obtain a new session, as the log
				// states; its id is then written back into the caller's spec so the same session
				// can be named elsewhere.
				sharedSessionId = 0;
				if(Util.isDebug())
					Util.log("creating new shared session");
				sharedSessionId = getSession().getSessionId();
				if(Util.isDebug())
					Util.log("created shared session id: " + sharedSessionId);
				ssps.setSessionId(sharedSessionId);
			}
			parameter = ssps.getInner();
		} catch(PKCS11Exception e) {
			release();
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		} catch(InvalidKeyException e) {
			release();
			throw e;
		} catch(InvalidAlgorithmParameterException e) {
			release();
			throw e;
		} catch(ProviderException e) {
			release();
			throw e;
		}
		setOperationInitialized(true);
	}

	/**
	 * The null spec always fails the SharedSessionParameterSpec check, so this overload ends by
	 * releasing, clearing the init flag and throwing ProviderException with that error as cause.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + Util.getClassName(random) + ")");
		}
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch(InvalidAlgorithmParameterException e) {
			release();
			setOperationInitialized(false);
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

	/**
	 * Extracts a CipherParameterOID spec and hands it to the spec overload; an extraction failure
	 * is rethrown as InvalidAlgorithmParameterException with its cause kept.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters parameter, SecureRandom random)
	        throws InvalidKeyException, InvalidAlgorithmParameterException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");
		}
		try {
			engineInit(opmode, key, parameter == null ? (AlgorithmParameterSpec) null
					: parameter.getParameterSpec(CipherParameterOID.class), random);
		} catch(InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}

	/**
	 * Wrap and unwrap modes are accepted here but doUpdateInner refuses them; any other value
	 * throws ProviderException, which engineInit catches and releases on.
	 */
	private void initOperationMode(int opmode) {
		int result = 0;
		if(opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE || opmode == Cipher.WRAP_MODE
		        || opmode == Cipher.UNWRAP_MODE)
			result = opmode;
		else
			throw new ProviderException("Invalid operation mode.");
		setOperationMode(result);
	}

	/**
	 * Only SecretKeyAbstr keys are accepted; only the key's virtual slot id is recorded, and the
	 * key object itself is not stored.
	 */
	protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
		if(key instanceof SecretKeyAbstr) {
			setVirtualSlotId(((SecretKeyAbstr) key).getVirtualSlotId());
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
	}

	protected boolean isEncryptMode() {
		return getOperationMode() == Cipher.ENCRYPT_MODE;
	}

	protected boolean isDecryptMode() {
		return getOperationMode() == Cipher.DECRYPT_MODE;
	}

	protected boolean isWrapMode() {
		return getOperationMode() == Cipher.WRAP_MODE;
	}

	protected boolean isUnwrapMode() {
		return getOperationMode() == Cipher.UNWRAP_MODE;
	}

	private byte[] getExtraDataBuffered() {
		return this.extraDataBuffered;
	}

	/**
	 * Stores a copy, or null, so later changes to the caller's array cannot alter the buffer;
	 * setPadDataBuffered does the same.
	 */
	private void setExtraDataBuffered(byte[] data) {
		this.extraDataBuffered = null;
		if(data != null)
			this.extraDataBuffered = data.clone();
	}

	private byte[] getPadDataBuffered() {
		return this.padDataBuffered;
	}

	private void setPadDataBuffered(byte[] data) {
		this.padDataBuffered = null;
		if(data != null)
			this.padDataBuffered = data.clone();
	}

	/**
	 * Empty input returns null with no token call. Otherwise the range is copied, buffered input
	 * is prepended and trimmed (padding only), the token update runs, and a decrypted tail is
	 * withheld (padding plus decrypt only). A ProviderException releases the session but leaves
	 * the init flag set.
	 */
	@Override
	protected byte[] engineUpdate(byte[] data, int offset, int length) {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}
		try {
			if(isZeroInput(data, offset, length)) {
				return null;
			}
			byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);
			byte[] data4Update = getData4Update(dataInput);
			if( dataDebug != null ) {
				Util.log( dataDebug, getClass().getName() + ".engineUpdate, input=" + ByteArrayUtil.toHexString( data4Update ) );
			}
			byte[] dataUpdateResult = doUpdateInner(data4Update);
			byte[] result = getData4Return(dataUpdateResult);
			if( dataDebug != null ) {
				Util.log( dataDebug, getClass().getName() + ".engineUpdate, output=" + ByteArrayUtil.toHexString( result ) );
			}
			return result;
		} catch(ProviderException e) {
			release();
			throw e;
		}
	}

	/**
	 * Runs the array-returning update and copies its result; a null result gives 0. Example: a
	 * 16-byte result at outOffset 4 needs outData.length of at least 20.
	 */
	@Override
	protected int engineUpdate(byte[] data, int offset, int length, byte[] outData, int outOffset)
	        throws ShortBufferException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ", outData, "
			        + outOffset + ")");
		}
		byte[] inputEnc = engineUpdate(data, offset, length);
		if(inputEnc == null)
			return 0;
		if(outOffset + inputEnc.length > outData.length) {
			throw new ShortBufferException("Output buffer is too short to hold encrypted data.");
		}
		System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);
		return inputEnc.length;
	}

	/**
	 * With padding on, the previous tail is prepended and a new tail split off; with block size 8,
	 * 4 buffered bytes plus 13 new give 17, of which 16 go to the token and 1 is kept.
	 */
	private byte[] getData4Update(byte[] dataInput) {
		byte[] result = null;
		if(isPaddingEnabled()) {
			byte[] extraDataBuffered = getExtraDataBuffered();
			byte[] data1 = ByteArrayUtil.concat(extraDataBuffered, dataInput);
			result = getIntegralDataAndBufferExtraData(data1);
		} else
			result = dataInput;
		return result;
	}

	/**
	 * Null input gives null and leaves the buffer untouched; otherwise the buffer is always
	 * replaced with whatever tail remains.
	 */
	private byte[] getIntegralDataAndBufferExtraData(byte[] data) {
		if(data == null)
			return null;
		byte[] result = null;
		int inputDataLength = data.length;
		int extraDataLength = getExtraDataLength(inputDataLength);
		byte[] dataIntegralBlocks = ByteArrayUtil.extractRange(data, 0, inputDataLength - extraDataLength);
		byte[] extraData = ByteArrayUtil.extractRange(data, 0 + (inputDataLength - extraDataLength), extraDataLength);
		result = dataIntegralBlocks;
		setExtraDataBuffered(extraData);
		return result;
	}

	/**
	 * Remainder of the length modulo the block size: 20 with block size 8 gives 20 - 8*2 = 4;
	 * block size 0 returns 0 before any division.
	 */
	private int getExtraDataLength(int inputDataLength) {
		int blockSize = engineGetBlockSize();
		if(blockSize == 0) {
			return 0;
		}
		int extraDataLength = inputDataLength - blockSize * (inputDataLength / blockSize);
		return extraDataLength;
	}

	/**
	 * A null token result passes through as null and does not touch the pad buffer.
	 */
	private byte[] getData4Return(byte[] dataUpdateResult) {
		byte[] result = null;
		if(dataUpdateResult == null)
			return null;
		if(isPaddingEnabled() && isDecryptMode()) {
			byte[] padDataBuffered = getPadDataBuffered();
			byte[] data1 = ByteArrayUtil.concat(padDataBuffered, dataUpdateResult);
			result = getSignificantDataAndBufferPadData(data1);
		} else
			result = dataUpdateResult;
		return result;
	}

	/**
	 * Everything except the trailing bytes chosen by getSignificantDataLength is returned; those
	 * trailing bytes replace the pad buffer.
	 */
	private byte[] getSignificantDataAndBufferPadData(byte[] data) {
		int significantDataLength = getSignificantDataLength(data);
		byte[] significantData = ByteArrayUtil.extractRange(data, 0, significantDataLength);
		byte[] padData = ByteArrayUtil.extractRange(data, significantDataLength);
		setPadDataBuffered(padData);
		return significantData;
	}

	/**
	 * Block size 8 gives a limit of 16, so 40 bytes yield 24 returned and 10 bytes yield 0
	 * returned with all 10 kept; block size 0 gives a limit of 0, so all bytes are returned.
	 */
	private int getSignificantDataLength(byte[] data) {
		if(data == null)
			return 0;
		int padDataMaxLength = engineGetBlockSize() * PAD_DATA_BLOCKS_NUMBER;
		int significantDataLength = padDataMaxLength < data.length ? data.length - padDataMaxLength : 0;
		return significantDataLength;
	}

	/**
	 * Uses the current session; wrap or unwrap mode throws ProviderException, and token errors are
	 * rewrapped as ProviderException with the cause kept.
	 */
	private byte[] doUpdateInner(byte[] data) {
		byte[] result = null;
		if(data == null)
			return result;
		try {
			ensureInitialized();
			if(isEncryptMode()) {
				result = getCryptoki().C_DigestEncryptUpdate(getSession().getSessionId(), data);
			} else if(isDecryptMode()) {
				result = getCryptoki().C_DecryptDigestUpdate(getSession().getSessionId(), data);
			} else {
				throw new ProviderException("Invalid operation mode.");
			}
		} catch(PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		return result;
	}

	/**
	 * No separate finishing call goes to the token; the result is exactly what one update returns,
	 * null when the input is empty.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] data, int offset, int length) throws IllegalBlockSizeException,
	        BadPaddingException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ")");
		}
		// Passes the input through the same dual update as engineUpdate, then ends the operation:
		// releases the session, clears the init flag and drops any buffered bytes.
		try {
			return engineUpdate(data, offset, length);
		} finally {
			release();
			setOperationInitialized(false);
			cleanAnyBufferedData();
		}
	}

	private void cleanAnyBufferedData() {
		setExtraDataBuffered(null);
		setPadDataBuffered(null);
	}

	/**
	 * Copies into outData and returns the byte count, 0 for empty input; the finally block runs
	 * even when ShortBufferException is thrown.
	 */
	@Override
	protected int engineDoFinal(byte[] data, int offset, int length, byte[] outData, int outOffset)
	        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if(Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ", outData, "
			        + outOffset + ")");
		}
		try {
			return engineUpdate(data, offset, length, outData, outOffset);
		} finally {
			release();
			setOperationInitialized(false);
			cleanAnyBufferedData();
		}
	}

	/**
	 * Only null, empty arrays and zero length count as empty; offset and negative lengths are not
	 * checked here.
	 */
	private boolean isZeroInput(byte[] data, int offset, int length) {
		if(data == null || data.length == 0 || length == 0) {
			return true;
		}
		return false;
	}
}
