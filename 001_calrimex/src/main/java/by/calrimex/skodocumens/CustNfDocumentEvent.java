/*
 * Represents an event document of type -16 whose body is a 4-byte zero field followed by plain,
 * uncompressed, indented UTF-8 JSON of this object. Deserialization depends on the base class
 * having parsed the header and positioned mBuf. It maps the remaining bytes into a temporary
 * instance and copies the event fields, DocDate included, back into this one.
 * generateDateOfSendDocument chooses which date goes out when the document is sent.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;

public class CustNfDocumentEvent extends SkoDocumentBase
{
  public String TokenSerial;
  public long   CashRegisterId;
  public int    Code;
  public String Parameter;
  public String Attachment;

  public CustNfDocumentEvent()  
  { 
    DocTypeNum = -16;   
    DocType = "Event";   
  }
  
  @Override
  public boolean deserializeContent( byte[] newContent )
  {
    if( ! super.deserializeContent( newContent ) ) return false;

    try {
      // Bodies under 100 bytes fail with error 101 before any JSON is read.
      if( Length < 100 )
      {
        setErrorCode( 101, DocType, Length, 100 );
        return false;
      }

      // Skips the 4-byte field that serializeDocument writes as 0.
      mBuf.getInt();

      byte[] bin_json = new byte[mBuf.remaining()];
      mBuf.get( bin_json );
      
      ObjectMapper om = new ObjectMapper();
      om.setTimeZone( TimeZone.getDefault() );

      // Unlike the aux-check document there is no gzip step here, so a compressed body fails at
      // this parse and is reported as a deserialize error.
      CustNfDocumentEvent temp = om.readValue( bin_json, CustNfDocumentEvent.class );
      
      Attachment    = temp.Attachment;
      CashRegisterId= temp.CashRegisterId;
      Code          = temp.Code;
      Parameter     = temp.Parameter;
      TokenSerial   = temp.TokenSerial;
      // DocDate is copied as well because the event date travels inside the JSON rather than only
      // in the base header.
      DocDate       = temp.DocDate;
      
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
      ObjectMapper om = new ObjectMapper();
      om.enable( SerializationFeature.INDENT_OUTPUT );
      om.setTimeZone( TimeZone.getDefault() );
  
      byte[] b = om.writeValueAsString( this ).getBytes( StandardCharsets.UTF_8 );
      String s = new String( b );
      
      int new_length = 5 + b.length;
      mBuf = ByteBuffer.allocate( new_length );
      mBuf.put( Content );
      mBuf.putInt( 0 );
      mBuf.put( b );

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

    sb.append( String.format( "Serial: %s\n", TokenSerial          ) );
    sb.append( String.format( "RN SKKO: %s\n", CashRegisterId      ) );
    sb.append( String.format( "Event Date: %s\n" , dateToString(DocDate) ));
    sb.append( String.format( "Event Code: %d\n", Code) );
    sb.append( String.format( "Event Parameter: %s\n", Parameter          ) );
    sb.append( String.format( "Event Attachment: %s\n", Attachment          ) );

    return sb.toString();
  }

  @Override
  public String toString()
  {
    return String.format( "%s (%d) Len:%d  EventDate:%s  EventCode:%d", DocType, DocTypeNum, Length, dateToString( DocDate ), Code);
  }
  

  // event 1005 is sent with the current date instead of the event date
  public Date generateDateOfSendDocument()
  {
    if(Code == 1005)
    {
      return new Date();
    }
    // Every code other than 1005 returns the stored DocDate object itself.
    return DocDate;
  }
};
