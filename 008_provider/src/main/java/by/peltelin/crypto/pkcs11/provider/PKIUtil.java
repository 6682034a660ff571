/*
 * Static check for whether an exception is a PKCS#11 error with code CKR_USER_NOT_LOGGED_IN;
 * instances cannot be cloned.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class PKIUtil implements PKCS11Constants
{
	protected PKIUtil() 
	{
	}
	
	protected Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Null or any other exception type gives false.
	 */
	public static boolean isPkcs11CkrUserNotLoggedInException(Exception e) 
	{
		if (e instanceof PKCS11Exception)
		{
			PKCS11Exception pe = (PKCS11Exception)e;
			if (pe.getErrorCode() == CKR_USER_NOT_LOGGED_IN)
			{
				return true;
			}
		}
		return false;
	}
}
