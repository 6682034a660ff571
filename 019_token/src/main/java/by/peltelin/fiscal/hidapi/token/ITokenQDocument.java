package by.peltelin.fiscal.hidapi.token;

/**
 * A q-file document; the type is the one given when it was written.
 */
public interface ITokenQDocument extends ITokenDocument {

	int getType();

}
