package by.calrimex;

import by.calrimex.skodocumens.SkoDocumentBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers shared by the fiscal module classes.
 */
public class Utils {

    /**
     * Formats a date as the documents do: pattern {@link SkoDocumentBase#STR_DT_PATTERN} in the
     * default time zone, "null" for a missing date.
     */
    public static String dateToString(Date d) {
        if (d == null) {
            return "null";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(SkoDocumentBase.STR_DT_PATTERN);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(d);
    }
}
