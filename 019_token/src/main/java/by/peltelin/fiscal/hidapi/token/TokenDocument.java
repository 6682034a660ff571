/*
 * Holds a document read from the token: id, body and signature bytes, a counter and an optional
 * date. Arrays are stored and returned as given, not copied, so callers that change them change
 * this object.
 */
package by.peltelin.fiscal.hidapi.token;

class TokenDocument implements ITokenDocument {
	
	private final byte[] id;
	private final byte[] document;
	private final byte[] sign;
	private final long counter;
	private final byte[] date;
	
	/**
	 * Leaves date null, so getDate returns null for documents built with this constructor.
	 */
	public TokenDocument(byte[] id, byte[] document, byte[] sign, long counter) {
		this(id, document, sign, counter, null);
	}
	
	public TokenDocument(byte[] id, byte[] document, byte[] sign, long counter, byte[] date) {
		this.id = id;
		this.document = document;
		this.sign = sign;
		this.counter = counter;
		this.date = date;
	}

	@Override
	public byte[] getId() {
		return id;
	}

	@Override
	public byte[] getDocument() {
		return document;
	}

	@Override
	public byte[] getSign() {
		return sign;
	}

	@Override
	public long getCounter() {
		return counter;
	}

	@Override
	public byte[] getDate() {
		return date;
	}

}
