/*
 * Holds the type, cheque number, report number and date that describe a token document. Values are
 * fixed at construction and the class offers no setters.
 */
package by.peltelin.fiscal.hidapi.token;

/**
 * Template of document fields in fiscal token memory.
 */
public class TokenDocumentTemplate {

	private final int type;
	private final long chequeNumber;
	private final int reportNumber;
	private byte[] date;
	
	/**
	 * Date-only form: type, cheque number and report number all become 0.
	 */
	public TokenDocumentTemplate(byte[] date) {
		this(0, 0, 0, date);
	}

	public TokenDocumentTemplate(int type, long chequeNumber, int reportNumber, byte[] date) {
		this.type = type;
		this.chequeNumber = chequeNumber;
		this.reportNumber = reportNumber;
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public long getChequeNumber() {
		return chequeNumber;
	}

	public int getReportNumber() {
		return reportNumber;
	}

	public byte[] getDate() {
		return date;
	}
	

}
