package by.peltelin.fiscal.hidapi.token;

/**
 * A document of the token queue: id, body, the token's signature and its counter.
 */
public interface ITokenDocument {

	byte[] getId();

	byte[] getDocument();

	byte[] getSign();

	long getCounter();

	byte[] getDate();

}
