/*
 * Defines the result objects returned as JSON, as public nested types with public fields. Most of
 * them carry a Result flag and ErrorText, with payload fields beside them. ResPinRequest and the
 * two Extended types carry data only. SkoDocumentMZReportExtended adds totals maps and shift state
 * to an inherited report, and ResXZ embeds it.
 */
package by.calrimex.titanpossdklib;

import by.calrimex.skodocumens.SkoDocumentBase;
import by.calrimex.skodocumens.SkoDocumentBaseItnrm;
import by.calrimex.skodocumens.SkoDocumentMZReport;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

public class WebResults {

    public static class ResBool {

        public boolean Result;
        public String ErrorText;
    }

    public static class ResLong {

        /**
         * A boxed Long, unlike the primitives used elsewhere, so it can hold null and be written
         * as JSON null when there is no value.
         */
        public Long Result;
        public String ErrorText;
    }

    public static class ResDocument {

        public boolean Result;
        public String UID;
        /**
         * Integer rather than int, so the number can be null while Result and ErrorText still
         * describe the outcome.
         */
        public Integer Number;
        public String Position;
        public String Currency;
        public String ErrorText;
    }

    public static class ResCheckCertificate {

        public boolean CertificateState;
        public boolean Result;
        /**
         * Written as text: four-digit year, month and day, a literal T, then 24-hour hours,
         * minutes and seconds. The string has no milliseconds and no zone offset.
         */
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
        public Date CertificateExpDate;
        public String ErrorText;
    }

    public static class ResRegInfo {

        public boolean Result;
        public String ErrorText;
        public long Unp;
        public String CashRegisterID;
        public String SerialNumber;
        public String OrganizationName;
        public String TradeAddr;
        public boolean IsRegistreted;
        public String SkoModel;
        public String SkoVersion;
        public String SkoType;
        /**
         * Same pattern and zone handling as the certificate date in ResCheckCertificate.
         */
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
        public Date CertificateExpDate;
    }

    public static class ResPinRequest {

        public String Pin;
        public String Cashier;
    }

    public static class ResInfo {

        public boolean Result;
        public String ErrorText;
        public long DocumentsCount;
        public String DocumentsSenderStatus;
        public String RevocationServiceStatus;
        public boolean ShiftOpened;
        public BigDecimal CashIn;
        /**
         * Serialized as a JSON object with one member per key, each value a decimal amount.
         */
        public HashMap<String, BigDecimal> CashInAll;
        public long NextCheckNumber;
        public int NextReportNumber;
        public String CertExpDate;
        /**
         * Typed as Object, so any value Jackson can write may appear here, not only a boolean.
         */
        public Object IsBlocked;
        public String BlockedText;
        public double OldestDocumentAge;
        public int DocumentMaxLength;
        public double SkoMemAvailPrc;
    }

    public static class SkoDocumentMZReportExtended extends SkoDocumentMZReport {

        public HashMap<String, BigDecimal> CashInAll;
        public HashMap<String, BigDecimal> CumulativeTotals;
        public boolean ShiftOpened;
        public int LastRollbackDocNumber;
    }

    public static class SkoDocumentBaseItnrmExtended {

        public Object AuxCheckData;
        SkoDocumentBaseItnrm BaseInternDoc;
    }

    public static class ResXZ {

        public boolean Result;
        public String ErrorText;
        public WebResults.SkoDocumentMZReportExtended Report;
    }

    public static class ResSkoDocument {

        public boolean Result;
        public String ErrorText;
        public String Kind;
        public SkoDocumentBase Document;
        public Object AuxCheckData;
    }

}
