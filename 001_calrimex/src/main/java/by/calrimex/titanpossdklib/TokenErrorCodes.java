/*
 * Gives names to numeric error codes, so callers compare against these constants instead of bare
 * numbers.
 */
package by.calrimex.titanpossdklib;

public class TokenErrorCodes {

    public static final int ERROR_24HOURS = 42;
    public static final int ERROR_7DAYS = 43;
    public static final int ERROR_NEGATIVE_SHIFT_BALANCE = 46;
    public static final int ERROR_SESSION_ALREADY_OPEN = 47;
    public static final int ERROR_OVERFLOW = 103;
}
