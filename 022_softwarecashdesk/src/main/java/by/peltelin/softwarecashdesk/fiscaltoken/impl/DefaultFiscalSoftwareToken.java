/*
 * Adapts an IHidFiscalToken and its HidDevice to FiscalSoftwareToken. Device commands go through
 * call(), which runs one command and turns library exceptions into this package's ones. A document
 * is written through the Document that createDocument returns, which begins the token's
 * q-transaction on its first write, and registerDocument releases it. Stored documents are read
 * back and converted by wrap into server request objects. Time-sync and key-set data pass between
 * the token and the server as byte arrays; the certificate read at construction is reused for
 * registration info and signed events.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.cheque.rest.request.FiscalUserDoc;
import by.peltelin.fiscal.cheque.rest.request.UserDoc;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.fiscal.hidapi.token.IHidFiscalTokenInfo;
import by.peltelin.fiscal.hidapi.token.ITokenDocument;
import by.peltelin.fiscal.hidapi.token.ITokenDocumentTicket;
import by.peltelin.fiscal.hidapi.token.ITokenQDocument;
import by.peltelin.fiscal.hidapi.token.QueueSizeInfo;
import by.peltelin.fiscal.hidapi.token.SignResult;
import by.peltelin.fiscal.hidapi.token.TokenDocumentTemplate;
import by.peltelin.fiscal.hidapi.token.param.KeySet;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;
import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.peltelin.softwarecashdesk.fiscaltoken.BlocksMemoryUsage;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.KeySetRecord;
import by.peltelin.softwarecashdesk.fiscaltoken.Signature;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenRegistrationInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Document;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ChequeAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.CustomDocumentAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ReportAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserFormedTokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;
import by.peltelin.softwarecashdesk.util.Hex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * {@link FiscalSoftwareToken} over the token command layer. Device statuses become
 * {@link TokenException}, a lost device {@link UnpluggedTokenException}, a refused PIN or PUK
 * {@link TokenAuthorizationException}.
 * <p>
 * User documents are q-files of type 1 (cheque), 2 (report) or 3 (custom document); their date is
 * stored as six bytes: year - 2000, month, day, hour, minute, second. Document ids are shown as hex
 * strings.
 */
final class DefaultFiscalSoftwareToken implements FiscalSoftwareToken {
    /**
     * Role numbers passed to token.authorize by pinCodeAuth and pukCodeAuth respectively.
     */
    private static final int PIN_ROLE = 0;
    private static final int PUK_ROLE = 1;

    /**
     * createDocument writes these codes into the template, and wrap reads them back to choose
     * FiscalUserDoc for cheques and reports.
     */
    static final int CHEQUE_TYPE = 1;
    static final int REPORT_TYPE = 2;
    static final int CUSTOM_TYPE = 3;

    /**
     * Closed only by close(), after the token session; logOut leaves it open.
     */
    private final HidDevice device;
    private final IHidFiscalToken token;
    private final TokenDeviceInfo deviceInfo;
    /**
     * Read once and reused by getTokenRegistrationInfo and signEvent without going back to the
     * device.
     */
    private final byte[] certificate;

    /**
     * Reads the token certificate, which events are signed with and registration data come from.
     */
    DefaultFiscalSoftwareToken(HidDevice device, IHidFiscalToken token, TokenDeviceInfo deviceInfo)
            throws IOException, FiscalTokenException, DeviceNotConnectedException {
        this.device = device;
        this.token = token;
        this.deviceInfo = deviceInfo;
        // The constructor does not use call(), so a failure here reaches the caller as the raw
        // library exception.
        this.certificate = token.getCertificate();
    }

    /**
     * One token command; its device errors are mapped by {@link #call(TokenCall)}.
     */
    private interface TokenCall<T> {
        T run() throws IOException, FiscalTokenException, DeviceNotConnectedException;
    }

