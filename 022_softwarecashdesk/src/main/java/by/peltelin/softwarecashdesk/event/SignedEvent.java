/*
 * Pairs a DeviceEvent with its signature by copying each field of the event through its getters
 * into the superclass. The result does not refer to the original event object, though the Date is
 * shared.
 */
package by.peltelin.softwarecashdesk.event;

/**
 * Событие, подписанное токеном.
 */
public class SignedEvent extends DeviceEvent {
    private final Signature signature;

    public SignedEvent(DeviceEvent event, Signature signature) {
        super(event.getTokenSerial(), event.getCashRegisterId(), event.getDate(), event.getCode(),
                event.getParameter(), event.getAttachment());
        this.signature = signature;
    }

    public Signature getSignature() {
        return signature;
    }

    /**
     * Подпись события: тип, значение и сертификат токена (DER).
     */
    public static class Signature {
        /**
         * The type is a plain string here, not the SignatureType enum of the request classes, so
         * any value is accepted.
         */
        private final String type;
        private final byte[] value;
        private final byte[] certificate;

        public Signature(String type, byte[] value, byte[] certificate) {
            this.type = type;
            this.value = value;
            this.certificate = certificate;
        }

        public String getType() {
            return type;
        }

        public byte[] getValue() {
            return value;
        }

        public byte[] getCertificate() {
            return certificate;
        }
    }
}
