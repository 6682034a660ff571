/*
 * Implements the fiscal token command set over an HID session: each public method builds a
 * TokenPacket from a command code and content, sends it through the ITokenSession, and decodes the
 * reply bytes by hand. Multi-byte integers in packets are handled least significant byte first:
 * longToBytes builds big-endian bytes, reverse flips them, and readBlob reads a two-byte length
 * followed by that many data bytes. The public methods are all synchronized, so they never overlap
 * on the shared session, on the device timeout, or on the cached certificate and key set.
 * TokenFeature chooses between two document paths: large documents addressed by document index, or
 * a block queue that skips service blocks. Writes that span several packets follow a fixed order:
 * begin, data, end for queue files, and start, data, finish for signing.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.fiscal.hidapi.token.param.CancellationParam;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.fiscal.hidapi.token.param.DeviceVersion;
import by.peltelin.fiscal.hidapi.token.param.KeySet;
import by.peltelin.fiscal.hidapi.token.param.OpenShiftParam;
import by.peltelin.fiscal.hidapi.token.param.Range;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Keeps no document state of its own beyond the cached certificate and key set. Every other call
 * goes to the device through session, so each result reflects the token at the time of the call.
 */
public class HidFiscalToken implements IHidFiscalToken, CommandConst {
    /**
     * Two zero bytes sent where a command expects a field that has no data here. Uses include the
     * empty rates list in openShift and the trailing field of the queue-file and signing commands.
     */
    private static final byte[] ZERO_CONTENT = new byte[]{0x00, 0x00};
    /**
     * Passed to device.setTimeout during authorize; its effect is decided by HidDevice.
     */
    private static final int DEFAULT_AUTHORIZATION_TIMEOUT = 0;
    /**
     * Timeout used for every large-document read. In large-document mode it also replaces the
     * device's current timeout for queue-modifying commands.
     */
    private static final int LARGE_DOCUMENTS_TIMEOUT = 0;

    /**
     * Largest slice of data sent in one signing packet; sign sends the remainder first, then full
     * slices of this size.
     */
    private static final int EXTERNAL_SIGN_PACKET_LEN = 4096;
    /**
     * Largest slice per packet for queue-file data and cash desk state, sliced the same way as
     * signing data.
     */
    private static final int QFILE_PACKET_LEN = 4096;

    /**
     * Byte size of the two-byte length prefix of a blob; also the byte count of an unsigned short
     * in the conversion helpers.
     */
    private static final int BLOB_SIZE = 2;
    /**
     * Byte count of an unsigned int field, including the counter that ends document-info and sign
     * replies.
     */
    private static final int INT_SIZE = 4;
    /**
     * Upper PIN length reported when the token feature says a maximum length applies; MAX_PUK_LEN
     * plays the same role for the PUK.
     */
    private static final int MAX_PIN_LEN = 24;
    private static final int MAX_PUK_LEN = 24;

    private final HidDevice device;
    /**
     * Device timeout captured at construction; authorize restores this value, not any timeout set
     * later.
     */
    private final int defaultTimeout;
    private final int authorizationTimeout;

    private final ITokenSession session;

    /**
     * Never null after construction, so feature checks need no null guard.
     */
    private final TokenFeature tokenFeature;

    /**
     * Device certificate, loaded on first request.
     */
    private byte[] certificate;
    /**
     * Cached result of getServerKeySet; uploadServerKeySet clears it so the next read fetches the
     * new set.
     */
    private KeySet keySet;

    /**
     * Uses DEFAULT_AUTHORIZATION_TIMEOUT for the authorization exchange.
     */
    public HidFiscalToken(HidDevice device, ITokenSession session, TokenFeature tokenFeature) {
        this(device, session, tokenFeature, DEFAULT_AUTHORIZATION_TIMEOUT);
    }

    /**
     * Reads device.getTimeout() once, here. A null tokenFeature is replaced by
     * UndefinedTokenFeature, so every later feature query has an object to call.
     */
    public HidFiscalToken(HidDevice device, ITokenSession session, TokenFeature tokenFeature, int authorizationTimeout) {
        this.device = device;
        this.authorizationTimeout = authorizationTimeout;
        this.defaultTimeout = device.getTimeout();
        this.session = session;
        this.tokenFeature = tokenFeature != null ? tokenFeature : new UndefinedTokenFeature();
    }