    /**
     * IOException and unchecked exceptions pass through unchanged. FiscalTokenException keeps its
     * code as TokenException.errorCode, and DeviceNotConnectedException becomes
     * UnpluggedTokenException.
     */
    private static <T> T call(TokenCall<T> command) throws IOException, TokenException, UnpluggedTokenException {
        try {
            return command.run();
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }

    @Override
    public TokenDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public TokenRegistrationInfo getTokenRegistrationInfo() throws IOException, UnpluggedTokenException, TokenException {
        // The organization, UNP, device id and registered flag come fresh from the token on each
        // call; the certificate is the cached one.
        IHidFiscalTokenInfo info = call(token::getTokenInfo);
        return new TokenRegistrationInfo(info.getOrganizationName(), info.getUnp(), info.getDeviceId(),
                info.isRegistered(), certificate);
    }

    @Override
    public void pinCodeAuth(String pin) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
        // Length is checked against the device limits before any device command. For example, with
        // limits 4 to 8, "123" and null are refused locally.
        if (pin == null || pin.length() < deviceInfo.getPinCodeLength() || pin.length() > deviceInfo.getPinCodeMaxLength()) {
            throw new TokenAuthorizationException("Неверное значение pin-кода");
        }
        authorize(PIN_ROLE, pin);
    }

