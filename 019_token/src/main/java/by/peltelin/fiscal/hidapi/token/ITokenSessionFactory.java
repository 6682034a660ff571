/*
 * Creates token sessions: a guest session, or an authorizable one whose behaviour depends on the
 * given TokenFeature.
 */
package by.peltelin.fiscal.hidapi.token;

public interface ITokenSessionFactory {

	ITokenSession getGuestSession();
	ITokenSession getAuthorizableSession(TokenFeature tokenFeature);
	
}
