/*
 * Maps each signature type to its wire string: Jackson writes getValue and reads through forValue.
 */
package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Тип подписи в запросах к серверу фискализации.
 */
public enum SignatureType {
    CMS_SI_MIN_BIGN("cms-si-min/bign");

    private final String value;

    SignatureType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SignatureType forValue(String value) {
        // Matching is exact and case-sensitive; a null or unknown string matches no constant and
        // ends in the exception below.
        for (SignatureType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown signature type " + value);
    }
}
