/*
 * Streams data through a PKCS #11 token's combined operations: sign-and-encrypt in encrypt mode
 * and decrypt-and-verify in decrypt mode, using one session that several cipher objects can share.
 * The four-argument engineInit records the mode and the key's virtual slot, then either joins the
 * session named in a SharedSessionParameterSpec or opens one and writes its id back into that
 * spec. Each update copies the input, optionally reshapes it through the padding buffers, sends it
 * to the token and returns the token output. doFinal runs one last update, then releases the
 * session and resets the state, so a new init is required before further use.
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

/**
 * Cipher performing combined sign-encrypt / decrypt-verify update operations
 * over a shared PKCS #11 session.
 */
public class CipherSignatureDual extends CipherAbstr implements PKCS11Constants, PeltelinExtensions {

	/**
	 * Debug.getInstance returns null unless "avp11data" is enabled in the java.security.debug
	 * property, so the hex dumps of update input and output are written only then.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");

	/**
	 * Number of blocks of decrypted output held back while padding is enabled, so that the pad
	 * bytes stay buffered until later output arrives.
	 */
	private static final int PAD_DATA_BLOCKS_NUMBER = 2;

	/**
	 * Set by engineSetPadding; getData4Update and getData4Return reshape data only while this is
	 * true.
	 */
	private boolean paddingEnabled;

	/**
	 * Holds one of the four Cipher mode constants accepted by initOperationMode.
	 */
	private int opMode;

	/**
	 * Input tail that did not fill a whole block; it is put in front of the next update's input.
	 */
	private byte[] extraDataBuffered;

	/**
	 * Decrypted tail held back as possible pad bytes; it is put in front of the next update's
	 * output.
	 */
	private byte[] padDataBuffered;

	/**
	 * Becomes true only at the end of a successful four-argument init, and false after doFinal or
	 * a failed three-argument init; doUpdateInner refuses to run while it is false.
	 */
	private boolean operationInitialized;

	private boolean isOperationInitialized() {
		return operationInitialized;
	}

	private void setOperationInitialized(boolean operationInitialized) {
		this.operationInitialized = operationInitialized;
	}

