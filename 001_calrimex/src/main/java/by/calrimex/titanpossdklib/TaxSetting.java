/*
 * Tax rate with an id, a name and a value; count and sum are accumulators that Jackson ignores
 * during serialization.
 */
package by.calrimex.titanpossdklib;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

public class TaxSetting {
    public int Id;
    public String Name;
    public BigDecimal Value;

    @JsonIgnore
    public int count;
    @JsonIgnore
    public BigDecimal sum;


    public TaxSetting() {
        Id = 0;
        Name = "";
        Value = BigDecimal.ZERO;
        count = 0;
        sum = BigDecimal.ZERO;
    }

    public TaxSetting(int i, String name, double val) {
        Id = i;
        Name = name;
        // BigDecimal.valueOf uses the double's string form, so 0.2 stays 0.2 and not its binary
        // expansion.
        Value = BigDecimal.valueOf(val);
        count = 0;
        sum = BigDecimal.ZERO;
    }
}
