/*
 * Parses one option token into a name and an optional value split at the first colon, trimming
 * both parts. A token without a colon gives a name and a null value, and typed getters convert the
 * value only when called.
 */
package by.peltelin.crypto.tool;

public class Option {
    private static final String DELIMITER = ":";

    private String name;
    private String value;

    public Option(String option) {
        // Only the first colon splits, so " key : a:b " gives name "key" and value "a:b".
        int delimPos = option.indexOf(DELIMITER);
        
        if(delimPos == -1) {
            this.name = option;
            
            this.name = this.name.trim();
            
            this.value = null;
        }else {
            this.name = option.substring(0, delimPos);
            this.value = option.substring(delimPos + 1);
            
            this.name = this.name.trim();
            this.value = this.value.trim();
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("name")
            .append(" = ")
            .append(name);

        sb.append("; ");

        sb.append("value")
            .append(" = ")
            .append(value);

        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Gives true only for "true" in any letter case, and false for null or any other text.
     */
    public boolean getBooleanValue() {
        return Boolean.valueOf(value);
    }

    /**
     * Throws NumberFormatException when the value is null or not a decimal int.
     */
    public int getIntegerValue() {
        return Integer.parseInt(value);
    }
}