	/**
	 * Throws the unchecked IllegalStateException rather than PKCS11Exception, so engineUpdate's
	 * ProviderException handler does not catch it and the session is not released.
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

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineMode(" + mode + ")");
		}

		// Setting a mode is not supported
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineSetPadding(" + padding + ")");
		}
		// null and "NoPadding" turn buffering off, "PKCS5Padding" turns it on, and any other name
		// throws without changing the current setting.
		boolean result = false;
		if (padding == null) {
			result = false;
		} else if (padding.equals("NoPadding")) {
			result = false;
		} else if (padding.equals("PKCS5Padding")) {
			result = true;
		} else {
			throw new NoSuchPaddingException("Unsupported padding algorithm.");
		}
		setPaddingEnabled(result);
	}

	@Override
	protected int engineGetBlockSize() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetBlockSize()");
		}
		// The block size of 0 is read by getExtraDataLength and getSignificantDataLength, and it
		// sets the size of both padding buffers.
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int length) {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetOutputSize(" + length + ")");
		}
		// Reports 0 for every length; the engineUpdate overload that takes an output array checks
		// the space itself before copying.
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetIV()");
		}
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetParameters()");
		}
		return null;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetKeySize(" + Util.getClassName(key) + ")");
		}
		return 0;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parameter, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", "
					+ parameter + ", " + Util.getClassName(random) + ")");
		}
		try {
			// Buffers are cleared first, so bytes left over from an earlier operation cannot enter
			// this one.
			cleanAnyBufferedData();
			// An unsupported mode throws ProviderException, which the last catch handles by
			// releasing the session.
			initOperationMode(opmode);
			initSecretKey(key);
			// A null spec and any other spec type both fail this check.
			if (!(parameter instanceof SharedSessionParameterSpec)) {
				if (Util.isDebug()) {
					Util.log("only shared session parameter supported, throwing error");
				}
				throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
			} else {
				if (Util.isDebug()) {
					Util.log("using shared session");
				}
				SharedSessionParameterSpec ssps = (SharedSessionParameterSpec) parameter;
				if (ssps.isSessionValid()) {
					if (Util.isDebug()) {
						Util.log("specified shared session id: " + ssps.getSessionId());
					}
					// When the spec names a different session from the one held, the held session
					// is released before the id is replaced.
					if (sharedSessionId != ssps.getSessionId()) {
						if (Util.isDebug()) {
							Util.log("releasing previous shared session id: " + this.sharedSessionId);
						}
						this.release();
					}
					sharedSessionId = ssps.getSessionId();
					if (Util.isDebug()) {
						Util.log("locking newly shared session");
					}
					// Takes the session that has the newly set shared id.
					getSession();
				} else {
					// The id is reset to 0 before getSession, and the id of the session it returns
					// is stored. It is also written back into the caller's spec, so another cipher
					// can be given the same spec and join this session.
					sharedSessionId = 0;
					if (Util.isDebug()) {
						Util.log("creating new shared session");
					}
					sharedSessionId = getSession().getSessionId();
					if (Util.isDebug()) {
						Util.log("created shared session id: " + this.sharedSessionId);
					}
					ssps.setSessionId(this.sharedSessionId);
				}
				parameter = ssps.getInner();
			}
		} catch (PKCS11Exception e) {
			// Every failure path releases the session before rethrowing. Token errors become
			// ProviderException with the original kept as the cause.
			this.release();
			ProviderException providerException = new ProviderException(e.getMessage());
			providerException.initCause(e);
			throw providerException;
		} catch (InvalidKeyException e) {
			this.release();
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			this.release();
			throw e;
		} catch (ProviderException e) {
			this.release();
			throw e;
		}

		// Reached only when every step above succeeded.
		setOperationInitialized(true);

	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", "
					+ Util.getClassName(random) + ")");
		}
		try {
			// A null spec always fails the shared-session check, so this overload ends in an
			// exception. That is an InvalidKeyException, a ProviderException for a bad mode, or
			// the parameter error converted below.
			this.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			this.release();
			setOperationInitialized(false);
			ProviderException providerException = new ProviderException(e.getMessage());
			providerException.initCause(e);
			throw providerException;
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters parameter, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", "
					+ parameter + ", " + Util.getClassName(random) + ")");
		}
		// The parameters are converted to a CipherParameterOID spec before the four-argument init;
		// that init still accepts only a SharedSessionParameterSpec.
		try {
			// Initialize this cipher instance using the parsed cipher parameters object
			// and specified secret key
			this.engineInit(opmode, key, parameter == null ? (AlgorithmParameterSpec) null
					: parameter.getParameterSpec(CipherParameterOID.class), random);
		} catch (InvalidParameterSpecException e) {
			// A spec that cannot be extracted is reported as a parameter error, keeping its
			// message and cause.
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}

	private void initOperationMode(int opmode) {

		int result = 0;
		// Wrap and unwrap pass this check, but doUpdateInner handles only encrypt and decrypt, so
		// in those modes the first update throws ProviderException.
		if ((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.WRAP_MODE)
				|| (opmode == Cipher.UNWRAP_MODE)) {
			result = opmode;
		} else {
			throw new ProviderException("Invalid operation mode.");
		}
		setOperationMode(result);
	}

	protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
		// Only SecretKeyAbstr instances are accepted; the key's virtual slot id selects the slot
		// the session belongs to.
		if (key instanceof SecretKeyAbstr) {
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

	private void setExtraDataBuffered(byte[] data) {
		// The buffer is reset to null first, and a non-null argument is stored as a clone, so
		// later changes by the caller do not affect it.
		this.extraDataBuffered = null;
		if (data != null) {
			this.extraDataBuffered = data.clone();
		}
	}

	private byte[] getPadDataBuffered() {
		return this.padDataBuffered;
	}

	private void setPadDataBuffered(byte[] data) {
		this.padDataBuffered = null;
		if (data != null) {
			this.padDataBuffered = data.clone();
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] data, int offset, int length) {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}
		try {
			// A null array, an empty array or a zero length skips the token call and returns null;
			// the offset is not checked here.
			if (isZeroInput(data, offset, length)) {
				return null;
			}
			byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);

			byte[] data4Update = this.getData4Update(dataInput);

			if (dataDebug != null) {
				Util.log(dataDebug, this.getClass().getName() + ".engineUpdate, input="
						+ ByteArrayUtil.toHexString(data4Update));
			}

			byte[] dataUpdateResult = doUpdateInner(data4Update);

			byte[] result = this.getData4Return(dataUpdateResult);

			if (dataDebug != null) {
				Util.log(dataDebug, this.getClass().getName() + ".engineUpdate, output="
						+ ByteArrayUtil.toHexString(result));
			}

			return result;
		} catch (ProviderException e) {
			// On a provider error the session is released and the error is rethrown. The
			// initialized flag is left as it was, so doUpdateInner still passes its check until a
			// new init or doFinal.
			release();
			throw e;

		}
	}

	@Override
	protected int engineUpdate(byte[] data, int offset, int length, byte[] outData, int outOffset)
			throws ShortBufferException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ", outData, "
					+ outOffset + ")");
		}

		byte[] inputEnc = engineUpdate(data, offset, length);
		// A null result means there was no input or no token output, so nothing is written and 0
		// is returned.
		if (inputEnc == null) {
			return 0;
		}

		// The bound uses only the output array's length, starting at outOffset; for example, 10
		// bytes at offset 8 need an array of at least 18 bytes.
		if (outOffset + inputEnc.length > outData.length) {
			throw new ShortBufferException("Output buffer is too short to hold encrypted data.");
		}

		// Fill output buffer with encrypted data
		System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);

		return inputEnc.length;
	}

	private byte[] getData4Update(byte[] dataInput) {
		byte[] result = null;

		// With padding enabled, the earlier remainder is joined to the new input and only whole
		// blocks are sent on; without it, the input passes through unchanged.
		if (this.isPaddingEnabled()) {
			// Get the part of data buffered by previous update operation if exists
			byte[] extraDataBuffered = getExtraDataBuffered();

			byte[] concatenated = ByteArrayUtil.concat(extraDataBuffered, dataInput);

			// Remove the part of data ending each block
			result = getIntegralDataAndBufferExtraData(concatenated);
		} else {
			result = dataInput;
		}

		return result;
	}

	/**
	 * Splits the array into a leading part of whole blocks, which is returned, and a remainder,
	 * which replaces the stored extra data. With the extra length of 0 used here, the whole array
	 * is returned and an empty remainder is stored.
	 */
	private byte[] getIntegralDataAndBufferExtraData(byte[] data) {

		if (data == null) {
			return null;
		}

		byte[] result = null;

		int inputDataLength = data.length;

		// Calculate the length of data ending each block
		int extraDataLength = this.getExtraDataLength(inputDataLength);

		// Remove the part of data ending each block
		byte[] dataIntegralBlocks = ByteArrayUtil.extractRange(data, 0, inputDataLength - extraDataLength);

		// Extract the part of data ending each block
		byte[] extraData = ByteArrayUtil.extractRange(data, 0 + (inputDataLength - extraDataLength), extraDataLength);

		// Save data integral number of data blocks
		result = dataIntegralBlocks;

		// Save data ending each block
		this.setExtraDataBuffered(extraData);

		return result;
	}

