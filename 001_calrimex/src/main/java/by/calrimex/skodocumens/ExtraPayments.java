/*
 * Wraps the list of extra payment entries converted from the "ExtraPayments" member of a JSON
 * node. readFromJson returns null rather than an empty object when the member is missing, when the
 * list is empty or when conversion throws. Callers must therefore check for null.
 */
package by.calrimex.skodocumens;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

public class ExtraPayments {
  private ArrayList<ExtraPaymentEntry> mLst = new ArrayList<ExtraPaymentEntry>();

  public ExtraPayments( ArrayList<ExtraPaymentEntry> entries )
  {
    // Keeps the caller's list itself, so later changes to it show through getList.
    mLst = entries;
  }

  public ArrayList<ExtraPaymentEntry> getList()
  {
    return mLst;
  }


  public static ExtraPayments readFromJson( ObjectMapper om, JsonNode jn0 )
  {
    final JsonNode node = jn0.get( "ExtraPayments" );
    if( node == null ) return null;

    try {
      ArrayList<ExtraPaymentEntry> entries =  
              om.convertValue( node, new TypeReference<ArrayList<ExtraPaymentEntry>>() {} );

      if( entries == null || entries.size() <= 0 ) return null;
      
      ExtraPayments ep = new ExtraPayments( entries );
      return ep;
    } catch( Exception e ) {
      return null;
    }
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder( String.format( "%d items of ExtraPayments:\n", mLst.size() ) );

    Integer idx = 0;
    for( ExtraPaymentEntry item : mLst ) {
      sb.append( String.format( "%d) ", idx++ ) );
      sb.append( item );
      sb.append( "\n" );
    }
    return sb.toString();
  }

};
