package by.peltelin.fiscal.hidapi.token;

/**
 * Server acceptance of a document: the signed request that lets the token remove it.
 */
public interface ITokenDocumentTicket {

	byte[] getRequest();

	byte[] getSign();

}