	private int getExtraDataLength(int inputDataLength) {
		int extraDataLength;

		// The remainder is length minus whole blocks; for example, a block size of 16 and 37 bytes
		// would give 37 - 16*2 = 5. Here engineGetBlockSize returns 0, so the method returns 0
		// before dividing.
		int blockSize = engineGetBlockSize();
		if (blockSize == 0) {
			return 0;
		}

		// Calculate the length of data ending each block
		extraDataLength = inputDataLength - blockSize * (inputDataLength / blockSize);

		return extraDataLength;
	}

	private byte[] getData4Return(byte[] dataUpdateResult) {
		byte[] result = null;

		if (dataUpdateResult == null) {
			return null;
		}

		// Output is held back only when decrypting with padding; encrypt output is returned as the
		// token gives it.
		if (this.isPaddingEnabled() && this.isDecryptMode()) {
			// Get the pad data buffered by previous update operation if exists
			byte[] padDataBuffered = getPadDataBuffered();

			// Concatenate pad data buffered with current update output
			byte[] concatenated = ByteArrayUtil.concat(padDataBuffered, dataUpdateResult);

			// Keep the trailing possible pad data buffered
			result = this.getSignificantDataAndBufferPadData(concatenated);
		} else {
			result = dataUpdateResult;
		}

		return result;
	}

