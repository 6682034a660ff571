/*
 * Parses a name:value string into trimmed parts and converts the value on request.
 */
package by.peltelin.crypto.tool;

public class Option {

    private static final String DELIMITER = ":";

    private String name;
    private String value;

    public Option(String option) {//name:value
        // Splits at the first colon only, so " a : b:c " gives name "a" and value "b:c"; without a
        // colon the value stays null.
        int delimPos = option.indexOf(DELIMITER);
        if (delimPos == -1) {
            name = option;
            name = name.trim();
            value = null;
        } else {
            name = option.substring(0, delimPos);
            value = option.substring(delimPos + 1);
            name = name.trim();
            value = value.trim();
        }
    }

    @Override
    public String toString() {
        return "name = " + name + "; value = " + value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean getBooleanValue() {
        return Boolean.valueOf(value);
    }

    public int getIntegerValue() {
        // Throws NumberFormatException for a null or non-decimal value, while getBooleanValue
        // yields false for anything but "true" in any case.
        return Integer.parseInt(value);
    }

}
