/*
 * Holds the PKCS#11 state for one provider object: the virtual token picked by the slot id, its
 * cryptoki and one session. Each getter creates its value lazily. getVirtualToken loads the token
 * for the current slot id, while getSession and getCryptoki take cryptoki and a session from that
 * token, either a fresh object or operation session or a locked shared session found by id.
 * release hands the session back and clears all three fields, so the next getter resolves them
 * again, possibly for a slot id set in between.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.ProviderException;
import java.text.MessageFormat;

public class Pkcs11Common implements Pkcs11SlotIntf
{
    private Pkcs11VirtualToken token = null;
    private PKCS11 cryptoki = null;
    private Pkcs11Session session = null;

    private long virtualSlotId;
	/**
	 * Selects getObjectSession instead of getOperationSession when a session is opened without a
	 * shared id.
	 */
	private boolean objectSession;

    public Pkcs11Common()
	{
    	this(false);
	}
    
    public Pkcs11Common(boolean objectSession)
    {
    	this.objectSession = objectSession;
    }
    
    /**
     * The slot id is taken from the given token, so getVirtualToken keeps that token as long as
     * the id stays unchanged.
     */
    public Pkcs11Common(Pkcs11VirtualToken token)
    {
    	this.token = token;
    	this.virtualSlotId = this.token.getVirtualSlotId();
    }
    
    public Pkcs11Common(Pkcs11VirtualToken token, boolean objectSession)
    {
    	this.token = token;
    	this.virtualSlotId = this.token.getVirtualSlotId();
    	this.objectSession = objectSession;
    }

    /**
     * Stores any nonzero id; zero throws ProviderException.
     */
    private void initVitrualSlotId(long virtualSlotId)
    {
        long result = 0; 
        if (virtualSlotId != 0)
        {
        	result = virtualSlotId;
        	setVirtualSlotId(result);
        	return;
        } 
        throw new ProviderException("unknown virtual slot id");
    }

    private long getProviderVirtualSlotId()
    {
    	if (Util.isDebug()) {Util.log("WARNING: using default virtual slot id");}
    	return 1;
	}

	private synchronized void initVirtualToken() throws IOException
    {
		token = Pkcs11Factory.getInstance().getVirtualToken(getVirtualSlotId());
	}
    
	/**
	 * Sets both cryptoki and session, replacing any session already held; a token error becomes a
	 * ProviderException that keeps its cause.
	 */
	private synchronized void initCryptokiAndSession()
    {
        try
        {
        	if (Util.isDebug()){Util.log("Pkcs11Common.initCryptokiAndSession, virtual slot id: " + getVirtualSlotId() +", objectSession: " +objectSession);}
    		cryptoki = getVirtualToken().getPkcs11();
    		if (objectSession)
    		{
    			session = getVirtualToken().getObjectSession();
    		}
    		else
    		{
    			session = getVirtualToken().getOperationSession();
    		}

    		if (Util.isDebug()){Util.log("Pkcs11Common.initCryptokiAndSession, session id: " +session.getSessionId());}
        } 
        catch (PKCS11Exception e)
        {
        	ProviderException e1 = new ProviderException(e.getMessage());
        	e1.initCause(e);
        	throw e1;
        }
	}
    
	private synchronized void initCryptokiAndSession(long sharedSessionId)
    {
		if (Util.isDebug()){Util.log("Pkcs11Common.initCryptokiAndSession, virtual slot id: " +getVirtualSlotId()+", shared session id: " +sharedSessionId +", objectSession: " +objectSession);}
		cryptoki = getVirtualToken().getPkcs11();
		// The shared id selects an existing locked session on the token instead of opening a new
		// one.
		session = getVirtualToken().findLockedSession(sharedSessionId);
		if (Util.isDebug()){Util.log("Pkcs11Common.initCryptokiAndSession, session id: " +session.getSessionId());}
	}
    
    public long getVirtualSlotId()
    {
        // A zero id has no default here and ends in the ProviderException from initVitrualSlotId.
        if (virtualSlotId == 0)
        {
            initVitrualSlotId(0);            
        }
        return this.virtualSlotId;
    }

	/**
	 * Returns the raw id, including zero, without that check.
	 */
	public long getTheVirtualSlotId() {
		return this.virtualSlotId;
	}
	
    public synchronized void setVirtualSlotId(long virtualSlotId)
    {
    	this.virtualSlotId = virtualSlotId;
    }

    public Pkcs11VirtualToken getVirtualToken()
    {
    	try
    	{
    		if (token == null)
    		{
    			initVirtualToken();
    		}
    		else if (token.getVirtualSlotId() != getVirtualSlotId())
    		{
    			initVirtualToken();
    		}
        } 
    	catch (IOException e)
        {
    		ProviderException e1 = new ProviderException(e.getMessage());
    		e1.initCause(e);
    		throw e1;
    	}
    	
    	if (token == null)
    	{
    		throw new ProviderException( MessageFormat.format("Failed to instantiate PKCS#11 virtual token with slot id {0}.",getVirtualSlotId()));
    	}
    	return token;
    }
    
    /**
     * The shared id is used only when no session is held yet; otherwise the held session is
     * returned whatever its id.
     */
    public synchronized Pkcs11Session getSession(long sharedSessionId)
    {
        if (session == null)
        {
            initCryptokiAndSession(sharedSessionId);
        }
        if (session == null)
        {
            throw new ProviderException("Failed to instantiate PKCS#11 session.");
        }
        return session;
    }

    public synchronized Pkcs11Session getSession()
    {
        if (session == null)
        {
            initCryptokiAndSession();
        }
        if (session == null)
        {
            throw new ProviderException("Failed to instantiate PKCS#11 session.");
        }
        return session;
    }

    public PKCS11 getCryptoki(long sharedSessionId)
    {
        if (cryptoki == null)
        {
        	initCryptokiAndSession(sharedSessionId);
        }
        if (cryptoki == null)
        {
            throw new ProviderException("Failed to instantiate PKCS#11 cryptoki.");
        }
        return cryptoki;
    }
    
    public PKCS11 getCryptoki()
    {
        if (cryptoki == null)
        {
        	initCryptokiAndSession();
        }
        if (cryptoki == null)
        {
            throw new ProviderException("Failed to instantiate PKCS#11 cryptoki.");
        }
        return cryptoki;
    }
    
    /**
     * A session goes back to the token that gave it out, or releases itself when no token is held.
     * All three fields are cleared even when no session was held.
     */
    public synchronized void release()
	{
		if (session != null)
    	{
			if (Util.isDebug()){Util.log("Pkcs11Common.release, virtual slot id: " +getVirtualSlotId()+", objectSession: " +objectSession+", session id: " +session.getSessionId() );}
    		if (token != null)
    		{
    			token.releaseSession(session);
    		}
    		else
    		{
    			session.release();
    		}
    	}
		session = null;
		cryptoki = null;
		token = null;
	}
	
	/**
	 * Any error from the factory, including from getInstance, gives 0.
	 */
	public long getVirtualSlotCount()
	{
		try
		{
			return Pkcs11Factory.getInstance().getVirtualTokenCount();
		} 
		catch (Exception e) 
		{
			return 0;
		}
	}

	/**
	 * A null password is passed on as a null char array; a token error becomes a
	 * ProviderException.
	 */
	public void login(String password)
	{
    	char[] pwd = null;
    	if (password != null)
    	{
    		pwd = password.toCharArray();
    	}
		try
		{
			getVirtualToken().login(pwd);
		} catch (PKCS11Exception e)
		{
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}
}
