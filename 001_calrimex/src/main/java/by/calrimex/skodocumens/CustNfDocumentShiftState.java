/*
 * Wraps an opaque binary shift-state blob as document type -13 and never parses its contents.
 * Deserialization accepts a document only when the total Length reaches 296. It then takes every
 * byte left in mBuf after the base header as the blob. Serialization appends the blob after the
 * base bytes in Content. setTokenDate turns a token timestamp into DocDate.
 */
package by.calrimex.skodocumens;

import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;

import java.nio.ByteBuffer;
import java.util.Calendar;

public
class CustNfDocumentShiftState extends SkoDocumentBase
{
  public byte[] ShiftStateObjBinData;
  
  public CustNfDocumentShiftState()  
  { 
    DocTypeNum = -13;   
    DocType = "ShiftState";   
  }
  
  public void setTokenDate( DocumentDate d )
  {
    if( d == null ) return;
    
    int y = d.getYear();
    // Two-digit years count from 2000, so 24 becomes 2024; values of 2000 or more pass through
    // unchanged.
    if( y < 2000) y += 2000;
    
    Calendar calendar = Calendar.getInstance();
    // Clearing first drops the current time, milliseconds included, that Calendar.getInstance
    // filled in, so only the token fields remain in the default time zone.
    calendar.clear();

    calendar.set( Calendar.YEAR, y );
    // Calendar months are zero-based, so token month 1 maps to 0 (January).
    calendar.set( Calendar.MONTH, d.getMonth() - 1 );
    calendar.set( Calendar.DAY_OF_MONTH, d.getDay() );
    
    calendar.set( Calendar.HOUR_OF_DAY, d.getHour() );
    calendar.set( Calendar.MINUTE, d.getMinute() );
    calendar.set( Calendar.SECOND, d.getSecond() );

    DocDate = calendar.getTime();
  }

  private static final int SIZEOF_DOCTYPE_SHIFT_STATE = 296;

  @Override
  public boolean deserializeContent( byte[] newContent )
  {
    if( ! super.deserializeContent( newContent ) ) return false;

    try {
      // The minimum applies to the whole document Length; failing it records error 101 with the
      // required size.
      if( Length < SIZEOF_DOCTYPE_SHIFT_STATE )
      {
        setErrorCode( 101, DocType, Length, SIZEOF_DOCTYPE_SHIFT_STATE );
        return false;
      }



      byte[] bin_data = new byte[mBuf.remaining()];
      mBuf.get( bin_data );
      ShiftStateObjBinData = bin_data;
      
      return true;
    } 
    catch( Exception e ) {
      setErrorDeserialize( e.getMessage(), getClass().getName() );
    }

    return false;
  }

  @Override
  public boolean serializeDocument()
  {
    if( ! super.serializeDocument() ) return false;

    try {
      
      // ShiftStateObjBinData must be set before serializing; a null blob throws here and is
      // reported as a serialize error.
      int new_length = Content.length + ShiftStateObjBinData.length;
      
      mBuf = ByteBuffer.allocate( new_length );
      mBuf.put( Content );
      
      
      mBuf.put( ShiftStateObjBinData );
      
      
      Content = mBuf.array();
      Length = Content.length;
      
      return true;
    } 
    catch( Exception e ) {
      setErrorSerialize( e.getMessage(), getClass().getName() );
    }

    return false;
  }

  @Override
  public String convertToText()
  {
    String super_text = super.convertToText();
    StringBuilder sb = new StringBuilder( super_text );

    // Throws if no blob has been set, because this call is outside any try block.
    sb.append( String.format( "Shift Data object: %d bytes\n", ShiftStateObjBinData.length ) );




    return sb.toString();
  }

  @Override
  public String toString()
  {
    return String.format( "%s (%d) Len:%d  WriteDate:%s ", DocType, DocTypeNum, Length, dateToString( DocDate ) );
  }

};
