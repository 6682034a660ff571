/*
 * Yes/no capability checks that callers query to choose token commands and attributes. In this
 * package they come from a device version or are all false.
 */
package by.peltelin.fiscal.hidapi.token;

public interface TokenFeature {

	boolean hasMaxCodeLen();
	boolean containsPinLengthAttribute();
	boolean useV2WriteQFileCommands();
	boolean canReadDocumentQFile();
	boolean canReadDocumentByChunks();
	boolean useLargeDocuments();
	boolean hasFixedSession();
	boolean hasMaxDocumentSizeAttribute();
	
}
