package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Многоцелевой класс ЭП, используемый рядом методов интерфейса FiscalSoftwareToken:
 * 1. sign
 * 2. getDocument
 *
 * @see FiscalSoftwareToken#sign(byte[])
 * @see by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken#getDocument(int)
 */
public class Signature {

    /**
     * Every instance gets this type, because no constructor accepts another.
     */
    private static final String DEFAULT_TYPE = "cms-si-min/bign";

    private final byte[] value;
    private final String type;

    /**
     * The byte array is stored and returned without copying.
     */
    public Signature(byte[] value) {
        this.value = value;
        this.type = DEFAULT_TYPE;
    }

    /**
     * @return Сформированная подпись
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * @return Тип подписи
     */
    public String getType() {
        return type;
    }
}
