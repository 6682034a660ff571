/*
 * Extends the goods record with a price and a line sum, both starting at zero, and derives either
 * one from the other at two decimal places.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MGoodsRetRec extends MGoodsRecBase {
    @JsonProperty(required = false)
    public BigDecimal Price;//DEFAULT 0
    @JsonProperty(required = false)
    public BigDecimal Sum;//DEFAULT 0

    public MGoodsRetRec() {
        super();
        Price = BigDecimal.ZERO;
        Sum = BigDecimal.ZERO;
    }

    @Override
    public String convertToText() {
        StringBuilder sb = new StringBuilder(super.convertToText());
        sb.append(String.format(" Price:%.2f  Sum:%.2f\n", Price, Sum));

        return sb.toString();
    }

    public void caclSumByPriceAndCount() {
        // Rounds half up to cents: Count 1.5 times Price 2.35 is 3.525, which gives Sum 3.53.
        Sum = Count.multiply(Price).setScale(2, RoundingMode.HALF_UP);
    }

    public void calcPriceBySumAndCount() {
        // Divides to two places, rounding half up: 3.53 / 1.5 = 2.353… gives 2.35. A zero Count
        // throws ArithmeticException.
        Price = Sum.divide(Count, 2, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP);
    }
}