	/**
	 * The returned prefix is released to the caller, and the rest replaces the stored pad data for
	 * the next update.
	 */
	private byte[] getSignificantDataAndBufferPadData(byte[] data) {

		int significantDataLength = this.getSignificantDataLength(data);

		// Extract significant data
		byte[] significantData = ByteArrayUtil.extractRange(data, 0, significantDataLength);

		// Extract the part of pad data
		byte[] padData = ByteArrayUtil.extractRange(data, significantDataLength);

		// Save pad data
		this.setPadDataBuffered(padData);

		return significantData;
	}

	private int getSignificantDataLength(byte[] data) {
		if (data == null) {
			return 0;
		}

		// Keeps the last blockSize*2 bytes. For example, a block size of 16 gives 32, so 50 bytes
		// would release 18, while 20 bytes would release none. With block size 0, any non-empty
		// array is released in full.
		int padDataMaxLength = engineGetBlockSize() * PAD_DATA_BLOCKS_NUMBER;

		int significantDataLength = (padDataMaxLength < data.length) ? (data.length - padDataMaxLength) : 0;

		return significantDataLength;
	}

	private byte[] doUpdateInner(byte[] data) {
		byte[] result = null;
		if (data == null) {
			return result;
		}

		// Data goes to C_SignEncryptUpdate in encrypt mode or C_DecryptVerifyUpdate in decrypt
		// mode, on the current session. Token errors are rethrown as ProviderException with the
		// cause kept.
		try {
			this.ensureInitialized();
			if (isEncryptMode()) {
				result = getCryptoki().C_SignEncryptUpdate(getSession().getSessionId(), data);
			} else if (isDecryptMode()) {
				result = getCryptoki().C_DecryptVerifyUpdate(getSession().getSessionId(), data);
			} else {
				throw new ProviderException("Invalid operation mode.");
			}
		} catch (PKCS11Exception e) {
			ProviderException providerException = new ProviderException(e.getMessage());
			providerException.initCause(e);
			throw providerException;
		}
		return result;
	}

	@Override
	protected byte[] engineDoFinal(byte[] data, int offset, int length) throws IllegalBlockSizeException,
			BadPaddingException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ")");
		}

		// Data passed to doFinal goes through the same dual update as engineUpdate; then the
		// session is released and the flag and buffers cleared, so later updates fail until the
		// cipher is initialized again.
		try {
			return engineUpdate(data, offset, length);
		} finally {
			release();
			setOperationInitialized(false);
			// This runs after the release even when the update threw, so no extra or pad bytes
			// remain for the next operation.
			cleanAnyBufferedData();
		}
	}

	@Override
	protected int engineDoFinal(byte[] data, int offset, int length, byte[] outData, int outOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ", outData, "
					+ outOffset + ")");
		}

		// Same rule as the other doFinal: the input's update output is written to outData.
		try {
			return engineUpdate(data, offset, length, outData, outOffset);
		} finally {
			release();
			setOperationInitialized(false);
			cleanAnyBufferedData();
		}
	}

	private void cleanAnyBufferedData() {
		this.setExtraDataBuffered(null);
		this.setPadDataBuffered(null);
	}

	/**
	 * The offset plays no part in this check; only a null array, an empty array or a zero length
	 * counts as no input.
	 */
	private boolean isZeroInput(byte[] data, int offset, int length) {
		if (data == null || data.length == 0 || length == 0) {
			return true;
		}
		return false;
	}
}
