/*
 * Splits a semicolon-separated string into Option objects kept in input order, then offers lookup
 * by position or by name. StringTokenizer skips empty tokens, so "a:1;;b" yields two options and
 * an empty string yields none. Name lookup is a linear, case-insensitive scan that returns the
 * first match, so a repeated name hides its later entries.
 */
package by.peltelin.crypto.tool;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class OptionsList {
    private static final String DELIMITER = ";";
    
    private List<Option> options;

    public OptionsList(String options) {
        this.options = new LinkedList<Option>();
        
        StringTokenizer st = new StringTokenizer(options, DELIMITER);
        while(st.hasMoreTokens()) {
            this.options.add(new Option(st.nextToken()));
        }
    }

    /**
     * Writes each option's name and value on its own line, each line ended by CRLF.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        Iterator i = iterator();
        while(i.hasNext()) {
            Option option = (Option) i.next();
            sb.append(option);
            sb.append("\r\n");
        }

        return sb.toString();
    }
    
    /**
     * The index is zero-based in input order, and an out-of-range index throws from the list.
     */
    public Option getOption(int i) {
        return (Option) options.get(i);
    }
    
    /**
     * Returns null for a null name or when no option name matches.
     */
    public Option getOption(String optionName) {
        if (optionName == null) {
            return null;
        }
        
        Iterator i = iterator();
        while (i.hasNext()) {
            Option option = (Option) i.next();
            if (optionName.equalsIgnoreCase(option.getName())) {
                return option;
            }
        }
        
        return null;
    }
    
    public boolean containsOption(String optionName) {
        return (getOption(optionName) != null) ? true : false;
    }

    public Iterator iterator() {
        return options.iterator();
    }
}
