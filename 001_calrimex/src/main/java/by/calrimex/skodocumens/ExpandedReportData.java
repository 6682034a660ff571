/*
 * Accumulates report totals (sales, refunds and rollbacks) into at most 50 entries, each keyed by
 * a type code and a text. Each register method finds or creates the entry for its key and adds the
 * three sums. Once 50 entries exist, sums for new keys are silently dropped. The binary form is a
 * count byte followed, for each entry, by a type byte, 20 bytes of Windows-1251 text and three
 * 8-byte amounts in hundredths. Jackson sees the same list as ExpandedReportList.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public
class ExpandedReportData
{
  /**
   * 50 stays below 127, so the signed count byte written by serializeToBuffer reads back as a
   * positive loop bound.
   */
  private static final int MAX_LIST_LENGTH = 50;
  
  private final int T_ADVANCE    = 10;
  private final int T_DISCOUNT   = 20;
  private final int T_SURCHARGE  = 21;
  private final int T_SECTION    = 30;
  private final int T_TAX        = 40;
  
  private final String TEXT_ADVANCE   = "ADV";
  private final String TEXT_DISCOUNT  = "DISC";
  private final String TEXT_SURCHARGE = "SURC";
  
  /**
   * A single-byte charset makes each character take exactly one of the 20 fixed text bytes.
   */
  private final Charset mDefaultCharset = Charset.forName( "Windows-1251" );

  private ArrayList<ExpandedReportEntry> mLst = new ArrayList<ExpandedReportEntry>();
  @JsonProperty( "ExpandedReportList" )
  public ArrayList<ExpandedReportEntry> getExpandedReportLst()
  {
    return mLst;
  }


  
  @JsonIgnore
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder( String.format("%d items of ExpandedReportData:\n", mLst.size() ));

    Integer idx = 0;
    for( ExpandedReportEntry item : mLst ) {
      sb.append( String.format( "%d) ", idx++ ) );
      sb.append( item );
      sb.append( "\n" );
    }
    return sb.toString();
  }
  
  // an empty text matches any entry of the given type
  private ExpandedReportEntry findOrcCreateEntryOf( int etype, String text )
  {
    for( ExpandedReportEntry item : mLst ) {
      if( item.EType != etype ) continue;
      // Apart from the empty-text case, matching needs an exact, case-sensitive text equal within
      // the same type.
      if( text.isEmpty() || item.Text.equals( text ) ) {
        return item;
      }
    }
    
    // Only new keys are refused at the cap; entries that already exist keep accumulating.
    if( mLst.size() >= MAX_LIST_LENGTH ) return null;
    
    ExpandedReportEntry new_entry = new ExpandedReportEntry( etype, text );
    mLst.add( new_entry );
    
    return new_entry;
  }
  
  @JsonIgnore
  public void registerAdvance( BigDecimal sumSale, BigDecimal sumRet, BigDecimal sumRoll )
  {
    ExpandedReportEntry entry = findOrcCreateEntryOf( T_ADVANCE, TEXT_ADVANCE );
    if( entry == null ) return;
    
    entry.addSum( sumSale, sumRet, sumRoll );
  }
  
  @JsonIgnore
  public void registerSection( Byte section, BigDecimal sumSale, BigDecimal sumRet, BigDecimal sumRoll )
  {
    // The section byte becomes decimal text, so section 3 is keyed as "3"; a null section throws.
    ExpandedReportEntry entry = findOrcCreateEntryOf( T_SECTION, section.toString() );
    if( entry == null ) return;
    
    entry.addSum( sumSale, sumRet, sumRoll );
  }
  
  @JsonIgnore
  public void registerDiscount( BigDecimal sumSale, BigDecimal sumRet, BigDecimal sumRoll )
  {
    ExpandedReportEntry entry = findOrcCreateEntryOf( T_DISCOUNT, TEXT_DISCOUNT );
    if( entry == null ) return;
    
    entry.addSum( sumSale, sumRet, sumRoll );
  }
  
  @JsonIgnore
  public void registerSurcharge( BigDecimal sumSale, BigDecimal sumRet, BigDecimal sumRoll )
  {
    ExpandedReportEntry entry = findOrcCreateEntryOf( T_SURCHARGE, TEXT_SURCHARGE );
    if( entry == null ) return;
    
    entry.addSum( sumSale, sumRet, sumRoll );
  }
  
  @JsonIgnore
  public void registerPayment( int typeflag, String s_description, BigDecimal sumSale, BigDecimal sumRet, BigDecimal sumRoll )
  {
    // typeflag is used directly as the entry type, so a value equal to 10, 20, 21, 30 or 40 shares
    // entries with advances, discounts, surcharges, sections or taxes.
    ExpandedReportEntry entry = findOrcCreateEntryOf( typeflag, s_description );
    if( entry == null ) return;
    
    entry.addSum( sumSale, sumRet, sumRoll );
  }
  
  @JsonIgnore
  public void registerTax( String taxName, BigDecimal sumSale, BigDecimal sumRet, BigDecimal sumRoll )
  {
    ExpandedReportEntry entry = findOrcCreateEntryOf( T_TAX, taxName );
    if( entry == null ) return;
    
    entry.addSum( sumSale, sumRet, sumRoll );
  }
  
  @JsonIgnore
  public void serializeToBuffer( ByteBuffer mBuf )
  {
    // Each entry then takes 1 + 20 + 3 × 8 = 45 bytes, so mBuf needs 1 + 45n bytes free, for
    // example 136 for three entries.
    byte len = (byte)mLst.size();
    mBuf.put( len );
    
    for( ExpandedReportEntry entry : mLst ) {
      mBuf.put( (byte)entry.EType );
      
      byte[] bText = entry.Text.getBytes( mDefaultCharset );
      // Pads with zero bytes or cuts to exactly 20 bytes; longer labels lose their tail.
      byte[] bText20 = Arrays.copyOf( bText, 20 );
      mBuf.put( bText20 );
    
      // Amounts go out in hundredths, and longValue drops anything finer, so 12.345 becomes 1234.
      long lSalesSum = entry.SalesSum.multiply( BigDecimal.valueOf(100) ).longValue();
      mBuf.putLong( lSalesSum );
    
      long lRefundSum = entry.RefundSum.multiply( BigDecimal.valueOf(100) ).longValue();
      mBuf.putLong( lRefundSum );

      long lRollbackSum = entry.RollbackSum.multiply( BigDecimal.valueOf(100) ).longValue();
      mBuf.putLong( lRollbackSum );
    }
  }
  
  @JsonIgnore
  public void deserializeFromBuffer( ByteBuffer mBuf )
  {
    // Clearing first makes the buffer replace the current totals rather than add to them.
    mLst.clear();
    
    byte len = mBuf.get();
    
    for( int idx = 0; idx < len; idx++ ) {
      ExpandedReportEntry entry = new ExpandedReportEntry();
      entry.EType = mBuf.get();
      
      byte[] bText20 = new byte[20];
      mBuf.get( bText20 );
      
      // trim strips the zero padding, because NUL ranks below space, and it also strips any spaces
      // that ended the label.
      entry.Text = new String( bText20, mDefaultCharset ).trim();
      
      long lSalesSum = mBuf.getLong();
      // Dividing by 100 restores the amount, so 1234 becomes 12.34.
      entry.SalesSum = BigDecimal.valueOf( lSalesSum ).divide( BigDecimal.valueOf( 100 ) );

      long lRefundSum = mBuf.getLong();
      entry.RefundSum = BigDecimal.valueOf( lRefundSum ).divide( BigDecimal.valueOf( 100 ) );

      long lRollbackSum = mBuf.getLong();
      entry.RollbackSum = BigDecimal.valueOf( lRollbackSum ).divide( BigDecimal.valueOf( 100 ) );
      
      mLst.add( entry );
    }
  }

};
