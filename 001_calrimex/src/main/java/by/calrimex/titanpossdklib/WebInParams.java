/*
 * Holds the data classes that carry input values, as public nested types with public fields. Under
 * Jackson's default field mapping, each field name is used directly as the JSON property name.
 * Several classes extend SkoDocument classes and add extra fields, such as free-form AuxCheckData,
 * on top of the inherited document fields.
 */
package by.calrimex.titanpossdklib;

import by.calrimex.skodocumens.SkoDocumentMCheck;
import by.calrimex.skodocumens.SkoDocumentMReturn;
import by.calrimex.skodocumens.SkoDocumentMRollback;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.ArrayList;

public class WebInParams {

    public static class InDepositWithdraw {

        public BigDecimal Sum;
        /**
         * Dropped from serialized JSON when null; reading input is not affected by this setting.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String DocCurrency;
    }

    public static class InCancellation {

        public BigDecimal Sum;
        public int CorrectionsCount;
        public BigDecimal CorrectionsSum;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String Currency;
    }

    public static class InMCheck extends SkoDocumentMCheck {

        /**
         * Starts as an empty list, so it stays non-null when the input has no Corrections key.
         */
        public ArrayList<BigDecimal> Corrections = new ArrayList<>();
        /**
         * Declared as Object, so Jackson fills it with whatever JSON shape arrives: maps, lists,
         * strings, numbers or booleans.
         */
        public Object AuxCheckData;
    }

    public static class InMReturn extends SkoDocumentMReturn {

        public Object AuxCheckData;
    }

    public static class InMRollback extends SkoDocumentMRollback {

        public Object AuxCheckData;
        public BigDecimal TotalCashSum;
        public BigDecimal TotalCashlessSum;
        public BigDecimal TotalOtherSum;
    }

    public static class InDownloadDocument extends SkoDocumentMCheck {

        public int DocNumber;
        public int[] DocTypes;
    }

    public static class InMOrders {

        public boolean Enabled;
        public int OrdersCount;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public BigDecimal OrdersSum = BigDecimal.ZERO;
        public int OrdersCancelCount;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public BigDecimal OrdersCancelSum = BigDecimal.ZERO;
        public int OrdersClosedCount;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public BigDecimal OrdersClosedSum = BigDecimal.ZERO;
        public int OrdersCorrectionCount;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public BigDecimal OrdersCorrectionSum = BigDecimal.ZERO;
        public int OrdersMovedCount;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public BigDecimal OrdersMovedSum = BigDecimal.ZERO;
    }
}
