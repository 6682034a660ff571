/*
 * Carries a JSON payload and a unique code as a gzip-compressed document of type -15.
 * Serialization first runs the base serialization, which leaves its bytes in Content. It then
 * appends a 4-byte zero and the gzipped, indented JSON of this object. Deserialization relies on
 * the base class having parsed the header and positioned mBuf. It skips that int, gunzips the rest
 * and copies UID and AuxCheckData from a freshly mapped instance. Failures are recorded through
 * the base setError methods and reported by a false return.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public
class CustNfDocumentAuxCheckData extends SkoDocumentBase
{
  @JsonProperty( "unique_code" )
  public String UID;
  @JsonProperty( "auxCheckData" )
  public Object AuxCheckData;

  public CustNfDocumentAuxCheckData()
  {
    DocTypeNum = -15;
    DocType = "AuxCheckData";
  }
  
  @Override
  public boolean deserializeContent( byte[] newContent )
  {
    if( ! super.deserializeContent( newContent ) ) return false;

    try {
      // Bodies shorter than 20 bytes are rejected with error 101, passing the type name, the
      // actual length and the required minimum.
      if( Length < 20 )
      {
        setErrorCode( 101, DocType, Length, 20 );
        return false;
      }

      // skip the 4-byte field that is written as 0 on serialization
      mBuf.getInt();

      byte[] bin_json = new byte[mBuf.remaining()];
      mBuf.get( bin_json );
      // If the bytes are not valid gzip, decompressGzip returns them unchanged, so uncompressed
      // JSON would still reach the parser below.
      bin_json = decompressGzip( bin_json );
      
      ObjectMapper om = new ObjectMapper();
      om.setTimeZone( TimeZone.getDefault() );

      // Mapping into a temporary instance and copying back only UID and AuxCheckData leaves every
      // other field of this object as the base deserialization set it.
      CustNfDocumentAuxCheckData temp = om.readValue( bin_json, CustNfDocumentAuxCheckData.class );
      
      AuxCheckData = temp.AuxCheckData;
      UID = temp.UID;
      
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
  
      // The JSON is produced from this whole object, but on reading only UID and AuxCheckData are
      // taken back.
      byte[] b = om.writeValueAsString( this ).getBytes( StandardCharsets.UTF_8 );
      b = compressGzip( b );
      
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

  private byte[] compressGzip( byte[] b )
  {
    // Starts as the input so that any stream error returns the original bytes, making a failed
    // compression yield uncompressed data.
    byte[] res = b;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try( GZIPOutputStream gzipOutputStream = new GZIPOutputStream( baos ) ) {
      gzipOutputStream.write( b );
    }
    catch( IOException e ) {
      return res;
    }

    res = baos.toByteArray();

    return res;
  }
  private byte[] decompressGzip( byte[] bin_json )
  {
    byte[] res = bin_json;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try( ByteArrayInputStream bais = new ByteArrayInputStream( bin_json ) ) {
      try( GZIPInputStream gzipInputStream = new GZIPInputStream( bais ) ) {
        byte[] buffer = new byte[1024];
        int len;
        // Copies up to 1024 bytes per pass until read stops returning a positive count at end of
        // stream.
        while( (len = gzipInputStream.read( buffer )) > 0 ) {
          baos.write( buffer, 0, len );
        }
      }
    }
    catch( IOException e ) {
      return res;
    }
    
    res = baos.toByteArray();

    return res;
  }

  @Override
  public String convertToText()
  {
    String super_text = super.convertToText();
    StringBuilder sb = new StringBuilder( super_text );

    sb.append( String.format( "AuxCheckData len: %d UID:%s\n\n", Length, UID ) );
    sb.append( String.format( "AuxCheckData: %s\n\n", AuxCheckData ) );

    return sb.toString();
  }

  @Override
  public String toString()
  {
    return String.format( "%s (%d) Len:%d  Uid:%s  %s", DocType, DocTypeNum, Length, UID, dateToString( DocDate ) );
  }

};
