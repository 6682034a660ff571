package by.peltelin.avlog;

/**
 * Невозможность найти нужный транспорт для настройки
 */
public class NoTransportException extends Exception {
	private static final long serialVersionUID = -4528066114311878164L;

	public NoTransportException() {
		super("No transport defined");
	}

}
