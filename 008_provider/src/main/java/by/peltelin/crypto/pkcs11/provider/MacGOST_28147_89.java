/*
 * Computes a GOST 28147-89 MAC on a PKCS#11 token through the JCE Mac engine methods. engineInit
 * closes any open operation and checks the key and parameters, then init finds the key object on
 * the token and calls C_SignInit. engineUpdate feeds C_SignUpdate, and engineDoFinal ends the
 * operation with C_SignFinal and releases the session. The finalized flag is the state these
 * methods share: once an operation ends or fails it is set, and the next update or doFinal calls
 * init again with the stored key and parameter. engineInit must run first, because init reads
 * secretKey.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.parameters.AvGostParameter;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

public class MacGOST_28147_89 extends MacAbstr
{
    /**
     * Length in bytes that engineGetMacLength reports.
     */
    private static final int MAC_LENGTH = 4;
    
    /**
     * Stored by engineInit and reused by every later init; null gives a mechanism without a
     * parameter.
     */
    private AvGostParameter parameter;
    private SecretKeyGOST_28147_89 secretKey;
    
    /**
     * True once the token operation has ended or failed; init clears it, so a later update or
     * doFinal starts over through init.
     */
    private boolean finalized = false;
    
    /**
     * The session is released on success and on failure. If the operation was already finalized,
     * a new one is started first, so the result is the MAC of an empty message.
     */
    protected byte[] engineDoFinal() 
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineFinal()");}
    	
    	byte[] result = null;
    	try
    	{
    		if (finalized)
    		{
    			init();
    		}
    		result = doFinal();
    		release();
    	} 
    	catch (PKCS11Exception e)
    	{
    		release();
    		// The token error becomes an unchecked ProviderException with the original as its
    		// cause, because engineDoFinal declares no checked exceptions.
    		ProviderException e1 = new ProviderException(e.getMessage());
    		e1.initCause(e);
    		throw e1;
    	}
    	
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineFinal() end");}
    	return result;
    }

	private byte[] doFinal() throws PKCS11Exception
	{
		byte[] result = null;
		// When already finalized, this returns null without calling the token; engineDoFinal
		// avoids that case by running init first.
		if (!finalized)
		{
			PKCS11 pkcs11 = getCryptoki();
			if (Util.isDebug()) {Util.log(this.getClass().getName() + ".doFinal(): before pkcs11 final");}
			// Set before C_SignFinal, which ends the token operation whether it succeeds or fails.
			finalized = true;
			result = pkcs11.C_SignFinal(getSession().getSessionId());
			if (Util.isDebug()) {Util.log(this.getClass().getName() + ".doFinal(): after pkcs11 final");}
		}
		return result;
	}
    
    /**
     * Ends any token operation still open and gives the session back. Any error from C_SignFinal
     * is ignored, so that engineInit and engineReset can go on.
     */
    private void finalizeOperation()
    {
        try
        {
        	doFinal();
        }
        catch (Exception e) {}
        finally 
        {
        	release();
        }
    }
    
    protected int engineGetMacLength()
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineGetMacLength()");}
    	
        return MAC_LENGTH;
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineInit(" + Util.getClassName(key) + ", " + params + ")");}

        // The previous operation is closed first, so a re-init on the same object does not leave a
        // sign operation open on the session.
        finalizeOperation();

        // Key and parameters are checked and stored before the token is used; an invalid key
        // throws InvalidKeyException before init runs.
        initKey(key);
        
        initAlgParameter(params);
        
        // init runs as a LoginController action on pkcs11Common, which is where the session and
        // cryptoki come from.
        LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction()
        {
            public void doAction() throws PKCS11Exception
            {
                init();
            }            
        });

    }

    private void initAlgParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
    {
    	AvGostParameter result = null;
        // The factory turns the JCA spec into the token parameter; if it throws, the exception
        // goes to the caller and parameter keeps its earlier value.
        result = Pkcs11ParametersFactory.createAvGostParameter(params);
        parameter = result;
    }
    
    /**
     * Accepts only SecretKeyGOST_28147_89. Null or any other Key class throws InvalidKeyException
     * and leaves secretKey unchanged.
     */
    private void initKey(Key key) throws InvalidKeyException
    {
    	SecretKeyGOST_28147_89 result = null;
    	if (key == null)
    	{
    	    throw new InvalidKeyException("Secret key is null.");
    	}
    	if (key instanceof SecretKeyGOST_28147_89)
    	{
    	    result = (SecretKeyGOST_28147_89) key;
    	}
    	else
    	{
    		throw new InvalidKeyException("Invalid secret key instance.");
    	}
    	secretKey = result;
    }
    
    private void init() throws PKCS11Exception
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".init()");}
    	
    	// The slot is taken from the key, so the key search and C_SignInit both run on the token
    	// that holds that key.
    	setVirtualSlotId(secretKey.getVirtualSlotId());
    	
        Pkcs11SessionObject sessionSecretKey = getSessionKey(secretKey);

        CK_MECHANISM mechanism = new CK_MECHANISM();
        // vendor-defined GOST 28147-89 MAC mechanism
        mechanism.mechanism = -1912602620L;
        mechanism.pParameter = getMechanismParameter();

        PKCS11 pkcs11 = getCryptoki();
        if (Util.isDebug()) {Util.log(this.getClass().getName() + ".init(): before pkcs11 init");}
        // If C_SignInit throws, finalized keeps its old value, because it is cleared only on the
        // next line.
        pkcs11.C_SignInit(getSession().getSessionId(), mechanism, sessionSecretKey.getHandle());
        if (Util.isDebug()) 
        {
        	Util.log(this.getClass().getName() + ".init(): after pkcs11 init");
        	Util.log(this.getClass().getName() + ".init() done, session id: " + getSession().getSessionId());
        }
        finalized = false;
    }
    
    private Object getMechanismParameter() 
    {
    	Object result = null;
    	if (parameter != null)
    	{
    		result = parameter.getPKCS11ParamsObject();
    	}
    	return result;
	}

    /**
     * Finds the key object on the token by the key's attribute template and wraps its handle
     * together with the current slot id.
     */
    private Pkcs11SessionObject getSessionKey(SecretKeyGOST_28147_89 secretKey)
    {
    	Pkcs11SessionObject  result = null;
        if (secretKey == null)
        {
        	throw new ProviderException("Secret key is null.");
        }
        
        if (Util.isDebug()) {Util.log("searching session key, id: " + ByteArrayUtil.toHexString(secretKey.getId()));}
        try
        {
            TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();
            long secretKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());
            if (Util.isDebug()) {Util.log("secret key found, handle: " + secretKeyHandle);}
            // A handle of 0 means that no object matched the template.
            if (secretKeyHandle == 0)
            {
            	throw new ProviderException("Failed to find any secret key on token with the specified id.");
            }
            
            result = new Pkcs11SessionObject();
            result.setVirtualSlotId(getVirtualSlotId());
            result.setHandle(secretKeyHandle);
        } 
        catch (PKCS11Exception e)
        {
        	ProviderException e1 = new ProviderException(e.getMessage());
        	e1.initCause(e);
        	throw e1;
        }
        
        Util.log("looking for secret key end");
        return result;
    }

    protected void engineReset()
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineReset()");}

        // After finalizeOperation, finalized is always true, so the next update starts a new
        // operation through init.
        finalizeOperation();
        release();
        
        if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineReset() end");}
    }

    protected void engineUpdate(byte b)
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineUpdate(byte)");}
        
        byte[] buffer = { b };
        // A single byte goes through the array path as a one-byte array.
        engineUpdate(buffer, 0, buffer.length);        
    }

    protected void engineUpdate(byte[] data, int offset, int length)
    {
    	if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");}
    	
        // After a completed or failed operation, a new one is started with the stored key before
        // any data is fed in.
        if (finalized)
        {
        	try 
        	{
        		init();
        	} 
        	catch (PKCS11Exception e)
        	{
        		ProviderException e1 = new ProviderException(e.getMessage());
        		e1.initCause(e);
        		throw e1;
        	}
        }
        try
        {
            PKCS11 pkcs11 = getCryptoki();
            if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineUpdate(): before pkcs11 update");}
            pkcs11.C_SignUpdate(getSession().getSessionId(), data, offset, length);
            if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineUpdate(): after pkcs11 update");}
        } 
        catch (PKCS11Exception e1)
        {
        	// On an update failure the session is released and finalized is set, so the next
        	// update or doFinal starts over through init instead of continuing the failed
        	// operation.
        	release();
        	finalized = true;
        	ProviderException e2 = new ProviderException(e1.getMessage());
        	e2.initCause(e1);
            throw e2;
        }
        
        if (Util.isDebug()) {Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ") end");}
    }    
}
