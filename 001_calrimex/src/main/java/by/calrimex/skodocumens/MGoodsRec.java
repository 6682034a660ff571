/*
 * A goods line with a total, a discount and a surcharge, which can also be built from a return
 * line. convertToText extends the base text with these three amounts.
 */
package by.calrimex.skodocumens;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MGoodsRec extends MGoodsRecBase
{
  public BigDecimal Sum;
  public BigDecimal DiscountSum;
  public BigDecimal SurchargeSum;

  public MGoodsRec()
  {
    Sum = BigDecimal.valueOf( 0 );
    DiscountSum = BigDecimal.ZERO;
    SurchargeSum = BigDecimal.ZERO;
  }
  public MGoodsRec( MGoodsRetRec ret )
  {
    DiscountSum = BigDecimal.ZERO;
    SurchargeSum = BigDecimal.ZERO;

    Count = ret.Count;
    // Price times count is rounded half-up to cents, so 1.333 × 3 = 3.999 gives 4.00; discount and
    // surcharge start at zero.
    Sum = ret.Price.multiply( ret.Count ).setScale( 2, RoundingMode.HALF_UP );

    Section = ret.Section;
    CodeType = ret.CodeType;
  }
  
  @Override
  public String convertToText()
  {
    StringBuilder sb = new StringBuilder( super.convertToText() );

    sb.append( String.format( "Disc:%.2f  ", DiscountSum ) );
    sb.append( String.format( "Surc:%.2f  ", SurchargeSum ) );
    sb.append( String.format( "Sum:%.2f\n", Sum ) );

    return sb.toString();
  }
};
