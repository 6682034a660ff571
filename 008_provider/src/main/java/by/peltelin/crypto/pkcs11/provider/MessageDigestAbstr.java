/*
 * Base class for message digests computed on a PKCS#11 token through the JCA MessageDigest engine
 * methods; subclasses supply the mechanism code and may set parameters. A private Pkcs11Common
 * holds the token, cryptoki and session, and the digestInitialized flag records whether
 * C_DigestInit has run on them. The first engineUpdate or engineDigest starts the operation
 * lazily, and updates feed C_DigestUpdate. engineDigest or engineReset ends the operation with
 * C_DigestFinal and clears the flag, so the next call starts again.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.MessageDigest;
import java.security.ProviderException;

import sun.security.util.Debug;

public abstract class MessageDigestAbstr extends MessageDigest implements Pkcs11SlotIntf, PKCS11Constants, PeltelinExtensions
{
	/**
	 * Debug.getInstance returns null unless the avp11data option is enabled in
	 * java.security.debug, so input and digest bytes are logged only in that case.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");
	
	private Pkcs11Common pkcs11Common = new Pkcs11Common();
	
    /**
     * True from a successful initialize until the operation is finished or reset, or an update
     * fails.
     */
    private boolean digestInitialized;
    private Parameters parameter;

    protected MessageDigestAbstr(String algorithm)
	{
		super(algorithm);
	}
    
	PKCS11 getCryptoki()
	{
		return pkcs11Common.getCryptoki();
	}
	
	Pkcs11Session getSession()
	{
		return pkcs11Common.getSession();
	}
	
	public long getVirtualSlotCount()
	{
		return pkcs11Common.getVirtualSlotCount();
	}
	
	@Override
	public long getVirtualSlotId()
	{
		return pkcs11Common.getVirtualSlotId();
	}
	
	Pkcs11VirtualToken getVirtualToken()
	{
		return pkcs11Common.getVirtualToken();
	}
	
	void release()
	{
		pkcs11Common.release();
	}

	public void setVirtualSlotId(long virtualSlotId)
	{
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}
	
	void login(String password)
	{
		pkcs11Common.login(password);
	}
	
	protected void setParameterInner(Parameters params)
	{
		parameter = params;
	}

	protected Parameters getParameterInner()
	{
		return parameter;
	}
	
	void setDigestInitialized(boolean digestInitialized)
	{
		this.digestInitialized = digestInitialized;
	}

	boolean isDigestInitialized()
	{
		return digestInitialized;
	}

	private synchronized void initialize() throws java.security.ProviderException
    {
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction()
		{
			public void doAction() throws PKCS11Exception
			{
				initializeInner();
			}
		});
		
        // The flag is set only after the action returns, so if C_DigestInit throws it stays false.
        setDigestInitialized(true);
    }
    
    private void initializeInner() throws PKCS11Exception 
    {
		// The slot comes from the provider: its soft token if it uses one, otherwise its virtual
		// token.
		PeltelinProvider provider = (PeltelinProvider) getProvider();
		if (provider.isUsingSoftToken())
		{
			pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
		}
		else
		{
			pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
		}
		
        CK_MECHANISM mechanism = new CK_MECHANISM();
        mechanism.mechanism = getMechanism();
        mechanism.pParameter = getMechanismParameter();

        getCryptoki().C_DigestInit(getSession().getSessionId(), mechanism);
	}

	public abstract long getMechanism();

	/**
	 * Returns null when no parameters were set, so the mechanism is passed without a parameter.
	 */
	Object getMechanismParameter()
    {
    	Object result = null;
    	Parameters params = getParameterInner();
    	if (params != null)
    	{
    		result = params.getPKCS11ParamsObject();
    	}
    	return result;
	}

	protected synchronized void engineReset() 
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineReset()");}
    	
		// There is nothing to end when no operation was started.
		if (!isDigestInitialized()) return;
		try
		{			
			LoginController.doReleasableAction(pkcs11Common, new LoginController.VoidAction()
			{
				public void doAction() throws PKCS11Exception
				{
					// digestResetInner ends the token operation by calling C_DigestFinal and
					// dropping the result.
					digestResetInner();
				}
				
				public boolean handleException(PKCS11Exception e)
				{
					// Returns false only for CKR_OPERATION_NOT_INITIALIZED, where the token has no
					// digest open, and true for every other error code.
					return e.getErrorCode() != CKR_OPERATION_NOT_INITIALIZED;
				}
			});
		}
		finally
		{
			// Cleared even when ending the operation fails, so the next update starts with a fresh
			// C_DigestInit.
			setDigestInitialized(false);
		}
	}
    
    protected void engineUpdate(byte b)
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineUpdate(byte)");}
        
        byte[] dataArray = { b };
        engineUpdate(dataArray, 0, dataArray.length);
    }
    
    protected synchronized void engineUpdate(final byte[] b, final int offset, final int length)
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");}
    	
    	// An empty update returns before the lazy initialize, so it starts no token operation.
    	if (length == 0) 
    	{
    		return;
    	}
    	
        ensureInitialized();
        
        LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction()
        {
            public void doAction() throws PKCS11Exception
            {
                byte[] data4Update = getData4Update(b, offset, length);
                if (dataDebug != null)
                {
                    Util.log(dataDebug, getClass().getName() + ".engineUpdate, input=" + ByteArrayUtil.toHexString(data4Update));
                }
                getCryptoki().C_DigestUpdate(getSession().getSessionId(), data4Update);
            }
            
            public boolean handleException(PKCS11Exception e)
            {
                // further invocations of engineUpdate will call initialize method
                setDigestInitialized(false);              
                return true;
            }
            
            public void cleanUp() throws Exception
            {
                // Ends the token digest and clears the flag, so a later call begins again with
                // C_DigestInit.
                digestResetInner();
                setDigestInitialized(false);
            }
        });
    }

	private void ensureInitialized() {
		if (!isDigestInitialized())
		{
		    initialize();
		}
	}

	/**
	 * C_DigestUpdate here takes a whole array, so b is passed on unchanged when it is null or the
	 * range covers all of it. Otherwise the range is copied: for a 10-byte b with offset 2 and
	 * length 5, the result is a new 5-byte array holding b[2] to b[6].
	 */
	private byte[] getData4Update(byte[] b, int offset, int length) {
		byte [] result = null;
		if (b != null && (offset != 0 || b.length != length))
		{
			result = new byte[length];
			System.arraycopy(b, offset, result, 0, length);
		}
		else
		{
			result = b;
		}		
		return result;
	}

	protected synchronized byte[] engineDigest()
	{
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineDigest()");}
    	
    	try
    	{
    		// With no prior update, the operation starts here, so the result is the digest of
    		// empty input.
    		ensureInitialized();    	
	    	
	        return (byte[]) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action()
	        {
	            public Object doAction() throws PKCS11Exception
                {
	                return digestFinalInner();
	            }
	        });
    	}
    	finally 
    	{    		
    		// Cleared whether C_DigestFinal succeeds or fails, so the next update or digest starts
    		// a new operation.
    		setDigestInitialized(false);
		}
    }

	private byte[] digestFinalInner() throws PKCS11Exception
	{
		byte[] result = getCryptoki().C_DigestFinal(getSession().getSessionId());
		if (dataDebug != null)
		{
		    Util.log(dataDebug, this.getClass().getName() + ".engineDigest, digest=" + ByteArrayUtil.toHexString(result));
		}
		return result;
	}
	
	private void digestResetInner() throws PKCS11Exception {
		getCryptoki().C_DigestFinal(getSession().getSessionId());	
	}
}
