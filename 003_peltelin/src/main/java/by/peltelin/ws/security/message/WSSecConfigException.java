/*
 * Unchecked exception that WSSecConfig throws when a configured parameter OID property cannot be
 * parsed.
 */
package by.peltelin.ws.security.message;

public class WSSecConfigException extends RuntimeException {

	private static final long serialVersionUID = 5722000337288288370L;

	public WSSecConfigException() {
		super();
	}

	public WSSecConfigException(String msg) {
		super(msg);
	}

	public WSSecConfigException(Throwable t) {
		super(t);
	}

}
