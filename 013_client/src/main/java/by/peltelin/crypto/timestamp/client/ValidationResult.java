/*
 * Holds a pass or fail flag and the list of reasons explaining it; only code in this package can
 * build or change one, while callers read it through the getters.
 */
package by.peltelin.crypto.timestamp.client;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

    private boolean result;
    private List<String> reasons = new ArrayList<String>();

    /**
     * Starts as a failure with no reasons; the String constructor likewise fails, carrying one
     * reason.
     */
    ValidationResult() {
    }

    ValidationResult(boolean result) {
        this.result = result;
    }

    ValidationResult(boolean result, String reason) {
        this.result = result;
        reasons.add(reason);
    }

    ValidationResult(String reason) {
        this.result = false;
        reasons.add(reason);
    }

    final void addReason(String reason) {
        reasons.add(reason);
    }

    void setResult(boolean result) {
        this.result = result;
    }

    public final boolean getResult() {
        return result;
    }

    /**
     * Returns the live list, so changes made through it show up in this result.
     */
    public final List<String> getReasons() {
        return reasons;
    }

}
