/*
 * One extra payment record with currency, payment type, amounts and a rate.
 * ExtraPayments.readFromJson fills its public fields through Jackson.
 */
package by.calrimex.skodocumens;

import java.math.BigDecimal;

public
class ExtraPaymentEntry
{
  public String Currency = "RUB";
  public int    PayType = 0;
  public BigDecimal Accept  = BigDecimal.ZERO;
  public BigDecimal Deposit = BigDecimal.ZERO;
  public BigDecimal Change  = BigDecimal.ZERO;
  public BigDecimal Eq      = BigDecimal.ZERO;
  public BigDecimal Rate    = BigDecimal.ZERO;

  public ExtraPaymentEntry()
  {
  }

  @Override
  public String toString()
  {
    // The rate prints with six decimals, the amounts with two.
    return String.format( "Curr:%s  PayType:%d  accept:%.2f deposit:%.2f  change:%.2f  eq: %.2f  rate: %.6f",
      Currency, PayType, Accept, Deposit, Change, Eq, Rate );
  }

};
