/*
 * TokenFeature whose every check returns false, so code that relies on it uses none of the
 * optional commands or attributes these checks control, and treats sessions as not fixed.
 */
package by.peltelin.fiscal.hidapi.token;

public class UndefinedTokenFeature implements TokenFeature {

	@Override
	public boolean hasMaxCodeLen() {
		return false;
	}

	@Override
	public boolean containsPinLengthAttribute() {
		return false;
	}

	@Override
	public boolean useV2WriteQFileCommands() {
		return false;
	}

	@Override
	public boolean canReadDocumentQFile() {
		return false;
	}

	@Override
	public boolean canReadDocumentByChunks() {
		return false;
	}

	@Override
	public boolean useLargeDocuments() {
		return false;
	}

	@Override
	public boolean hasFixedSession() {
		return false;
	}

	@Override
	public boolean hasMaxDocumentSizeAttribute() {
		return false;
	}

}
