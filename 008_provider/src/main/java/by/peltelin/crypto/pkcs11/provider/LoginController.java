/*
 * Runs a PKCS#11 operation, wrapped as Action or VoidAction, and recovers from two token errors.
 * CKR_USER_NOT_LOGGED_IN triggers pkcs11Common.login(null) and a retry; CKR_OPERATION_ACTIVE
 * reopens the session on the same virtual token and retries. Other errors, or a failed retry, go
 * to the action's handleException, and only a true answer passes them to
 * Util.throwProviderException. Any failure, including Error and RuntimeException, triggers cleanUp
 * and releases the Pkcs11Common; success releases it only through the releasable entry points.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.ProviderException;

public class LoginController implements PKCS11Constants
{
	/**
	 * Shared base so the private handleException helper can ask either action type whether an
	 * error is fatal.
	 */
	public static interface PKCS11Action {
		boolean handleException( PKCS11Exception exc );
	}
	
	public static abstract class Action implements PKCS11Action {
		public abstract Object doAction() throws PKCS11Exception;
		
		/**
		 * Default treats every PKCS#11 error as fatal; returning false makes doAction swallow the
		 * error and return null.
		 */
		public boolean handleException( PKCS11Exception exc ) {
			return true;
		}
		
		//cleanup will be called only by LoginController 
		//if original doAction() method throws some exception
		public void cleanUp() throws Exception {
			
		};
	}
	
	public static abstract class VoidAction implements PKCS11Action {
		public abstract void doAction() throws PKCS11Exception;
		
		/**
		 * Returning false lets the void doAction return normally after the error.
		 */
		public boolean handleException( PKCS11Exception exc ) {
			return true;
		}
		
		//cleanup will be called only by LoginController 
		//if original doAction() method throws some exception
		public void cleanUp() throws Exception {
			
		};
	}
	
	/**
	 * Adds a slot where an action can keep an exception; LoginController itself neither sets nor
	 * reads it.
	 */
	public static abstract class LoginExceptionAction extends Action {
		private Exception exception;
		
		public Exception getException() {
			return exception;
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}
	}
	
	public static abstract class LoginExceptionVoidAction extends VoidAction {
		private Exception exception;
		
		public Exception getException() {
			return exception;
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}
	}
	
	/**
	 * Releasable entry points always release pkcs11Common at the end; the unreleasable ones
	 * release it only when the action fails.
	 */
	public static Object doReleasableAction( 
		Pkcs11Common pkcs11Common, Action action 
	) throws ProviderException {
		return doAction( pkcs11Common, true, action );
	}
	
	public static void doReleasableAction( 
		Pkcs11Common pkcs11Common, VoidAction action 
	) throws ProviderException {
		doAction( pkcs11Common, true, action );
	}
	
	public static Object doUnreleasableAction(
		Pkcs11Common pkcs11Common, Action action 
	) throws ProviderException {
		return doAction( pkcs11Common, false, action );
	}
	
	public static void doUnreleasableAction(
		Pkcs11Common pkcs11Common, VoidAction action 
	) throws ProviderException {
		doAction( pkcs11Common, false, action );
	}

	//Runs the action; on CKR_USER_NOT_LOGGED_IN logs in and retries,
	//on CKR_OPERATION_ACTIVE reopens the session and retries
	public static Object doAction( final Pkcs11Common pkcs11Common,
		boolean release, Action action
	) {
		// Set on every failure path so the finally block runs cleanUp and releases even when
		// release is false.
		boolean error = false;
		Object res = null;
		
		try {
			res = action.doAction();
		}
		catch( PKCS11Exception exc )
		{
			if(exc.getErrorCode() == CKR_USER_NOT_LOGGED_IN)
			{
				if( Util.isDebug() ){
					Util.log(
						"LoginController.doActionR, action requires token login"
					);
				}
				
				try
				{
					// After login the whole action runs again from its start, so an action must
					// tolerate running more than once.
					pkcs11Common.login( null );
					res = action.doAction();
				}
				catch( PKCS11Exception e )
				{
					// A busy session after login gets one more attempt on a reopened session; its
					// result is returned directly while finally still runs with error false.
					if( e.getErrorCode() == CKR_OPERATION_ACTIVE ) {
						reopenSession( pkcs11Common, e );
						
						try {
							return action.doAction();
						}
						catch( PKCS11Exception lexc ) {
							error = true;
							
							if( handleException( action, lexc ) ) {
								Util.throwProviderException(lexc);
							}
						}
						catch(Error err) {
							error = true;
							throw err;
						}
						catch(RuntimeException re) {
							error = true;
							throw re;
						}
					}
					error = true;
					if( handleException( action, e ) ) {
						Util.throwProviderException(e);
					}
				}
				catch(Error err) {
					error = true;
					throw err;
				}
				catch(RuntimeException re) {
					error = true;
					throw re;
				}
			}
			else if( exc.getErrorCode() == CKR_OPERATION_ACTIVE ) {
				// Without a login problem, a busy session is reopened and the action retried once;
				// a second failure goes to handleException.
				reopenSession( pkcs11Common, exc );
				
				try {
					res = action.doAction();
				}
				catch( PKCS11Exception lexc ) {
					error = true;
					
					if( handleException( action, lexc ) ) {
						Util.throwProviderException(lexc);
					}
				}
				catch(Error err) {
					error = true;
					throw err;
				}
				catch(RuntimeException re) {
					error = true;
					throw re;
				}
			}
			else {
				error = true;
				if( handleException( action, exc ) ) {
					Util.throwProviderException(exc);
				}
			}
		}
		catch(Error err) {
			error = true;
			throw err;
		}
		catch(RuntimeException re) {
			error = true;
			throw re;
		}
		finally {
			// Exceptions from cleanUp are caught so they never replace the original failure; they
			// are printed only in debug mode.
			if(error) {
				try {
					action.cleanUp();
				}
				catch(Throwable exc) {
					if(Util.isDebug()) {
						Util.log("error calling action cleanup");
						exc.printStackTrace();
					}
				}
			}
			
			// Release on error happens even for unreleasable actions.
			if( error || release ) {
				pkcs11Common.release();
			}
		}
		
		return res;
	}
	
	/**
	 * If reopening fails, a ProviderException carrying the reopen failure as cause ends the whole
	 * call; debug output prints the triggering PKCS#11 error's trace.
	 */
	private static void reopenSession(
		final Pkcs11Common pkcs11Common, PKCS11Exception e
	) {
		try {
			pkcs11Common.getSession().reopen( pkcs11Common.getVirtualToken() );
		}
		catch( Throwable t )
		{
			if( Util.isDebug() )
			{
				Util.log( "LoginController.doAction, failed to reopen PKCS#11 session" );
				e.printStackTrace();
			}
			
			throw new ProviderException(
				"Failed to reopen session after it was caught on CKR_OPERATION_ACTIVE",
				t
			);
		}
	}
	
	//Same as doAction(Pkcs11Common, boolean, Action) for actions without a result
	public static void doAction(Pkcs11Common pkcs11Common, boolean release, VoidAction action) {
		boolean error = false;
		
		try {
			action.doAction();
		} catch(PKCS11Exception e) {
			if(e.getErrorCode() == CKR_USER_NOT_LOGGED_IN) {
				if( Util.isDebug() ){
					Util.log(
						"LoginController.doActionV, action requires token login"
					);
				}
				
				try {
					pkcs11Common.login(null);
					action.doAction();
				}
				catch(PKCS11Exception ee) {
					if( ee.getErrorCode() == CKR_OPERATION_ACTIVE ){
						reopenSession( pkcs11Common, ee );
						
						try {
							action.doAction();
							// Returning here skips the fall-through below; finally still runs with
							// error false.
							return;
						}
						catch( PKCS11Exception lexc ) {
							error = true;
							
							if( handleException( action, lexc ) ) {
								Util.throwProviderException(lexc);
							}
						}
						catch(Error err) {
							error = true;
							throw err;
						}
						catch(RuntimeException re) {
							error = true;
							throw re;
						}
					}
					error = true;
					if( handleException(action, ee) ) {
						Util.throwProviderException( ee );
					}
				}
				catch(Error err) {
					error = true;
					throw err;
				}
				catch(RuntimeException re) {
					error = true;
					throw re;
				}
			}
			else if( e.getErrorCode() == CKR_OPERATION_ACTIVE ) {
				reopenSession( pkcs11Common, e );

				try {
					action.doAction();
				}
				catch( PKCS11Exception lexc ) {
					error = true;
					
					if( handleException( action, lexc ) ) {
						Util.throwProviderException(lexc);
					}
				}
				catch(Error err) {
					error = true;
					throw err;
				}
				catch(RuntimeException re) {
					error = true;
					throw re;
				}
			}
			else {
				error = true;
				if( handleException( action, e ) ) {
					Util.throwProviderException(e);
				}
			}
		}
		catch(Error err) {
			error = true;
			throw err;
		}
		catch(RuntimeException re) {
			error = true;
			throw re;
		}
		finally {
			if(error) {
				try {
					action.cleanUp();
				}
				catch(Throwable exc) {
					if( Util.isDebug() ) {
						Util.log("error calling action cleanup");
						exc.printStackTrace();
					}
				}
			}
			
			if( error || release ) {
				pkcs11Common.release();
			}
		}
	}
	
	/**
	 * Wraps the action's verdict so that, in debug mode, errors the action chose to ignore are
	 * still logged.
	 */
	private static boolean handleException(PKCS11Action action, PKCS11Exception e) {
		boolean result = action.handleException(e);
		
		if(Util.isDebug() && !result) {
			Util.log("exception below ignored by caller");
			e.printStackTrace();
		}
		
		return result;
	}
}
