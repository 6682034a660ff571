/*
 * Holds one report line: a type code, a label and running sales, refund and rollback totals that
 * addSum increases. The no-argument constructor is used when entries are rebuilt from binary.
 */
package by.calrimex.skodocumens;

import java.math.BigDecimal;

class ExpandedReportEntry {
  public int EType = 0; 
  public String Text = "";
  public BigDecimal SalesSum = BigDecimal.ZERO;
  public BigDecimal RefundSum = BigDecimal.ZERO;
  public BigDecimal RollbackSum = BigDecimal.ZERO;

  public ExpandedReportEntry()
  {
  }
  
  public ExpandedReportEntry( int etype, String text )
  {
    EType = etype;
    Text  = text;
  }

  @Override
  public String toString()
  {
    return String.format( "Type:%d [%s]  sale:%.2f  ret:%.2f  rol: %.2f", 
      EType, Text, SalesSum, RefundSum, RollbackSum );
  }
  
  public void addSum( BigDecimal sumSale, BigDecimal sumRet, BigDecimal sumRoll )
  {
    // Each total is replaced by a new BigDecimal sum; a null argument throws.
    SalesSum = SalesSum.add( sumSale );
    RefundSum = RefundSum.add( sumRet );
    RollbackSum = RollbackSum.add( sumRoll );
  }
};
