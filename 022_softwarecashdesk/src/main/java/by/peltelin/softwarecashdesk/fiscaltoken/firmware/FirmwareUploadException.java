/*
 * Checked exception that carries a numeric firmware upload error code. The one-argument
 * constructor builds the message from the code through a fixed switch of symbolic names. The
 * two-argument constructor keeps whatever message the caller supplies. Either way, getCode returns
 * the raw code.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.firmware;

public class FirmwareUploadException extends Exception {
    private final int code;

    public FirmwareUploadException(int code) {
        this(code, codeToMessage(code));
    }

    public FirmwareUploadException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Known codes map to symbolic names. Any other code, including 0 and 6, falls to a generic
     * message with the code in lowercase hex in brackets: 31 gives "[1f]", and -1 gives
     * "[ffffffff]".
     */
    private static String codeToMessage(int code) {
        switch (code) {

            case 0x01:
                return "ERR_WR_FLASH";

            case 0x02:
                return "ERR_CMP_FLASH";

            case 0x03:
                return "ERR_SUPER_MAC1";

            case 0x04:
                return "ERR_CPM_SUPER_MAC";

            case 0x05:
                return "ERR_SUPER_MAC2";

            case 0x07:
                return "ERR_HEADER";

            case 0x08:
                return "ERR_TARGET";

            case 0x09:
                return "ERR_ADDR";

            case 0x0A:
                return "ERR_WR_VPARS";

            case 0x0B:
                return "ERR_CMP_WR_VPARS";

            case 0x0C:
                return "ERR_MAC";

            case 0x0D:
                return "ERR_CRC";

            case 0x0E:
                return "ERR_CPM_CRC";

            default:
                return "Ошибка [" + Integer.toHexString(code) + "]";
        }
    }

    public int getCode() {
        return code;
    }
}
