/*
 * Declares the fiscal token's commands as one interface: device description, login, cheques,
 * shifts, the document queue, q-transactions, signing, time synchronization and balances. Every
 * method can fail with IOException, DeviceNotConnectedException or FiscalTokenException; the last
 * carries the non-zero status byte of a reply as a signed code, which can be matched against
 * TokenError codes. Binary arguments and results are raw byte arrays or thin holders from the
 * param package, so callers build and read the token's own byte layouts. Only authorize adds the
 * password-protocol exceptions IncorrectPinException and IllegalMesssageException.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.fiscal.hidapi.token.param.CancellationParam;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.fiscal.hidapi.token.param.DeviceVersion;
import by.peltelin.fiscal.hidapi.token.param.KeySet;
import by.peltelin.fiscal.hidapi.token.param.OpenShiftParam;
import by.peltelin.fiscal.hidapi.token.param.Range;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Commands of the fiscal token.
 */
public interface IHidFiscalToken {

	byte[] fic() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	DeviceAttributes getAttributes() throws IOException, DeviceNotConnectedException, FiscalTokenException;

	DeviceVersion getVersion() throws IOException, DeviceNotConnectedException, FiscalTokenException;

	String getLabel() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * Allowed PIN lengths come back as a min/max Range, as do the PUK lengths below.
	 */
	Range getPinCodeLength() throws IOException, DeviceNotConnectedException, FiscalTokenException;

	Range getPukCodeLength() throws IOException, DeviceNotConnectedException, FiscalTokenException;

	int getMaxDocumentSize() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	KeySet getServerKeySet() throws IOException, DeviceNotConnectedException, FiscalTokenException;

	void uploadServerKeySet(byte[] data) throws IOException, DeviceNotConnectedException, FiscalTokenException;

	/**
	 * role selects which secret pinCode is. IncorrectPinException reports that the two sides hold
	 * different passwords, and IllegalMesssageException reports a protocol message that cannot be
	 * accepted.
	 */
	void authorize(int role, String pinCode) throws IOException, FiscalTokenException, DeviceNotConnectedException, IncorrectPinException, IllegalMesssageException;

	void changePin(String newPinCode) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void addChequeHeader(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void addChequeBody(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] addChequeTotals(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	long getNextChequeNumber() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	int getNextReportNumber() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] getLastChequeId() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] xReport() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] xReportEx() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	boolean isShiftOpened() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * OpenShiftParam carries the date, the 4-byte UNP and the 8-byte cash register id (both most
	 * significant first), and the currency rates of the shift.
	 */
	void openShift(OpenShiftParam param) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * The rate is unscaledValue / 10^scale per units of the currency, each number 4 bytes, most
	 * significant first.
	 */
	BinaryCurrencyRate getRate(byte[] currency) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	ITokenDocument closeShift(byte[] date) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	ITokenDocument closeShiftEx(byte[] date) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * Lists the documents as an Enumeration; the overload below takes a number and returns a List.
	 */
	Enumeration<ITokenDocument> getDocuments() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	List<ITokenDocument> getDocuments(int numbers) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * The declared failures are IndexOutOfBoundsException for this index lookup and
	 * NoSuchElementException for the first and last lookups below.
	 */
	ITokenDocument getDocument(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException, IndexOutOfBoundsException;

	ITokenDocument getFirstDocument() throws IOException, FiscalTokenException, DeviceNotConnectedException, NoSuchElementException;

	ITokenDocument getLastDocument() throws IOException, FiscalTokenException, DeviceNotConnectedException, NoSuchElementException;

	void beginQTransaction(TokenDocumentTemplate template) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void appendQTransaction(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void writeCashDeskState(byte[] cashDeskState) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] releaseQTransaction() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * The ticket is the server's acceptance of a document: the signed request and its signature.
	 */
	void remove(ITokenDocumentTicket ticket) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * HidFiscalTokenInfo.createFrom builds such info from DER certificate bytes, reading the
	 * organization name, UNP and device id extensions; isRegistered is true only for a non-empty
	 * device id.
	 */
	IHidFiscalTokenInfo getTokenInfo() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] getCertificate() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * Each BinaryAmount is the amount in one currency: a 3-byte currency code and a 6-byte value.
	 */
	List<BinaryAmount> getBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	List<BinaryAmount> getOutcomeBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] getCashIn(byte[] currency) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void close() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	int getDocumentsCount() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	QueueSizeInfo getQueueSize() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * SignResult pairs the signature with the value of the sign counter it was made at.
	 */
	SignResult sign(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	long getSignCounter() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void setLabel(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void registerSaleCorrection(byte[] sum) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * CancellationParam holds the cancelled amount, the 4-byte count of corrections (most
	 * significant first) and their sum.
	 */
	void registerSaleCancellation(CancellationParam cancellation) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * Both directions use TimeSyncData, a document plus its signature: generated here, and
	 * accepted below.
	 */
	TimeSyncData generateTimeSync() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void acceptTimeSync(TimeSyncData data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void enableLowPowerMode() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] getCashDeskState() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	int cleanLeadingStateBlocks() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void prepareToFirmwareUpgrade() throws IOException, FiscalTokenException, DeviceNotConnectedException;

}
