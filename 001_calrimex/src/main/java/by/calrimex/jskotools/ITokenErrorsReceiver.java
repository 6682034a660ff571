/*
 * Callback for reporting coded token errors and querying event overflow.
 */
package by.calrimex.jskotools;

public
interface ITokenErrorsReceiver
{
  public boolean sendEventOvewflow();
  public void    registerTokenException( int code, String text );
}