    @Override
    public synchronized byte[] fic() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return session.send(new TokenPacket.Builder()
                .setCommand(19)
                .addContent(FIC)
                .build()
        );
    }

    @Override
    public synchronized DeviceAttributes getAttributes() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        DeviceVersion version = getVersion(); // 7
        String label = getLabel(); // 0
        Range pinCodeLengthRange = getPinCodeLength(); // 34
        Range pukCodeLengthRange = getPukCodeLength(); // 33
        int maxDocumentSize = getMaxDocumentSize(); // 15
        return new DeviceAttributes(version, label,
                pinCodeLengthRange.getMin(), pukCodeLengthRange.getMin(),
                pinCodeLengthRange.getMax(), pukCodeLengthRange.getMax(),
                maxDocumentSize);
    }

    @Override
    public synchronized DeviceVersion getVersion() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        // Reverses the whole reply, so the last reply byte becomes major, the byte before it
        // becomes minor, and the first two bytes form the patch. Example: reply
        // {0x05,0x00,0x02,0x01} becomes {0x01,0x02,0x00,0x05}, giving version 1.2.5.
        byte[] result = reverse(session.send(new TokenPacket.Builder()
                .setCommand(17)
                .addContent(new byte[]{7})
                .build()
        ));
        int major = (int)result[0];
        int minor = (int)result[1];
        int patch = bytesToUnsignedShort(Arrays.copyOfRange(result, 2, 4));
        return new DeviceVersion(major, minor, patch);
    }

    @Override
    public synchronized String getLabel() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Requests attribute 0. The reply starts with a length byte, and the label is the last
        // that many bytes of the reply.
        byte[] result = session.send(new TokenPacket.Builder()
                .setCommand(17)
                .addContent(new byte[]{0})
                .build()
        );
        byte[] labelBytes = null;
        // result[0] is a signed byte, so only lengths 1 to 127 yield a label; zero, or a byte with
        // the top bit set, returns null. The label bytes are decoded with the platform default
        // charset.
        if (result[0] > 0) {
            labelBytes = Arrays.copyOfRange(result, result.length-result[0], result.length);
        }
        return labelBytes != null ? new String(labelBytes) : null;
    }

    @Override
    public synchronized Range getPinCodeLength() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        int minPinCodeLength;
        // Without the PIN length attribute the minimum falls back to 4. With it, attribute 34 is
        // read as a four-byte little-endian value.
        if (tokenFeature.containsPinLengthAttribute()) {
            minPinCodeLength = (int)readDevAttrAsUnsignedInt(34);
        } else {
            minPinCodeLength = 4;
        }
        int maxPinCodeLength;
        // When no maximum applies, max equals min, so the range is one fixed length such as 4..4;
        // otherwise it spans min..24.
        if (tokenFeature.hasMaxCodeLen()) {
            maxPinCodeLength = MAX_PIN_LEN;
        } else {
            maxPinCodeLength = minPinCodeLength;
        }
        return new Range(minPinCodeLength, maxPinCodeLength);
    }

    @Override
    public synchronized Range getPukCodeLength() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        int minPukCodeLength;
        // Same scheme as getPinCodeLength, using attribute 33 and a fallback minimum of 8, so the
        // range is either 8..8 or min..24.
        if (tokenFeature.containsPinLengthAttribute()) {
            minPukCodeLength = (int)readDevAttrAsUnsignedInt(33);
        } else {
            minPukCodeLength = 8;
        }
        int maxPukCodeLength;
        if (tokenFeature.hasMaxCodeLen()) {
            maxPukCodeLength = MAX_PUK_LEN;
        } else {
            maxPukCodeLength = minPukCodeLength;
        }
        return new Range(minPukCodeLength, maxPukCodeLength);
    }

    /**
     * Returns the max document size, read from the device when supported.
     * @return maximum cheque size in bytes
     */
    @Override
    public synchronized int getMaxDocumentSize() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // When the attribute is unsupported, a fixed size is returned without any device exchange.
        if (tokenFeature.hasMaxDocumentSizeAttribute()) {
            return (int)readDevAttrAsUnsignedInt(15);
        }
        return 3398;
    }

    @Override
    public synchronized KeySet getServerKeySet() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        // The first call fetches and parses the blob. Later calls return the same KeySet object
        // until uploadServerKeySet clears it.
        if (keySet == null) {
            byte[] blob = readBlob(session.send(new TokenPacket.Builder()
                    .setCommand(79)
                    .build()
            ));
            keySet = KeySet.from(blob);
        }
        return keySet;
    }

    @Override
    public synchronized void uploadServerKeySet(byte[] data) throws IOException, DeviceNotConnectedException, FiscalTokenException {
        // Cleared before sending, so even if the upload fails, the next getServerKeySet asks the
        // device again instead of returning the old set.
        keySet = null;
        session.send(new TokenPacket.Builder()
                .setCommand(74)
                .addContent(data)
                .build()
        );
    }

    /**
     * Reply layout: one length byte, then that many bytes, least significant first. The bytes are
     * reversed and the first four are read, so the attribute must be at least four bytes long.
     * Example: reply {0x04,0x10,0x00,0x00,0x00} gives {0x10,0,0,0}, which reverses to {0,0,0,0x10}
     * and reads as 16.
     */
    private long readDevAttrAsUnsignedInt(int attr) throws IOException, DeviceNotConnectedException, FiscalTokenException {
        byte[] result = session.send(new TokenPacket.Builder()
                .setCommand(17)
                .addContent(new byte[]{(byte)attr})
                .build()
        );
        byte len = result[0];
        byte[] array = new byte[len];
        System.arraycopy(result, 1, array, 0, array.length);
        return bytesToUnsignedInt(reverse(array));
    }

    /**
     * @param role role to authorize as
     * @param pinCode PIN
     * @throws IOException IOException
     */
    @Override
    public synchronized void authorize(int role, String pinCode) throws IOException, FiscalTokenException, DeviceNotConnectedException, IncorrectPinException, IllegalMesssageException {
        // Null or empty PINs are rejected before the device timeout is touched.
        if (pinCode == null || pinCode.isEmpty()) {
            throw new IllegalArgumentException("pinCode value should be set");
        }
        try {
            // The timeout is changed only for the authorization exchange; the finally block puts
            // defaultTimeout back even when authorize throws.
            device.setTimeout(authorizationTimeout);
            session.authorize(new ITokenSession.Authorizible(role, pinCode));
        } finally {
            device.setTimeout(defaultTimeout);
        }
    }

    @Override
    public synchronized void changePin(String newPinCode) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        if (newPinCode == null || newPinCode.isEmpty()) {
            throw new IllegalArgumentException("pinCode value should be set");
        }
        // Content is one length byte followed by the PIN bytes in the platform default charset.
        // ByteArrayOutputStream.write(int) keeps only the low eight bits of the length.
        byte[] pinCodeArray = newPinCode.getBytes();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(pinCodeArray.length);
        baos.write(pinCodeArray);

        session.send(new TokenPacket.Builder()
                .setCommand(50)
                .addContent(baos.toByteArray())
                .build()
        );
    }

    @Override
    public synchronized void addChequeHeader(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Header, body and totals share the queue-modification timeout: a fixed value in
        // large-document mode, otherwise the device's current timeout.
        session.send(new TokenPacket.Builder()
                .setCommand(97)
                .addContentAsBlob(data)
                .build(),
            getDocumentsQueueModificationTimeout()
        );
    }

    @Override
    public synchronized void addChequeBody(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        session.send(new TokenPacket.Builder()
                .setCommand(98)
                .addContentAsBlob(data)
                .build(),
            getDocumentsQueueModificationTimeout()
        );
    }

    @Override
    public synchronized byte[] addChequeTotals(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Only the totals step returns data, namely the blob from the reply.
        return readBlob(session.send(new TokenPacket.Builder()
                .setCommand(99)
                .addContentAsBlob(data)
                .build(),
            getDocumentsQueueModificationTimeout()
        ));
    }

    @Override
    public synchronized long getNextChequeNumber() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // The reply starts with a four-byte little-endian cheque number, reordered here by hand
        // instead of with reverse. Example: {0x2A,0x00,0x00,0x00} gives 42.
        byte[] read = session.send(new TokenPacket.Builder()
                .setCommand(100)
                .build()
        );
        return bytesToUnsignedInt(new byte[]{read[3], read[2], read[1], read[0]});
    }

    @Override
    public synchronized int getNextReportNumber() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Same request as getNextChequeNumber; the report number is the two bytes after the cheque
        // number, least significant first.
        byte[] read = session.send(new TokenPacket.Builder()
                .setCommand(100)
                .build()
        );
        // A shorter reply carries no report number, so the method throws
        // UnsupportedOperationException instead of reading past the end.
        if (read.length >= 6) {
            return bytesToUnsignedShort(new byte[]{read[5], read[4]});
        }
        throw new UnsupportedOperationException("Получение следующего номера Z-отчета недоступно для данного устройства");
    }

    @Override
    public synchronized byte[] getLastChequeId() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return readBlob(session.send(new TokenPacket.Builder()
                .setCommand(101)
                .build()
        ));
    }

    @Override
    public synchronized byte[] xReport() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return readBlob(session.send(new TokenPacket.Builder()
                .setCommand(103)
                .build()
        ));
    }

    @Override
    public synchronized byte[] xReportEx() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return readBlob(session.send(new TokenPacket.Builder()
                .setCommand(126)
                .build()
        ));
    }

    @Override
    public synchronized boolean isShiftOpened() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] read = session.send(new TokenPacket.Builder()
                .setCommand(102)
                .build()
        );
        // Any non-zero first byte counts as an open shift.
        return read[0] != 0;
    }

    @Override
    public synchronized void openShift(OpenShiftParam param) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // A null rates list is handled the same as an empty one.
        int ratesSize = param.getRates() != null ? param.getRates().size() : 0;
        // Content order: date blob, UNP and cash register id each reversed into little-endian
        // order, then the rates blob or two zero bytes. reverse reorders the arrays it is given in
        // place.
        TokenPacket.Builder builder = new TokenPacket.Builder()
                .setCommand(104)
                .addContentAsBlob(param.getDate())
                .addContent(reverse(param.getUnp()))
                .addContent(reverse(param.getCashRegisterId()))
        ;
        if (ratesSize > 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Each rate entry holds the currency bytes, units in little-endian order, one scale
            // byte, and the unscaled value in little-endian order. The scale byte is the last
            // position of the scale array, and getRate reads the same numeric layout back.
            for (BinaryCurrencyRate rate : param.getRates()) {
                baos.write(rate.getCurrency());
                baos.write(reverse(rate.getUnits()));
                baos.write(new byte[]{rate.getScale()[3]});
                baos.write(reverse(rate.getUnscaledValue()));
            }
            builder.addContentAsBlob(baos.toByteArray());
        } else {
            builder.addContent(ZERO_CONTENT);
        }
        session.send(builder.build());
    }

    @Override
    public synchronized BinaryCurrencyRate getRate(byte[] currency) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] read = session.send(new TokenPacket.Builder()
                .setCommand(115)
                .addContentAsBlob(currency)
                .build()
        );
        // Reply layout: units in bytes 0-3 and the value in bytes 5-8, both least significant
        // first, with the single scale byte at 4. The scale byte is placed last in a four-byte
        // array, matching openShift, which sends scale[3].
        byte[] units = reverse(new byte[]{read[0], read[1], read[2], read[3]});
        byte[] scale = new byte[]{0x00, 0x00, 0x00, read[4]};
        byte[] unscaledValue = reverse(new byte[]{read[5], read[6], read[7], read[8]});
        return new BinaryCurrencyRate(currency, unscaledValue, scale, units);
    }

    @Override
    public synchronized ITokenDocument closeShift(byte[] date) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Closing the shift returns only the report id; getZReport then looks the report up in the
        // document queue to return its full contents.
        byte[] id = readBlob(session.send(new TokenPacket.Builder()
                .setCommand(105)
                .addContentAsBlob(date)
                .build()
        ));
        return getZReport(id);
    }

    @Override
    public synchronized ITokenDocument closeShiftEx(byte[] date) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Same flow as closeShift, using a different command code.
        byte[] id = readBlob(session.send(new TokenPacket.Builder()
                .setCommand(127)
                .addContentAsBlob(date)
                .build()
        ));
        return getZReport(id);
    }

    /**
     * In block mode the count is the occupied block count from getDocumentSize(), and readDocument
     * returns null for service blocks. The scan therefore walks blocks rather than documents.
     */
    private ITokenDocument getZReport(byte[] id) throws FiscalTokenException, DeviceNotConnectedException, IOException {
        boolean useLargeDocuments = tokenFeature.useLargeDocuments();
        int documentCount = useLargeDocuments ? getDocumentsCount() : getDocumentSize();
        ITokenDocument document;
        // search from the newest document for the one with the given id
        for (int i = --documentCount; i >= 0; i--) {
            document = useLargeDocuments ? readLargeDocument(i) :readDocument(i);
            if (document != null && Arrays.equals(id, document.getId())) {
                return document;
            }
        }
        // When no stored document matches, the result holds only the id, with null body and sign
        // and counter 0.
        return new TokenDocument(id, null, null, 0L);
    }

    @Override
    public synchronized Enumeration<ITokenDocument> getDocuments() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        List<ITokenDocument> documents = new ArrayList<>();
        boolean useLargeDocuments = tokenFeature.useLargeDocuments();
        int documentCount = useLargeDocuments ? getDocumentsCount() : getDocumentSize();
        ITokenDocument qfile;
        for (int i = 0; i < documentCount; i++) {
            qfile = useLargeDocuments ? readLargeDocument(i) : readDocument(i);
            if (qfile != null) {
                documents.add(qfile);
            }
        }
        return Collections.enumeration(documents);
    }

    @Override
    public synchronized List<ITokenDocument> getDocuments(int numbers) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        List<ITokenDocument> documents = new ArrayList<>();
        boolean useLargeDocuments = tokenFeature.useLargeDocuments();
        int documentCount = useLargeDocuments ? getDocumentsCount() : getDocumentSize();
        ITokenDocument document;
        // A zero or negative limit returns an empty list after the count query, without reading
        // any document. Only non-null documents count toward the limit.
        if (numbers > 0) {
            for (int i = 0; i < documentCount; i++) {
                document = useLargeDocuments ? readLargeDocument(i) : readDocument(i);
                if (document != null) {
                    documents.add(document);
                    if (--numbers == 0) {
                        break;
                    }
                }
            }
        }
        return documents;
    }

    @Override
    public synchronized ITokenDocument getDocument(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException, IndexOutOfBoundsException {
        // The index is checked against the documents count, not the block count; findDocument then
        // resolves it to a block.
        QueueSizeInfo queueSize = getQueueSize();
        if (index >= queueSize.getDocumentsCount()) {
            throw new IndexOutOfBoundsException(
                String.format("attempt to get document with index %d, documentsCount = %d. Index should be from 0 to documentsCount-1",
                    index,
                    queueSize.getDocumentsCount()));
        }
        if (index < 0) {
            throw new IndexOutOfBoundsException(
                String.format("attempt to get document with negative index (%d). Index should be from 0 to documentsCount-1",
                    index));
        }
        // A null here means the walk over the blocks never reached the counted document, which is
        // reported as IllegalStateException rather than an index error.
        ITokenDocument document = findDocument(index);
        if (document != null) {
            return document;
        }
        throw new IllegalStateException("document with index " + index + " not found");
    }

    @Override
    public synchronized ITokenDocument getFirstDocument() throws IOException, FiscalTokenException, DeviceNotConnectedException, NoSuchElementException {
        QueueSizeInfo queueSize = getQueueSize();
        if (queueSize.getDocumentsCount() == 0) {
            throw new NoSuchElementException("documents queue is empty");
        }
        ITokenDocument document = findDocument(0);
        if (document != null) {
            return document;
        }
        throw new IllegalStateException("first document not found");
    }


    /**
     * In block mode, maps a document index to a block by walking blocks from the start and
     * counting only document blocks. Example: for block types {0, 1, 2} and documentIndex 1, block
     * 0 is a service block and is skipped, block 1 is document 0, and block 2 is document 1, so
     * block 2 is returned. Makes another queue size request to get the block count.
     */
    private ITokenDocument findDocument(int documentIndex) throws FiscalTokenException, DeviceNotConnectedException, IOException {
        if (tokenFeature.useLargeDocuments()) {
            return readLargeDocument(documentIndex);
        }
        boolean readDocumentQFile = tokenFeature.canReadDocumentQFile();
        int blocksCount = getQueueSize().getOccupiedBlocksCount();
        int documentCounter = -1;
        ITokenDocument document;
        for (int i = 0; i < blocksCount; i++) {
            // With QFile reads only the type is fetched for each block, so skipped blocks are
            // never read in full. Without QFile reads each block is read as a cheque, and empty
            // slots do not count.
            if (readDocumentQFile) {
                DocumentRef documentRef = getDocumentType(i);
                if (!documentRef.isService() && (++documentCounter == documentIndex)) {
                    return readDocumentQFile(i, documentRef);
                }
            } else {
                document = readCheque(i);
                if (document != null && (++documentCounter == documentIndex)) {
                    return document;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized ITokenDocument getLastDocument() throws IOException, FiscalTokenException, DeviceNotConnectedException, NoSuchElementException {
        // Large-document mode reads the last document directly at count-1. Block mode scans blocks
        // from the end and returns the first document block it finds.
        QueueSizeInfo queueSize = getQueueSize();
        if (queueSize.getDocumentsCount() == 0) {
            throw new NoSuchElementException("documents queue is empty");
        }
        if (tokenFeature.useLargeDocuments()) {
            return readLargeDocument(queueSize.getDocumentsCount() - 1);
        }
        boolean readDocumentQFile = tokenFeature.canReadDocumentQFile();
        int blocksCount = queueSize.getOccupiedBlocksCount();
        ITokenDocument document;
        for (int i = blocksCount - 1; i >= 0; i--) {
            if (readDocumentQFile) {
                DocumentRef documentRef = getDocumentType(i);
                if (!documentRef.isService()) {
                    return readDocumentQFile(i, documentRef);
                }
            } else {
                document = readCheque(i);
                if (document != null) {
                    return document;
                }
            }
        }
        throw new IllegalStateException("last document not found");
    }

    @Override
    public synchronized void beginQTransaction(TokenDocumentTemplate template) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Opens the write that appendQTransaction extends and releaseQTransaction ends; all three
        // pick their command from the same useV2WriteQFileCommands flag.
        int timeout = getDocumentsQueueModificationTimeout();
        int type = template.getType();
        long chequeNumber = template.getChequeNumber();
        int reportNumber = template.getReportNumber();
        byte[] date = template.getDate();
        int writeQFileBeginCommand = tokenFeature.useV2WriteQFileCommands() ? 132 : 129;
        // Content: type, cheque number as four little-endian bytes, report number as two
        // little-endian bytes, date blob, then two zero bytes.
        session.send(new TokenPacket.Builder()
            .setCommand(writeQFileBeginCommand)
            .addContent(type)
            .addContent(reverse(unsignedIntToBytes(chequeNumber)))
            .addContent(reverse(unsignedShortToBytes(reportNumber)))
            .addContentAsBlob(date)
            .addContent(ZERO_CONTENT)
            .build(),
            timeout);
    }

    @Override
    public synchronized void appendQTransaction(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        int timeout = getDocumentsQueueModificationTimeout();
        int length = data.length;
        int start = 0;
        // Sends the remainder first, then full QFILE_PACKET_LEN slices. Example: 9000 bytes give
        // 9000 % 4096 = 808, so the slices are 0..808, 808..4904 and 4904..9000. An exact multiple
        // skips the first send, and empty data sends nothing.
        int end = length % QFILE_PACKET_LEN;
        int writeQFileContinueCommand = tokenFeature.useV2WriteQFileCommands() ? 133 : 130;
        if (end > 0) {
            session.send(new TokenPacket.Builder()
                    .setCommand(writeQFileContinueCommand)
                    .addContentAsBlob(Arrays.copyOfRange(data, start, end))
                    .build(),
                timeout
            );
        }
        for (int i = 0; i < length / QFILE_PACKET_LEN; i++) {
            start = end;
            end += QFILE_PACKET_LEN;
            session.send(new TokenPacket.Builder()
                    .setCommand(writeQFileContinueCommand)
                    .addContentAsBlob(Arrays.copyOfRange(data, start, end))
                    .build(),
                timeout
            );
        }
    }

    @Override
    public synchronized void writeCashDeskState(byte[] cashDeskState) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Same slicing as appendQTransaction, but one command serves every slice and no begin or
        // end packet is sent here.
        int timeout = getDocumentsQueueModificationTimeout();
        int length = cashDeskState.length;
        int start = 0;
        int end = length % QFILE_PACKET_LEN;
        if (end > 0) {
            session.send(new TokenPacket.Builder()
                    .setCommand(134)
                    .addContentAsBlob(Arrays.copyOfRange(cashDeskState, start, end))
                    .build(),
                timeout
            );
        }
        for (int i = 0; i < length / QFILE_PACKET_LEN; i++) {
            start = end;
            end += QFILE_PACKET_LEN;
            session.send(new TokenPacket.Builder()
                    .setCommand(134)
                    .addContentAsBlob(Arrays.copyOfRange(cashDeskState, start, end))
                    .build(),
                timeout
            );
        }
    }

    @Override
    public synchronized byte[] releaseQTransaction() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        int timeout = getDocumentsQueueModificationTimeout();
        // Ends the write begun by beginQTransaction and returns the blob from the reply.
        int writeQFileEndCommand = tokenFeature.useV2WriteQFileCommands() ? 135 : 131;
        byte[] packet = session.send(
            new TokenPacket.Builder()
                .setCommand(writeQFileEndCommand)
                .addContent(ZERO_CONTENT)
                .build(),
            timeout
        );
        return readBlob(packet);
    }

    /**
     * Returns null for service blocks when QFile reads are supported. Otherwise it defers to
     * readCheque, which returns null for empty slots.
     */
    private ITokenDocument readDocument(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        boolean readDocumentQFile = tokenFeature.canReadDocumentQFile();
        if (readDocumentQFile) {
            DocumentRef documentRef = getDocumentType(index);
            if (!documentRef.isService()) {
                return readDocumentQFile(index, documentRef);
            }
        } else {
            return readCheque(index);
        }
        return null;
    }

    /**
     * Combines the info reply (id, sign, counter) with the chunked body. Type 2 blocks are wrapped
     * with their subtype in TokenQDocument.
     */
    private ITokenDocument readDocumentQFile(int index, DocumentRef documentRef) throws FiscalTokenException, DeviceNotConnectedException, IOException {
        DocumentInfo info = getDocumentInfo(index);
        byte[] body = getDocumentByChunks(index);
        TokenDocument tokenDocument = new TokenDocument(info.id, body, info.sign, info.counter);
        return documentRef.isQFile()
                ? new TokenQDocument(documentRef.sub, tokenDocument)
                : tokenDocument;
    }

    private ITokenDocument readCheque(int index) throws FiscalTokenException, DeviceNotConnectedException, IOException {
        // The feature chooses between chunked reading and the single-shot content command; both
        // return the body bytes.
        boolean readDocumentByChunks = tokenFeature.canReadDocumentByChunks();
        byte[] document = null;
        try {
            document = readDocumentByChunks ? getDocumentByChunks(index) : getDocumentContent(index);
        } catch (FiscalTokenException ex) {
            // no data at this index: treated as "no document"
            if (!ex.isErrorFor(TokenError.AVQFR_NO_DATA.errorCode)) throw ex;
        }
        // Document info is requested only after a body was read, so an empty slot costs a single
        // exchange.
        if (document != null) {
            DocumentInfo info = getDocumentInfo(index);
            return new TokenDocument(info.id, document, info.sign, info.counter);
        }
        return null;
    }

    /**
     * The info reply is parsed in order: type and subtype, four-byte size, date blob, sign blob,
     * id blob, with the counter in the last four bytes. Each blob offset depends on the previous
     * blob's length; for example, a 7-byte date puts the sign blob at 6 + 2 + 7 = 15.
     */
    private ITokenDocument readLargeDocument(long index) throws FiscalTokenException, DeviceNotConnectedException, IOException {
        byte[] result = session.send(new TokenPacket.Builder()
            .setCommand(123)
            .addContent(reverse(unsignedIntToBytes(index)))
            .build(), LARGE_DOCUMENTS_TIMEOUT);

        DocumentRef documentRef = new DocumentRef(result[0], result[1]);              // type and subtype;  size = 2;
        long documentSize = bytesToUnsignedInt(new byte[]{result[5], result[4], result[3], result[2]}); // document size;  size = 4;
        byte[] date = readBlob(Arrays.copyOfRange(result, 6, result.length));              // date blob;      size = 2 + content.length;
        int signStartIndex = 6 + BLOB_SIZE + date.length;
        byte[] sign = readBlob(Arrays.copyOfRange(result, signStartIndex, result.length)); // sign blob;      size = 2 + content.length;
        int idStartIndex = signStartIndex + BLOB_SIZE + sign.length;
        byte[] id = readBlob(Arrays.copyOfRange(result, idStartIndex, result.length));     // id blob;        size = 2 + content.length;
        long counter = bytesToUnsignedInt(reverse(Arrays.copyOfRange(result,
            result.length - INT_SIZE, result.length)));   // counter bytes;  size = 4;

        // The body size from the info reply drives the chunked read, and every chunk uses the same
        // large-document timeout.
        byte[] body = getLargeDocumentByChunks(index, documentSize, LARGE_DOCUMENTS_TIMEOUT);

        TokenDocument tokenDocument = new TokenDocument(id, body, sign, counter, date);
        return documentRef.isQFile()
                ? new TokenQDocument(documentRef.sub, tokenDocument)
                : tokenDocument;
    }

    /**
     * Index, size and offset are sent as two-byte little-endian values, in that order. The
     * large-document variant sends offset before size and uses four-byte index and offset.
     */
    private byte[] readDocumentChunk(int index, int offset, int size) throws IOException, DeviceNotConnectedException, FiscalTokenException {
        byte[] indexArray = reverse(unsignedShortToBytes(index));
        byte[] sizeArray = reverse(unsignedShortToBytes(size));
        byte[] offsetArray = reverse(unsignedShortToBytes(offset));
        byte[] packet = session.send(new TokenPacket.Builder()
                .setCommand(120)
                .addContent(indexArray)
                .addContent(sizeArray)
                .addContent(offsetArray)
                .build()
        );
        return readBlob(packet);
    }

    @Override
    public synchronized void remove(ITokenDocumentTicket ticket) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Removal sends the ticket's sign and then its request, under the queue-modification
        // timeout.
        remove(ticket.getRequest(), ticket.getSign(), getDocumentsQueueModificationTimeout());
    }

    @Override
    public synchronized IHidFiscalTokenInfo getTokenInfo() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Reads the certificate from the device on every call instead of using the cached field.
        return HidFiscalTokenInfo.createFrom(loadCertificate());
    }

    @Override
    public synchronized byte[] getCertificate() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Loaded on first use, then reused for the lifetime of this object.
        if (certificate == null) {
            certificate = loadCertificate();
        }
        return certificate;
    }

    @Override
    public synchronized List<BinaryAmount> getBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Sends one request per currency from getCurrencies; the first six bytes of each reply
        // blob form the amount. Arrays.copyOfRange pads with zeros if the blob is shorter than six
        // bytes.
        List<byte[]> currencies = getCurrencies();
        List<BinaryAmount> amounts = new ArrayList<>();
        for (byte[] currency : currencies) {
            byte[] send = session.send(new TokenPacket.Builder()
                .setCommand(114)
                .addContentAsBlob(currency)
                .build());
            byte[] data = readBlob(send);
            amounts.add(new BinaryAmount(currency, Arrays.copyOfRange(data, 0, 6)));
        }
        return amounts;
    }

    @Override
    public synchronized List<BinaryAmount> getOutcomeBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Same as getBalance, using a different command code per currency.
        List<byte[]> currencies = getCurrencies();
        List<BinaryAmount> amounts = new ArrayList<>();
        for (byte[] currency : currencies) {
            byte[] send = session.send(new TokenPacket.Builder()
                    .setCommand(125)
                    .addContentAsBlob(currency)
                    .build());
            byte[] data = readBlob(send);
            amounts.add(new BinaryAmount(currency, Arrays.copyOfRange(data, 0, 6)));
        }
        return amounts;
    }

    private List<byte[]> getCurrencies() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        byte[] read = readBlob(session.send(new TokenPacket.Builder()
                .setCommand(112)
                .build()));
        // Example: a 9-byte blob holds two full entries, with codes from bytes 0-2 and 4-6;
        // integer division leaves out the trailing byte.
        int pos = 0;
        List<byte[]> currencies = new ArrayList<>();
        // each entry is 4 bytes, the first 3 of which hold the currency code
        for (int i = 0; i < read.length/4; i++) {
            currencies.add(Arrays.copyOfRange(read, pos, pos+3));
            pos += 4;
        }
        return currencies;
    }

    @Override
    public synchronized byte[] getCashIn(byte[] currency) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] data = readBlob(session.send(new TokenPacket.Builder()
                .setCommand(113)
                .addContentAsBlob(currency)
                .build()));
        // Keeps the first six bytes of the blob, zero-padded by Arrays.copyOfRange if the blob is
        // shorter.
        return Arrays.copyOfRange(data, 0, 6);
    }

    @Override
    public synchronized void close() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Closes only the session; this method does not touch the HidDevice passed in.
        session.close();
    }

    /**
     * Reads the first length field of the queue status.
     */
    private int getDocumentSize() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // The first field of the status reply is what getQueueSize reads as the occupied block
        // count, so callers in block mode iterate blocks with this value.
        return readLength(session.send(new TokenPacket.Builder()
                .setCommand(106)
                .build()
        ));
    }

    @Override
    public synchronized int getDocumentsCount() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Large mode reads the first four bytes of the extended status reply. Block mode reads
        // bytes 4-5 of the status reply, the field getQueueSize calls documentsCount. longToInt
        // throws IllegalStateException if the four-byte count exceeds Integer.MAX_VALUE.
        if (tokenFeature.useLargeDocuments()) {
            byte[] packet = session.send(new TokenPacket.Builder()
                .setCommand(122)
                .build()
            );
            long documentsCount = bytesToUnsignedInt(
                new byte[]{packet[INT_SIZE - 1], packet[INT_SIZE - 2], packet[INT_SIZE - 3], packet[INT_SIZE - 4]});
            return longToInt(documentsCount, "documentsCount");
        }
        byte[] packet = session.send(new TokenPacket.Builder()
            .setCommand(106)
            .build()
        );
        return bytesToUnsignedShort(new byte[]{packet[5], packet[4]});
    }

    @Override
    public synchronized QueueSizeInfo getQueueSize() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // The extended status holds three four-byte little-endian counts: documents, occupied
        // blocks, max blocks. The block-mode status holds three two-byte counts: occupied blocks,
        // max blocks, documents.
        if (tokenFeature.useLargeDocuments()) {
            byte[] result = session.send(new TokenPacket.Builder()
                .setCommand(122)
                .build()
            );
            long documentsCount = bytesToUnsignedInt(new byte[]{result[3], result[2], result[1], result[0]});
            long occupiedBlocksCount = bytesToUnsignedInt(new byte[]{result[7], result[6], result[5], result[4]});
            long maxBlocksCount = bytesToUnsignedInt(new byte[]{result[11], result[10], result[9], result[8]});
            return new QueueSizeInfo(longToInt(occupiedBlocksCount, "occupiedBlocksCount"),
                longToInt(maxBlocksCount, "maxBlocksCount"),
                longToInt(documentsCount, "documentsCount"));
        }
        byte[] result = session.send(new TokenPacket.Builder()
            .setCommand(106)
            .build()
        );
        int occupiedBlocksCount = bytesToUnsignedShort(new byte[]{result[1], result[0]});
        int maxBlocksCount = bytesToUnsignedShort(new byte[]{result[3], result[2]});
        int documentsCount = bytesToUnsignedShort(new byte[]{result[5], result[4]});
        return new QueueSizeInfo(occupiedBlocksCount, maxBlocksCount, documentsCount);
    }

    /**
     * Unlike defaultTimeout, the block-mode value is read from the device at call time.
     */
    private int getDocumentsQueueModificationTimeout() throws FiscalTokenException, DeviceNotConnectedException, IOException {
        if (tokenFeature.useLargeDocuments()) {
            return LARGE_DOCUMENTS_TIMEOUT;
        }
        return device.getTimeout();
    }

    @Override
    public synchronized SignResult sign(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Signing takes three steps: a start packet, the data packets, then a finish packet that
        // returns the signature. Data goes out remainder first; for example, 5000 bytes are sent
        // as 904 and then 4096.
        session.send(new TokenPacket.Builder()
                .setCommand(81)
                .addContent(ZERO_CONTENT)
                .build()
        );

        int length = data.length;
        int start = 0;
        int end = length % EXTERNAL_SIGN_PACKET_LEN;
        //NOTE: data is sent in packets of at most EXTERNAL_SIGN_PACKET_LEN bytes
        if (end > 0) {
            session.send(new TokenPacket.Builder()
                    .setCommand(82)
                    .addContentAsBlob(Arrays.copyOfRange(data, start, end))
                    .build()
            );
        }
        for (int i = 0; i < length / EXTERNAL_SIGN_PACKET_LEN; i++) {
            start = end;
            end += EXTERNAL_SIGN_PACKET_LEN;
            session.send(new TokenPacket.Builder()
                    .setCommand(82)
                    .addContentAsBlob(Arrays.copyOfRange(data, start, end))
                    .build()
            );
        }

        byte[] packet = session.send(new TokenPacket.Builder()
                .setCommand(83)
                .addContent(ZERO_CONTENT)
                .build()
        );

        // The finish reply holds a sign blob and ends with a four-byte little-endian counter.
        byte[] sign = readBlob(packet);
        byte[] counter = Arrays.copyOfRange(packet, packet.length - INT_SIZE, packet.length);
        return new SignResult(sign, bytesToUnsignedInt(reverse(counter)));
    }

    @Override
    public synchronized long getSignCounter() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] read = session.send(new TokenPacket.Builder()
                .setCommand(84)
                .build()
        );
        // Reverses the whole reply and reads its first four bytes, which gives the little-endian
        // counter when the reply is exactly four bytes long.
        return bytesToUnsignedInt(reverse(read));
    }

    @Override
    public synchronized void setLabel(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Content: a zero byte, the label length as one byte, then the label bytes. The leading
        // zero is the same value getLabel sends to request the label.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x00);
        baos.write(data.length);
        baos.write(data);
        session.send(new TokenPacket.Builder()
                .setCommand(18)
                .addContent(baos.toByteArray())
                .build()
        );
    }

    @Override
    public synchronized void registerSaleCorrection(byte[] sum) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        session.send(new TokenPacket.Builder()
                .setCommand(116)
                .addContentAsBlob(sum)
                .build()
        );
    }

    @Override
    public synchronized void registerSaleCancellation(CancellationParam cancellation) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        BinaryAmount amount = cancellation.getAmount();
        // Content order: currency blob, amount blob, corrections count reversed to little-endian,
        // corrections sum blob.
        session.send(new TokenPacket.Builder()
                .setCommand(117)
                .addContentAsBlob(amount.getCurrency())
                .addContentAsBlob(amount.getValue())
                .addContent(reverse(cancellation.getCorrectionsCount()))
                .addContentAsBlob(cancellation.getCorrectionsSum())
                .build()
        );
    }

    @Override
    public synchronized TimeSyncData generateTimeSync() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] data = session.send(new TokenPacket.Builder()
                .setCommand(118)
                .build()
        );
        // The reply is two consecutive blobs; the second starts after the first blob's two-byte
        // length and its data.
        byte[] document = readBlob(data);
        byte[] sign = readBlob(Arrays.copyOfRange(data, document.length + BLOB_SIZE, data.length));
        return new TimeSyncData(document, sign);
    }

    @Override
    public synchronized void acceptTimeSync(TimeSyncData data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Sends sign before document, the reverse of the order in which generateTimeSync reads
        // them.
        session.send(new TokenPacket.Builder()
                .setCommand(119)
                .addContentAsBlob(data.getSign())
                .addContentAsBlob(data.getDocument())
                .build()
        );
    }

    @Override
    public synchronized void enableLowPowerMode() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        session.send(new TokenPacket.Builder()
                .setCommand(161)
                .build()
        );
    }

    @Override
    public synchronized byte[] getCashDeskState() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] result = session.send(new TokenPacket.Builder()
                .setCommand(136)
                .build()
        );
        return readBlob(result);
    }

    @Override
    public synchronized int cleanLeadingStateBlocks() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] cleanedBlocksCount = session.send(new TokenPacket.Builder()
                .setCommand(137)
                .build()
        );
        // Reverses the reply and reads two bytes, which gives the count for a two-byte
        // little-endian reply.
        return bytesToUnsignedShort(reverse(cleanedBlocksCount));
    }

    @Override
    public synchronized void prepareToFirmwareUpgrade() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        session.send(new TokenPacket.Builder()
                .setCommand(166)
                .build()
        );
    }

    /**
     * Reads the size first, then requests slices of at most 7577 bytes. Example: size 10000 gives
     * 7577 bytes at offset 0 and 2423 at offset 7577. The do-while sends one request even when the
     * size is 0.
     */
    private byte[] getDocumentByChunks(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        int size = getDocumentSize(index);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int offset = 0;
        do {
            final int chunk = Math.min(size, 7577);
            baos.write(readDocumentChunk(index, offset, chunk));
            size -= chunk;
            offset += chunk;
        } while (size > 0);
        return baos.toByteArray();
    }

    /**
     * Same slicing as getDocumentByChunks, but size and offset are long values, so offsets beyond
     * the two-byte range can be read.
     */
    private byte[] getLargeDocumentByChunks(long index, long documentSize, int timeout) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long size = documentSize;
        long offset = 0;
        do {
            final int chunk = (int) Math.min(size, 7577L);
            baos.write(readLargeDocumentChunk(index, offset, chunk, timeout));
            size -= chunk;
            offset += chunk;
        } while (size > 0);
        return baos.toByteArray();
    }

    /**
     * Index and offset go out as four-byte little-endian values and size as two bytes.
     */
    private byte[] readLargeDocumentChunk(long index, long offset, int size, int timeout) throws IOException, DeviceNotConnectedException, FiscalTokenException {
        byte[] indexArray = reverse(unsignedIntToBytes(index));
        byte[] offsetArray = reverse(unsignedIntToBytes(offset));
        byte[] sizeArray = reverse(unsignedShortToBytes(size));

        byte[] packet = session.send(new TokenPacket.Builder()
            .setCommand(124)
            .addContent(indexArray)
            .addContent(offsetArray)
            .addContent(sizeArray)
            .build(), timeout
        );
        return readBlob(packet);
    }

    /**
     * Reads the whole document in one exchange; used when chunked reads are not supported.
     */
    private byte[] getDocumentContent(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] indexArray = reverse(unsignedShortToBytes(index));
        return readBlob(session.send(new TokenPacket.Builder()
                .setCommand(107)
                .addContent(indexArray)
                .build()
        ));
    }

    private DocumentRef getDocumentType(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] indexArray = reverse(unsignedShortToBytes(index));
        // The first two reply bytes are the type and subtype.
        byte[] read = session.send(new TokenPacket.Builder()
                .setCommand(121)
                .addContent(indexArray)
                .build()
        );
        return new DocumentRef(read);
    }

    private DocumentInfo getDocumentInfo(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] indexArray = reverse(unsignedShortToBytes(index));
        // Reply: a sign blob, then an id blob right after it, with the counter in the last four
        // bytes.
        byte[] data = session.send(new TokenPacket.Builder()
                .setCommand(108)
                .addContent(indexArray)
                .build()
        );
        byte[] sign = readBlob(data);
        byte[] id = readBlob(Arrays.copyOfRange(data, BLOB_SIZE + sign.length, data.length));
        byte[] counter = Arrays.copyOfRange(data, data.length - INT_SIZE, data.length);
        return new DocumentInfo(id, sign, bytesToUnsignedInt(reverse(counter)));
    }

    private int getDocumentSize(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] indexArray = reverse(unsignedShortToBytes(index));
        // The reply is a two-byte little-endian size; reversing it gives the big-endian order that
        // bytesToUnsignedShort reads.
        byte[] data = session.send(new TokenPacket.Builder()
                .setCommand(109)
                .addContent(indexArray)
                .build()
        );
        return bytesToUnsignedShort(reverse(data));
    }

    private void remove(byte[] request, byte[] sign, int timeout) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        session.send(new TokenPacket.Builder()
                .setCommand(110)
                .addContentAsBlob(sign)
                .addContentAsBlob(request)
                .build(),
            timeout
        );
    }

    private byte[] loadCertificate() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return readBlob(session.send(new TokenPacket.Builder()
                .setCommand(77)
                .build()
        ));
    }

    /**
     * Length fields are two bytes, low byte first. Example: {0x34,0x12} gives 0x1234 = 4660.
     */
    private int readLength(byte[] packet) {
        return bytesToUnsignedShort(new byte[]{packet[1], packet[0]});
    }

    /**
     * Copies len bytes starting at offset 2; a reply shorter than 2 + len makes System.arraycopy
     * throw.
     */
    private byte[] readBlob(byte[] packet) {
        int len = readLength(packet);
        byte[] array = new byte[len];
        System.arraycopy(packet, 2, array, 0, array.length);
        return array;
    }

    /**
     * Swaps in place and returns the same array, so the argument itself is changed. Callers use it
     * to turn big-endian bytes from longToBytes into little-endian wire order and back.
     */
    private byte[] reverse(byte[] array) {
        for (int i = 0, j = array.length - 1; j > i; i++, j--) {
            byte tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
        }
        return array;
    }

    /**
     * Reads the first four bytes as big-endian; any further bytes are ignored.
     */
    private long bytesToUnsignedInt(byte[] bytes) {
        return bytesToLong(bytes, INT_SIZE);
    }

    private int bytesToUnsignedShort(byte[] bytes) {
        return (int) bytesToLong(bytes, BLOB_SIZE);
    }

    /**
     * Example: 0x1234 becomes {0x12,0x34}, which callers then reverse to {0x34,0x12}.
     */
    private byte[] unsignedShortToBytes(int v) {
        return longToBytes(v, BLOB_SIZE);
    }

    private byte[] unsignedIntToBytes(long v) {
        return longToBytes(v, INT_SIZE);
    }

    /**
     * Fills from the end, so the result is big-endian. Bits above len bytes are dropped; for
     * example, 0x10000 at len 2 becomes {0,0}.
     */
    private byte[] longToBytes(long l, int len) {
        byte[] result = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            result[i] = (byte) (l & 0xFF);
            l >>= 8;
        }
        return result;
    }

    /**
     * Masks each byte with 0xFF so signed bytes add as 0..255, keeping the result non-negative for
     * len up to 4.
     */
    private long bytesToLong(byte[] bytes, int len) {
        long result = 0;
        for (int i = 0; i < len; i++) {
            result <<= 8;
            result |= (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * Guards counts read as unsigned four-byte values, which can reach 4294967295 and so exceed
     * the int range.
     */
    private int longToInt(long value, String name) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalStateException(String.format("%s value (%d) is out of range of integer values", name, value));
        }
        return (int)value;
    }

    /**
     * Holds the parsed document-info reply: id, sign and counter.
     */
    private class DocumentInfo {
        final byte[] id;
        final byte[] sign;
        final long counter;

        DocumentInfo(byte[] id, byte[] sign, long counter) {
            this.id = id;
            this.sign = sign;
            this.counter = counter;
        }
    }

    /**
     * Type 0 marks service blocks, which document listings skip. Type 2 marks queue-file
     * documents, which are wrapped with their subtype. Any other type becomes a plain
     * TokenDocument.
     */
    private class DocumentRef {
        final int type;
        final int sub;

        DocumentRef(byte[] array) {
            // Byte values are sign-extended into int, which does not affect the checks against 0
            // and 2.
            this(array[0], array[1]);
        }

        DocumentRef(int type, int sub) {
            this.type = type;
            this.sub = sub;
        }

        boolean isService() {
            return 0 == type;
        }

        boolean isQFile() {
            return 2 == type;
        }
    }

}