    @Override
    public void pukCodeAuth(String puk) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
        // Same local check as for the PIN, using the PUK limits.
        if (puk == null || puk.length() < deviceInfo.getPukCodeLength() || puk.length() > deviceInfo.getPukCodeMaxLength()) {
            throw new TokenAuthorizationException("Неверное значение puk-кода");
        }
        authorize(PUK_ROLE, puk);
    }

    /**
     * Maps the same two device exceptions as call(). It also turns IncorrectPinException and
     * IllegalMesssageException into TokenAuthorizationException, which call() does not catch.
     */
    private void authorize(int role, String code) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
        try {
            token.authorize(role, code);
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        } catch (IncorrectPinException | IllegalMesssageException e) {
            throw new TokenAuthorizationException("Ошибка авторизации: " + e.getMessage(), e);
        }
    }

    /**
     * Closes the session; the next command opens a new, not authorized one.
     */
    @Override
    public void logOut() throws IOException, TokenException, UnpluggedTokenException {
        // Runs the same token.close() as close(), but keeps the HidDevice open so the token can
        // still be used.
        call(() -> {
            token.close();
            return null;
        });
    }

    @Override
    public void changePinCode(String pinCode) throws IOException, TokenException, UnpluggedTokenException {
        call(() -> {
            token.changePin(pinCode);
            return null;
        });
    }

    @Override
    public void setLabel(String label) throws IOException, UnpluggedTokenException, TokenException {
        call(() -> {
            // The label is sent as UTF-8 bytes; a null label throws NullPointerException inside
            // the command.
            token.setLabel(label.getBytes(StandardCharsets.UTF_8));
            return null;
        });
    }

    @Override
    public void close() throws IOException, TokenException, UnpluggedTokenException {
        // The finally block releases the device even when closing the session fails or the token
        // is unplugged. The mapped exception still propagates after device.close().
        try {
            call(() -> {
                token.close();
                return null;
            });
        } finally {
            device.close();
        }
    }

    @Override
    public void enableLowPowerMode() throws IOException, TokenException, UnpluggedTokenException {
        call(() -> {
            token.enableLowPowerMode();
            return null;
        });
    }

    /**
     * The q-file transaction begins with the first {@link Document#write}; further writes append
     * to it.
     */
    @Override
    public Document createDocument(DocumentAttributes attrs) throws IOException, UnpluggedTokenException, TokenException {
        final TokenDocumentTemplate template;
        // A cheque puts its number in the second template argument and a report in the third. The
        // unused slot is 0, a custom document has both at 0, and each date is packed by toBytes.
        if (attrs instanceof ChequeAttributes) {
            ChequeAttributes cheque = (ChequeAttributes) attrs;
            template = new TokenDocumentTemplate(CHEQUE_TYPE, cheque.getNumber(), 0, toBytes(cheque.getDate()));
        } else if (attrs instanceof ReportAttributes) {
            ReportAttributes report = (ReportAttributes) attrs;
            template = new TokenDocumentTemplate(REPORT_TYPE, 0, report.getNumber(), toBytes(report.getDate()));
        } else if (attrs instanceof CustomDocumentAttributes) {
            template = new TokenDocumentTemplate(CUSTOM_TYPE, 0, 0, toBytes(((CustomDocumentAttributes) attrs).getDate()));
        } else {
            // Null or any other attributes type fails before a device command.
            throw new IllegalArgumentException("Unsupported document attributes "
                    + (attrs == null ? "null" : attrs.getClass().getSimpleName()));
        }
        return new Document() {
            // Set only after beginQTransaction returns. If the begin fails, the next write retries
            // it; once it has succeeded, later writes only append.
            private boolean begun;

            @Override
            public void write(byte[] data) throws IOException, UnpluggedTokenException, TokenException {
                call(() -> {
                    if (!begun) {
                        token.beginQTransaction(template);
                        begun = true;
                    }
                    token.appendQTransaction(data);
                    return null;
                });
            }
        };
    }

    @Override
    public String registerDocument(Document tx) throws IOException, UnpluggedTokenException, TokenException {
        // Releases the current q-transaction and returns the id the token gives, hex-encoded with
        // Hex.bytesToHexString.
        return Hex.bytesToHexString(call(token::releaseQTransaction));
    }

    /**
     * The token signs every document itself; a user signature has no place in the q-file.
     */
    @Override
    public String registerDocument(Document tx, byte[] sign) throws IOException, UnpluggedTokenException, TokenException {
        throw new UnsupportedOperationException("The token signs documents itself");
    }

    @Override
    public byte[] getCashDeskState() throws IOException, UnpluggedTokenException, TokenException {
        return call(token::getCashDeskState);
    }

    @Override
    public long getNextChequeNumber() throws IOException, UnpluggedTokenException, TokenException {
        return call(token::getNextChequeNumber);
    }

    @Override
    public int getNextReportNumber() throws IOException, UnpluggedTokenException, TokenException {
        return call(token::getNextReportNumber);
    }

    /**
     * The state goes to the token's state blocks; the date has no place there.
     */
    @Override
    public void writeCashDeskState(DocumentDate date, byte[] data) throws IOException, UnpluggedTokenException, TokenException {
        call(() -> {
            token.writeCashDeskState(data);
            return null;
        });
    }

    @Override
    public Enumeration<TokenDocument> getDocuments() throws IOException, UnpluggedTokenException, TokenException {
        // Only fetching the source enumeration goes through call(). Each element is wrapped lazily
        // in nextElement, and errors raised while iterating are not mapped.
        Enumeration<ITokenDocument> documents = call(token::getDocuments);
        return new Enumeration<TokenDocument>() {
            @Override
            public boolean hasMoreElements() {
                return documents.hasMoreElements();
            }

            @Override
            public TokenDocument nextElement() {
                return wrap(documents.nextElement());
            }
        };
    }

    @Override
    public List<TokenDocument> getDocuments(int maxCount) throws IOException, UnpluggedTokenException, TokenException {
        List<TokenDocument> documents = new ArrayList<>();
        // The list is built eagerly and returned mutable, unlike getKeySet.
        for (ITokenDocument document : call(() -> token.getDocuments(maxCount))) {
            documents.add(wrap(document));
        }
        return documents;
    }

    /**
     * Only an accepted ticket with the server's acknowledgement is passed to the token.
     */
    @Override
    public boolean acceptTicket(TokenDocumentTicket ticket) throws IOException, UnpluggedTokenException, TokenException {
        // A rejected ticket, or one of another implementation, gives false without touching the
        // device.
        if (!ticket.isAccepted() || !(ticket instanceof TokenDocumentTicketFacade)) {
            return false;
        }
        // Copied into final locals so the anonymous ITokenDocumentTicket below can return them.
        final byte[] request = ((TokenDocumentTicketFacade) ticket).getTicket().getRequest();
        final byte[] sign = ((TokenDocumentTicketFacade) ticket).getTicket().getSign();
        // A ticket missing its request or signature also gives false before any device command.
        if (request == null || sign == null) {
            return false;
        }
        // Passes the server's request and signature to token.remove. A refusal by the token
        // surfaces as a mapped exception, not as false.
        call(() -> {
            token.remove(new ITokenDocumentTicket() {
                @Override
                public byte[] getRequest() {
                    return request;
                }

                @Override
                public byte[] getSign() {
                    return sign;
                }
            });
            return null;
        });
        return true;
    }

    @Override
    public int getDocumentsCount() throws IOException, TokenException, UnpluggedTokenException {
        return call(token::getDocumentsCount);
    }

    /**
     * The token signs {@code tokenSerial|cashRegisterId|date (ms)|code|parameter|attachment} in
     * UTF-8.
     */
    @Override
    public SignedEvent signEvent(DeviceEvent event) throws IOException, UnpluggedTokenException, TokenException {
        // Example: serial "S1", register "R2", a date of 1000 ms, code 5, a null parameter and
        // attachment "x" give "S1|R2|1000|5||x". A null date leaves an empty field, so every event
        // has six fields.
        String data = event.getTokenSerial() + "|" + event.getCashRegisterId() + "|"
                + (event.getDate() == null ? "" : event.getDate().getTime()) + "|" + event.getCode() + "|"
                + nullToEmpty(event.getParameter()) + "|" + nullToEmpty(event.getAttachment());
        SignResult result = call(() -> token.sign(data.getBytes(StandardCharsets.UTF_8)));
        // Signature splits the raw result into type and value, and the cached certificate is
        // attached next to them.
        Signature signature = new Signature(result.getSign());
        return new SignedEvent(event, new SignedEvent.Signature(signature.getType(), signature.getValue(), certificate));
    }

    @Override
    public byte[] sign(byte[] data) throws IOException, UnpluggedTokenException, TokenException {
        // Returns the raw signature bytes, without the wrapping that signEvent adds.
        return call(() -> token.sign(data)).getSign();
    }

    @Override
    public long getSignCounter() throws IOException, UnpluggedTokenException, TokenException {
        return call(token::getSignCounter);
    }

    @Override
    public TimeSync generateTimeSyncRequest() throws IOException, TokenException, UnpluggedTokenException {
        // The document and signature become the TimeSync that HttpTimeClient.execute marshals and
        // sends to the server.
        TimeSyncData data = call(token::generateTimeSync);
        return new TimeSync(data.getDocument(), data.getSign());
    }

    @Override
    public boolean acceptTimeSyncTicket(TimeSyncTicket ticket) throws IOException, TokenException, UnpluggedTokenException {
        // Only an accepted ticket with both document and signature reaches the token; otherwise
        // the result is false and no command runs.
        if (!ticket.isAccepted() || ticket.getDocument() == null || ticket.getSign() == null) {
            return false;
        }
        // The server's answer goes back to the token in the same TimeSyncData shape that
        // generateTimeSync produced.
        call(() -> {
            token.acceptTimeSync(new TimeSyncData(ticket.getDocument(), ticket.getSign()));
            return null;
        });
        return true;
    }

    @Override
    public List<KeySetRecord> getKeySet() throws IOException, UnpluggedTokenException, TokenException {
        List<KeySetRecord> records = new ArrayList<>();
        // Each record's id, public key and certificate serial are hex-encoded, and its validity
        // bounds become Dates.
        for (KeySet.Record record : call(token::getServerKeySet).getKeys()) {
            records.add(new KeySetRecord(Hex.bytesToHexString(record.getKeyId()), Hex.bytesToHexString(record.getPubKey()),
                    Hex.bytesToHexString(record.getCertSn()), record.getNotBefore().toDate(), record.getNotAfter().toDate()));
        }
        // Read-only, so callers cannot change the snapshot.
        return Collections.unmodifiableList(records);
    }

    @Override
    public void updateKeySet(byte[] keySet) throws IOException, UnpluggedTokenException, TokenException {
        call(() -> {
            // The key set is uploaded as the given bytes, with no parsing here.
            token.uploadServerKeySet(keySet);
            return null;
        });
    }

    @Override
    public TokenDocument getDocument(int cryptoCounter) throws IOException, UnpluggedTokenException, TokenException, IndexOutOfBoundsException {
        // cryptoCounter is passed to the token as given, and the document that comes back is
        // converted by wrap.
        return wrap(call(() -> token.getDocument(cryptoCounter)));
    }

    @Override
    public TokenDocument getLastDocument() throws IOException, UnpluggedTokenException, TokenException {
        return wrap(call(token::getLastDocument));
    }

    @Override
    public TokenDocument getFirstDocument() throws IOException, UnpluggedTokenException, TokenException {
        return wrap(call(token::getFirstDocument));
    }

    @Override
    public BlocksMemoryUsage getBlocksMemoryUsage() throws IOException, UnpluggedTokenException, TokenException {
        // Maps occupied blocks, maximum blocks and document count, in that order, into
        // DefaultBlocksMemoryUsage.
        QueueSizeInfo size = call(token::getQueueSize);
        return new DefaultBlocksMemoryUsage(size.getOccupiedBlocksCount(), size.getMaxBlocksCount(), size.getDocumentsCount());
    }

    @Override
    public int cleanUnusedBlocks() throws IOException, UnpluggedTokenException, TokenException {
        // Returns the count reported by cleanLeadingStateBlocks unchanged.
        return call(token::cleanLeadingStateBlocks);
    }

    /**
     * Cheques and reports go to the server as fiscal documents, everything else as custom ones.
     */
    private TokenDocument wrap(ITokenDocument document) {
        // Documents that are not q-documents get type 0. For example, type 2 gives FiscalUserDoc,
        // while type 3 or 0 gives UserDoc.
        int type = document instanceof ITokenQDocument ? ((ITokenQDocument) document).getType() : 0;
        UserDoc doc = (type == CHEQUE_TYPE || type == REPORT_TYPE) ? new FiscalUserDoc() : new UserDoc();
        // Null when the date bytes are missing or shorter than six, and the request date is then
        // null as well.
        DocumentDate date = fromBytes(document.getDate());
        // The serial comes from this token's device info, not from the stored document.
        doc.setTokenSerial(deviceInfo.getSerialNumber());
        doc.setId(Hex.bytesToHexString(document.getId()));
        doc.setCounter(document.getCounter());
        doc.setDate(date == null ? null : date.toDate());
        doc.setContent(document.getDocument());
        doc.setSign(document.getSign());
        return new UserFormedTokenDocumentFacade(doc, date);
    }

    private static byte[] toBytes(DocumentDate date) {
        // Example: 2024 is stored as 24. A year below 2000, such as 24, is stored as is and comes
        // back as 2024 through toDate.
        int year = date.getYear() >= 2000 ? date.getYear() - 2000 : date.getYear();
        return new byte[]{(byte) year, (byte) date.getMonth(), (byte) date.getDay(),
                (byte) date.getHour(), (byte) date.getMinute(), (byte) date.getSecond()};
    }

    private static DocumentDate fromBytes(byte[] date) {
        if (date == null || date.length < 6) {
            return null;
        }
        // Only the year byte is read unsigned (0 to 255); the other bytes are taken as signed, and
        // values 0 to 127 come out unchanged. For example, {24, 3, 15, 9, 5, 0} gives 24-03-15
        // 09:05:00, which toDate reads as 2024.
        return new DocumentDate(date[0] & 0xFF, date[1], date[2], date[3], date[4], date[5]);
    }

    /**
     * Keeps a missing parameter or attachment as an empty field, so the signed string always has
     * five separators.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
